/*
 * A clickable span that, when tapped, opens a one-field input dialog for an InfocardFragment's
 * callback phone number. The title and hint strings depend on the metric-units setting, the field
 * takes digits and a decimal point, and the second field of DoubleInputDialog is hidden. OK and
 * Cancel are added with null listeners, and the dialog is then wrapped and given
 * DialogShowListener5 with mode 3 before it is shown.
 */
package app.ui;

import android.content.Context;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.View;

import app.dialogs.DoubleInputDialog;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;

public final class EditPhoneSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public EditPhoneSpan(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Context context = view.getContext();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(
                SettingsPrefs.isUseMetric(context) ?
                        R.string.instructions_setCallbackPhoneNumber_metric :
                        R.string.instructions_setCallbackPhoneNumber_imperial
        );
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        DoubleInputDialog doubleInputDialog = new DoubleInputDialog(dialog);
        // The show listener has to be attached before show() is called, or the show event fires
        // without it.
        doubleInputDialog.setOnShowListener(new app.ui.DialogShowListener5(this, doubleInputDialog, 3));
        doubleInputDialog.firstInput.setHint(
                SettingsPrefs.isUseMetric(context) ?
                        R.string.label_callbackPhoneNumber_metric :
                        R.string.label_callbackPhoneNumber_imperial
        );

        doubleInputDialog.firstInput.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);
        doubleInputDialog.secondInput.setVisibility(View.GONE);
        doubleInputDialog.show();
    }
}
