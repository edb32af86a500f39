/*
 * Once the label dialog is shown, replaces its positive button's click handler with a
 * DialogSaveClick. A press on that button then no longer dismisses the dialog by itself, so an
 * empty name can be rejected.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int type;
    public final ItineraryFragment owner;
    public final Activity activity;

    public DialogShowListener2(ItineraryFragment itineraryFragment, FragmentActivity fragmentActivity, int i) {
        this.type = i;
        this.owner = itineraryFragment;
        this.activity = fragmentActivity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                if (this.owner.labelDialog != null) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, which exists only after show. The
                    // type is inverted: type 0 here creates a DialogSaveClick of type 1, and any
                    // other type creates one of type 0.
                    this.owner.labelDialog.builder.getButton(-1).setOnClickListener(new DialogSaveClick(this.owner, dialogInterface, (FragmentActivity) this.activity, 1));
                    return;
                }
                return;
            default:
                if (this.owner.labelDialog != null) {
                    this.owner.labelDialog.builder.getButton(-1).setOnClickListener(new DialogSaveClick(this.owner, dialogInterface, (FragmentActivity) this.activity, 0));
                    return;
                }
                return;
        }
    }
}
