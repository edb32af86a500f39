/*
 * Button listener that closes a labeled two-field input dialog after hiding the soft keyboard for
 * both fields. Every kind does exactly the same.
 */
package app.ui;

import android.view.View;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import app.dialogs.LabeledDoubleInputDialog;

public final class DismissClickListener2 implements View.OnClickListener {
    public final int kind;
    /**
     * Held as the labeled subtype but used only through its DoubleInputDialog fields: the builder,
     * the two inputs and dismiss.
     */
    public final LabeledDoubleInputDialog dialog;

    public DismissClickListener2(LabeledDoubleInputDialog labeledDoubleInputDialog, int kind) {
        this.kind = kind;
        this.dialog = labeledDoubleInputDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DoubleInputDialog doubleInputDialog = this.dialog;
                // Both fields are passed to hideKeyboard because nothing here tracks which one has
                // focus. The builder's context is used, not the clicked view's.
                MapUtils.hideKeyboard(doubleInputDialog.builder.getContext(), doubleInputDialog.firstInput);
                MapUtils.hideKeyboard(doubleInputDialog.builder.getContext(), doubleInputDialog.secondInput);
                // dismiss is used rather than cancel, so any OnCancelListener on the dialog does
                // not run.
                doubleInputDialog.dismiss();
                return;
            case 1:
                DoubleInputDialog doubleInputDialog2 = this.dialog;
                MapUtils.hideKeyboard(doubleInputDialog2.builder.getContext(), doubleInputDialog2.firstInput);
                MapUtils.hideKeyboard(doubleInputDialog2.builder.getContext(), doubleInputDialog2.secondInput);
                doubleInputDialog2.dismiss();
                return;
            case 2:
                DoubleInputDialog doubleInputDialog3 = this.dialog;
                MapUtils.hideKeyboard(doubleInputDialog3.builder.getContext(), doubleInputDialog3.firstInput);
                MapUtils.hideKeyboard(doubleInputDialog3.builder.getContext(), doubleInputDialog3.secondInput);
                doubleInputDialog3.dismiss();
                return;
            default:
                DoubleInputDialog doubleInputDialog4 = this.dialog;
                MapUtils.hideKeyboard(doubleInputDialog4.builder.getContext(), doubleInputDialog4.firstInput);
                MapUtils.hideKeyboard(doubleInputDialog4.builder.getContext(), doubleInputDialog4.secondInput);
                doubleInputDialog4.dismiss();
                return;
        }
    }
}
