package app.builder;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.dialogs.LabeledDoubleInputDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Builds the two-field input dialog with a label above each field (the layover hours and minutes
 * editors). Callers set the title and buttons on alertBuilder, then call build().
 */
public final class DialogBuilder {
    public final int kind;
    public final MaterialAlertDialogBuilder alertBuilder;

    public DialogBuilder(Context context, int kind) {
        this.kind = kind;
        this.alertBuilder = new MaterialAlertDialogBuilder(context);
    }

    /**
     * Creates the dialog from alertBuilder. The labels start without text.
     */
    public final LabeledDoubleInputDialog build() {
        LabeledDoubleInputDialog dialog = new LabeledDoubleInputDialog(this.alertBuilder.create());
        Context context = dialog.builder.getContext();
        LinearLayout container = (LinearLayout) dialog.firstInput.getParent();
        dialog.firstLabel = new AppCompatTextView(context);
        dialog.secondLabel = new AppCompatTextView(context);
        container.addView(dialog.firstLabel, 0);
        container.addView(dialog.secondLabel, 2);
        return dialog;
    }
}
