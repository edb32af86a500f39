/*
 * Wraps an AlertDialog so that its custom view is a single checkbox, and passes dismiss and cancel
 * on to that dialog. The constructor installs the view through setView, so it has to run before
 * the dialog is shown. The checkbox is exposed as contentView.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.app.AlertDialog;
import com.albetia.smarttruckroute4.R;

public final class BasicDialog implements DialogInterface {
    public final AlertDialog builder;
    public final AppCompatCheckBox contentView;

    public BasicDialog(AlertDialog dialog) {
        this.builder = dialog;
        Context it = dialog.getContext();
        TypedValue paddingValue = new TypedValue();
        // The theme's preferred dialog padding is resolved here as a raw dimension. It is turned
        // into pixels only further down, once display metrics are available.
        it.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, paddingValue, true);
        this.contentView = new AppCompatCheckBox(it, null);
        this.contentView.setId(2131362023);
        this.contentView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout container = new LinearLayout(it);
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.setOrientation(1);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager service = (WindowManager) it.getSystemService("window");
        // Without a WindowManager the container keeps zero padding. Otherwise the checkbox is
        // inset by the theme padding on the left, top and right, with no inset at the bottom.
        if (service != null) {
            service.getDefaultDisplay().getMetrics(metrics);
            int convertedPadding = (int) paddingValue.getDimension(metrics);
            container.setPadding(convertedPadding, convertedPadding, convertedPadding, 0);
        }
        container.addView(this.contentView);
        dialog.setView(container);
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }

    @Override
    public final void cancel() {
        this.builder.cancel();
    }
}
