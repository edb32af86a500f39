/*
 * Button handler for the color dialog that ColorOptionListener builds. Mode 0 copies the
 * fragment's iconRes and iconColor into its saved fields, overwriting any staged choice, and any
 * other mode reopens the icon picker through showIconPicker.
 */
package app.ui;

import android.content.DialogInterface;

public final class ColorDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final EditFavoriteFragment dialog;


    public ColorDialogListener(EditFavoriteFragment dialog, int mode) {
        this.mode = mode;

        this.dialog = dialog;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.dialog.savedIconRes = this.dialog.iconRes;
                this.dialog.savedIconColor = this.dialog.iconColor;
                return;
            default:
                this.dialog.showIconPicker();
                break;
        }
    }
}
