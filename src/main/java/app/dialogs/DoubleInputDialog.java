/*
 * Wraps an AlertDialog whose custom view is two full-width EditText fields stacked in one
 * container. It passes show, dismiss, cancel, the show listener and outside-touch cancelling on to
 * that dialog. The constructor installs the view through setView, so it must run before show. The
 * fields are exposed as firstInput and secondInput for filling and reading.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.app.AlertDialog;
import com.albetia.smarttruckroute4.R;

public class DoubleInputDialog implements DialogInterface {
    public final AlertDialog builder;
    public final AppCompatEditText firstInput;
    public final AppCompatEditText secondInput;

    public DoubleInputDialog(AlertDialog dialog) {
        this.builder = dialog;
        Context it = dialog.getContext();
        TypedValue paddingValue = new TypedValue();
        it.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, paddingValue, true);
        this.firstInput = new AppCompatEditText(it, null, 0);
        // The two fields get distinct ids, which lets the framework save and restore each field's
        // text separately.
        this.firstInput.setId(16908308);
        this.firstInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.secondInput = new AppCompatEditText(it, null, 0);
        this.secondInput.setId(16908309);
        this.secondInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout container = new LinearLayout(it);
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.setOrientation(1);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager service = (WindowManager) it.getSystemService("window");
        // The theme padding is applied only on the left and right. With no WindowManager the
        // fields get no inset from the container.
        if (service != null) {
            service.getDefaultDisplay().getMetrics(metrics);
            int convertedPadding = (int) paddingValue.getDimension(metrics);
            container.setPadding(convertedPadding, 0, convertedPadding, 0);
        }
        container.addView(this.firstInput);
        container.addView(this.secondInput);
        dialog.setView(container);
    }

    /**
     * Only cancelling by touching outside the dialog is turned off. Other cancellation follows the
     * dialog's cancelable setting.
     */
    public final void disableCancelOnTouchOutside() {
        this.builder.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }

    public final void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.builder.setOnShowListener(onShowListener);
    }

    public final void show() {
        this.builder.show();
    }

    @Override
    public final void cancel() {
        this.builder.cancel();
    }
}
