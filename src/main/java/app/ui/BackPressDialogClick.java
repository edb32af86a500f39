/*
 * Handles a dialog button for an ItineraryFragment reached through a BackPressedHandler's target:
 * type 0 opens the label dialog, and any other type lets the pending back press go through.
 */
package app.ui;

import android.content.DialogInterface;

import app.billing.BackPressedHandler;

public final class BackPressDialogClick implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; only 0 is special, and every other value takes the default
     * branch.
     */
    public final int type;
    public final BackPressedHandler fragment;

    public BackPressDialogClick(BackPressedHandler backPressedHandler, int i) {
        this.type = i;
        this.fragment = backPressedHandler;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                ((ItineraryFragment) this.fragment.target).showLabelDialog();
                return;
            default: {
                // Requires handler.target to be an ItineraryFragment that is attached to an
                // activity, because both the cast and requireActivity throw otherwise.
                BackPressedHandler handler = this.fragment;
                // Disable this callback first so the back press reaches the activity.
                handler.setEnabled(false);
                ((ItineraryFragment) handler.target).requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
        }
    }
}
