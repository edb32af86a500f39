/*
 * Swaps in the positive button's click handler when a DoubleInputDialog is shown, choosing the
 * DialogClickListener2 case from this listener's own caseId.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialogs.DoubleInputDialog;

public final class DialogShowListener6 implements DialogInterface.OnShowListener {
    public final int caseId;
    public final DoubleInputDialog dialogHolder;

    public DialogShowListener6(DoubleInputDialog dialogHolder, int caseId) {
        this.caseId = caseId;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Replace the positive button's default handler so the dialog is not dismissed automatically
        switch (caseId) {
            // Case 0 maps to listener case 0, case 1 to case 2, and every other value to case 3.
            case 0:
                dialogHolder.builder.getButton(-1).setOnClickListener(new DialogClickListener2(dialogHolder, 0));
                return;
            case 1:
                dialogHolder.builder.getButton(-1).setOnClickListener(new DialogClickListener2(dialogHolder, 2));
                return;
            default:
                dialogHolder.builder.getButton(-1).setOnClickListener(new DialogClickListener2(dialogHolder, 3));
                return;
        }
    }
}
