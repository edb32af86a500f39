package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.AppUtils;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

/**
 * Cancel handler for AccountFragment dialogs. Each kind clears the fragment state tied to one
 * dialog, so a later open starts from nothing.
 */
public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    public final int kind;
    public final AccountFragment fragment;

    public DialogCancelListener2(AccountFragment accountFragment, int kind) {
        this.kind = kind;
        this.fragment = accountFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                AccountFragment accountFragment = this.fragment;
                // Cancelling the restore dialog also drops the entered email and order id and ends
                // the restoring state.
                accountFragment.activeDialog = null;
                accountFragment.restoreEmail = null;
                accountFragment.restoreOrderId = null;
                accountFragment.restoring = false;
                return;
            case 1:
                this.fragment.activeDialog = null;
                return;
            case 2:
                this.fragment.activeDialog = null;
                return;
            case 3:
                this.fragment.activeDialog = null;
                return;
            case 4:
                AccountFragment accountFragment3 = this.fragment;
                accountFragment3.activeDialog = null;
                // Orientation is locked and the account fetch is queued only while the activity is
                // still present.
                FragmentActivity activity = accountFragment3.getActivity();
                if (!AppUtils.isActivityGone(activity)) {
                    AppUtils.setOrientationLock(activity, true);
                    AccountJobIntentService.enqueueGetAccountFromFragment(activity);
                    return;
                }
                return;
            case 5:
                this.fragment.activeDialog = null;
                return;
            case 6:
                this.fragment.activeDialog = null;
                return;
            case 7:
                AccountFragment accountFragment2 = this.fragment;
                // Phone-restore state is cleared together with the shared restoring flag.
                accountFragment2.activeDialog = null;
                accountFragment2.restorePhone = null;
                accountFragment2.restoring = false;
                accountFragment2.restoringByPhone = false;
                return;
            case 8:
                this.fragment.activeDialog = null;
                return;
            case 9:
                // The progress-dialog kinds (9, 13 and the default) release the orientation lock.
                // Kind 4 is where this class sets that lock.
                this.fragment.progressDialog = null;
                FragmentActivity activity2 = this.fragment.getActivity();
                if (!AppUtils.isActivityGone(activity2)) {
                    AppUtils.setOrientationLock(activity2, false);
                    return;
                }
                return;
            case 10:
                this.fragment.activeDialog = null;
                return;
            case 11:
                // Cancelling this dialog also removes the saved product SKUs preference.
                this.fragment.viewModel.cache.remove("SAVED_PRODUCTSKUS");
                this.fragment.activeDialog = null;
                return;
            case 12:
                this.fragment.activeDialog = null;
                return;
            case 13:
                this.fragment.progressDialog = null;
                FragmentActivity activity3 = this.fragment.getActivity();
                if (!AppUtils.isActivityGone(activity3)) {
                    AppUtils.setOrientationLock(activity3, false);
                    return;
                }
                return;
            case 14:
                AccountFragment accountFragment5 = this.fragment;
                // The activation email, order id and flag are reset together.
                accountFragment5.activateEmail = null;
                accountFragment5.activateOrderId = null;
                accountFragment5.activeDialog = null;
                accountFragment5.activating = false;
                return;
            default:
                this.fragment.progressDialog = null;
                FragmentActivity activity4 = this.fragment.getActivity();
                if (!AppUtils.isActivityGone(activity4)) {
                    AppUtils.setOrientationLock(activity4, false);
                    return;
                }
                return;
        }
    }
}
