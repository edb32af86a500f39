package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.chatbot.AppUtils;
import app.settings.AboutFragment;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import androidx.core.app.JobIntentService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;

/**
 * action selects the behavior. Each branch checks the activity first, because the dialog can
 * outlive the fragment's activity.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;
    public final int action;

    public DialogActionListener(@NonNull AccountFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountFragment fragment = this.fragment;
        switch (action) {
            // Opens the website
            case 0: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    AppUtils.openUrl(activityRef, fragment.getString(2131951880));
                }
                // The website dialog is cancelled even when the activity is gone. Action 5 opens
                // the same page but does not cancel.
                dialog.cancel();
                break;
            }

            case 1: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activityRef);
                    final int resId = 2131952593;
                    builder.setTitle(resId);
                    // The follow-up dialog's item taps come back here as action 6, and its cancel
                    // goes to DialogCancelListener2 with 8. It is kept in activeDialog.
                    builder.setItems(2130903054, new DialogActionListener(fragment, 6));
                    DialogInterface.OnCancelListener cancelListener = new DialogCancelListener2(fragment, 8);
                    builder.setOnCancelListener(cancelListener);
                    AlertDialog dialog2 = builder.create();
                    AppUtils.showDialog(dialog2);
                    fragment.activeDialog = dialog2;
                }
                break;
            }

            case 2: {
                // Restore state is reset before the restore dialog is shown again, so no earlier
                // phone or flags carry over.
                fragment.activeDialog = null;
                fragment.restorePhone = null;
                fragment.restoring = false;
                fragment.restoringByPhone = false;
                fragment.showRestoreDialog();
                break;
            }

            case 3: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activityRef);
                    final int resId = 2131952593;
                    builder.setTitle(resId);
                    // Same as action 1, but item taps come back as action 7 and cancel uses 10.
                    builder.setItems(2130903054, new DialogActionListener(fragment, 7));
                    DialogInterface.OnCancelListener cancelListener = new DialogCancelListener2(fragment, 10);
                    builder.setOnCancelListener(cancelListener);
                    AlertDialog dialog2 = builder.create();
                    AppUtils.showDialog(dialog2);
                    fragment.activeDialog = dialog2;
                }
                break;
            }

            case 4: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    // Orientation is locked before the account request is queued. It is not
                    // unlocked here.
                    AppUtils.setOrientationLock(activityRef, true);
                    AccountJobIntentService.enqueueGetAccountFromFragment(activityRef);
                }
                break;
            }

            // Opens the website
            case 5: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    AppUtils.openUrl(activityRef, fragment.getString(2131951880));
                }
                break;
            }

            case 6: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    // which is the index of the tapped list item: 0 sends an SMS report, 1 a
                    // feedback email, 2 shows diagnostics. Other values do nothing.
                    switch (which) {
                        case 0: {
                            AboutFragment.sendSmsReport(activityRef);
                            break;
                        }

                        case 1: {
                            AboutFragment.sendFeedbackEmail(activityRef);
                            break;
                        }

                        case 2: {
                            AboutFragment.showDiagnosticsDialog(activityRef);
                            break;
                        }
                    }
                }
                // Cleared even when the activity is gone, so the finished dialog is not kept.
                fragment.activeDialog = null;
                break;
            }

            case 7: {
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    switch (which) {
                        case 0: {
                            AboutFragment.sendSmsReport(activityRef);
                            break;
                        }

                        case 1: {
                            AboutFragment.sendFeedbackEmail(activityRef);
                            break;
                        }

                        case 2: {
                            AboutFragment.showDiagnosticsDialog(activityRef);
                            break;
                        }
                    }
                }
                fragment.activeDialog = null;
                break;
            }

            // Activates the account with the entered e-mail and order id
            default: {
                // Reached by any action other than 0–7. It sends the email and order id stored on
                // the fragment.
                FragmentActivity activityRef = fragment.getActivity();
                if (!AppUtils.isActivityGone(activityRef)) {
                    AppUtils.setOrientationLock(activityRef, true);
                    Context context = fragment.getContext();
                    if (context != null) {
                        String email = fragment.activateEmail;
                        String orderId = fragment.activateOrderId;
                        int jobId = AccountJobIntentService.RESULT_SUCCESS;
                        // The application context is used so that the queued work does not hold
                        // the fragment's activity.
                        Context applicationContext = context.getApplicationContext();
                        Intent intent = new Intent(applicationContext, AccountJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.activate_account");
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_email",
                                email);
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_orderid",
                                orderId);
                        JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
                    }
                }
                // Cancelled even when the activity is gone or the context is null.
                dialog.cancel();
                break;
            }
        }
    }
}
