/*
 * Clickable text span that, when tapped, opens an odometer entry dialog anchored to the tapped
 * widget's context. The builder's AlertDialog is wrapped in a DoubleInputDialog, which exposes two
 * input views; only the first is used, and the second is hidden.
 */
package app.ui;

import android.content.Context;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.DoubleInputDialog;
import com.albetia.smarttruckroute4.R;

public final class InfoLinkSpan extends ClickableSpan {

    public InfoLinkSpan() {
    }

    @Override
    public final void onClick(View widget) {
            Context context = widget.getContext();
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
            dialog.setTitle(R.string.odometer_value_title);
            dialog.setMessage(R.string.odometer_value_message);

            dialog.setCancelable(false);
            // Null listeners make these buttons just dismiss the dialog; any handling of the typed
            // value has to come from the show listener set below.
            dialog.setPositiveButton(2131951823, null);
            dialog.setNegativeButton(2131951824, null);
            // The neutral button hands the tapped widget to ClickDispatcher with mode 0.
            dialog.setNeutralButton(R.string.mark_install, new ClickDispatcher(widget, 0));

            AlertDialog alertDialog = dialog.create();
            DoubleInputDialog inputDialog = new DoubleInputDialog(alertDialog);
            inputDialog.setOnShowListener(new DialogShowListener6(inputDialog, 0));

            TextView editText = inputDialog.firstInput;
            editText.setHint(R.string.odometer_hint);
            // TYPE_CLASS_PHONE brings up the phone keypad, a digit-oriented keyboard.
            editText.setInputType(InputType.TYPE_CLASS_PHONE);

            View helpLabel = inputDialog.secondInput;
            helpLabel.setVisibility(View.GONE);

            inputDialog.disableCancelOnTouchOutside();
            // create() has already run, so getWindow() returns the dialog's window; the keyboard
            // stays hidden until the field is tapped.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            inputDialog.show();
    }
}
