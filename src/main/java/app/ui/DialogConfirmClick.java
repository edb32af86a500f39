/*
 * Closes the soft keyboard of the fragment's label dialog when one of its buttons is pressed; both
 * type branches do the same thing.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import androidx.fragment.app.FragmentActivity;

public final class DialogConfirmClick implements DialogInterface.OnClickListener {
    public final int type;
    public final ItineraryFragment owner;
    /**
     * Passed as the context for hiding the keyboard together with the label dialog's first input
     * field.
     */
    public final Activity activity;

    public DialogConfirmClick(ItineraryFragment itineraryFragment, FragmentActivity fragmentActivity, int i) {
        this.type = i;
        this.owner = itineraryFragment;
        this.activity = fragmentActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0: {
                // If the label dialog is already null, the press does nothing.
                DoubleInputDialog labelDialog = this.owner.labelDialog;
                if (labelDialog != null) {
                    MapUtils.hideKeyboard(this.activity, labelDialog.firstInput);
                }
                return;
            }
            default: {
                DoubleInputDialog labelDialog = this.owner.labelDialog;
                if (labelDialog != null) {
                    MapUtils.hideKeyboard(this.activity, labelDialog.firstInput);
                }
                return;
            }
        }
    }
}
