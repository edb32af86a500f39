/*
 * Adds two label slots to the two-field input dialog. The constructor builds only the inherited
 * layout and leaves both labels null.
 */
package app.dialogs;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.app.AlertDialog;

public final class LabeledDoubleInputDialog extends DoubleInputDialog {
    public AppCompatTextView firstLabel;
    public AppCompatTextView secondLabel;

    public LabeledDoubleInputDialog(AlertDialog context) {
        super(context);
    }
}
