package app.dialogs;

import o.e0_2;
import androidx.appcompat.app.AlertDialog;

/**
 * The label fields are not set here and start as null.
 */
public final class LabeledDoubleInputDialog extends DoubleInputDialog {
    public e0_2 firstLabel;
    public e0_2 secondLabel;

    public LabeledDoubleInputDialog(AlertDialog context) {
        super(context);
    }
}
