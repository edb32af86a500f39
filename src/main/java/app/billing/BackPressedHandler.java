/*
 * Routes a back press to one target chosen by mode. The target is an activity, one of three
 * fragments that may hold the press to ask about unsaved work or to close an open form, or a
 * fragment manager's back stack. When a target has nothing to hold back, the callback disables
 * itself and dispatches the press again. The dispatcher then skips it, and the next enabled
 * callback or the activity's default takes the press. The mode-4 constructor starts disabled, so
 * that callback acts only after something enables it.
 */
package app.billing;

import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.chatbot.MapUtils;
import app.settings.BackPressDialogListener;
import app.settings.VehicleSettingsFragment;
import app.ui.BackPressDialogClick;
import app.ui.ItineraryFragment;
import app.ui.ReviewsFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class BackPressedHandler extends OnBackPressedCallback {

    /**
     * Values 0 to 3 come from the first constructor and 4 from the FragmentManager one; any value
     * other than 0 to 3 is treated as a FragmentManager target.
     */
    public final int mode;
    /**
     * Must be of the type its mode casts to, or handleOnBackPressed throws ClassCastException.
     */
    public final Object target;

    public BackPressedHandler(Object target, int mode) {
        super(true);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        Object target = this.target;
        switch (mode) {
            case 0:
                ((BaseActivity) target).handleBack();
                break;
            case 1: {
                ItineraryFragment fragment = (ItineraryFragment) target;
                // With changes, the press is held and the dialog buttons decide; Cancel only
                // closes the dialog and leaves the callback enabled, so the next press asks again.
                if (fragment.hasChanges()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                    builder.setMessage("Do you want to save the changes?");
                    builder.setPositiveButton(2131951831, new BackPressDialogClick(this, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setNeutralButton("Discard changes", new BackPressDialogClick(this, 1));
                    MapUtils.showDialog(builder.create());
                } else {
                    // Disabling first stops the re-dispatch below from calling this same callback
                    // again in an endless loop; it stays disabled until something enables it.
                    setEnabled(false);
                    fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            }
            case 2: {
                ReviewsFragment fragment = (ReviewsFragment) target;
                View panel = fragment.reviewForm;
                // An open review form takes the press: the screen stays and the review actions are
                // shown instead.
                if (panel != null && panel.getVisibility() == View.VISIBLE) {
                    fragment.showReviewActions();
                } else {
                    setEnabled(false);
                    fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            }
            case 3: {
                VehicleSettingsFragment vehicleConfigManager = (VehicleSettingsFragment) target;
                FragmentActivity activity = vehicleConfigManager.requireActivity();
                // Same pattern as mode 1, but the unsaved check needs the activity and the dialog
                // is built on it.
                if (vehicleConfigManager.hasUnsavedChanges(activity)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage("Save changes to the current Vehicle Configuration?");
                    builder.setPositiveButton(android.R.string.ok, new BackPressDialogListener(this, activity, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setNeutralButton("Continue without saving", new BackPressDialogListener(this, activity, 1));
                    MapUtils.showDialog(builder.create());
                } else {
                    setEnabled(false);
                    activity.getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            }
            default: {
                FragmentManager fm = (FragmentManager) target;
                // Queued transactions run first, so the pop below sees the current back stack.
                fm.executePendingTransactions();
                // When enabled, the top entry is popped at once; otherwise the press goes on
                // through the host's dispatcher, which requires the host to implement
                // OnBackPressedDispatcherOwner.
                if (isEnabled()) {
                    fm.popBackStackImmediate();
                } else {
                    ((OnBackPressedDispatcherOwner) fm.getHost()).getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            }
        }
    }

    public BackPressedHandler(FragmentManager fragmentManager) {
        super(false);
        this.mode = 4;
        this.target = fragmentManager;
    }
}
