/*
 * Once a dialog is shown, replaces its button click handlers with listeners that know the owning
 * screen. Buttons only exist after the dialog is shown, which is why this runs in onShow. Setting
 * an OnClickListener directly on a button view also stops the dialog from closing on its own when
 * that button is tapped. The kind picks both how owner and dialog are cast and which listener and
 * action code get installed, so a mismatched kind throws ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialogs.DoubleInputDialog;
import app.dialogs.SuggestionDialog;
import app.settings.AboutFragment;
import app.settings.VehicleSettingsFragment;
import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener5 implements DialogInterface.OnShowListener {
    /**
     * Values 0 to 5 have their own cases; any other value takes the VehicleSettingsFragment path.
     */
    public final int kind;
    public final Object owner;
    public final DialogInterface dialog;

    public DialogShowListener5(Object owner, DialogInterface dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                AccountFragment accountFragment = (AccountFragment) this.owner;
                // getClass() throws if owner is null, so a missing owner fails here before any
                // listener is attached.
                accountFragment.getClass();
                DoubleInputDialog doubleInputDialog = (DoubleInputDialog) this.dialog;
                // Button -1 is the positive button.
                doubleInputDialog.builder.getButton(-1).setOnClickListener(new RestoreAccountClickListener(accountFragment, doubleInputDialog, 1));
                return;
            case 1:
                EditFavoriteFragment editFavoriteFragment = (EditFavoriteFragment) this.owner;
                editFavoriteFragment.getClass();
                SuggestionDialog suggestionDialog = (SuggestionDialog) this.dialog;
                // Buttons -3, -2 and -1 are neutral, negative and positive, mapped to
                // FolderDialogListener kinds 0, 1 and 2.
                suggestionDialog.builder.getButton(-3).setOnClickListener(new FolderDialogListener(editFavoriteFragment, suggestionDialog, 0));
                AlertDialog alertDialog = suggestionDialog.builder;
                alertDialog.getButton(-2).setOnClickListener(new FolderDialogListener(editFavoriteFragment, suggestionDialog, 1));
                alertDialog.getButton(-1).setOnClickListener(new FolderDialogListener(editFavoriteFragment, suggestionDialog, 2));
                return;
            case 2:
                FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) this.owner;
                favoriteViewHolder.getClass();
                SuggestionDialog suggestionDialog2 = (SuggestionDialog) this.dialog;
                // Same three-button mapping as case 1, but handled by PlaceClickListener2 on the
                // view holder.
                suggestionDialog2.builder.getButton(-3).setOnClickListener(new PlaceClickListener2(favoriteViewHolder, suggestionDialog2, 0));
                AlertDialog alertDialog2 = suggestionDialog2.builder;
                alertDialog2.getButton(-2).setOnClickListener(new PlaceClickListener2(favoriteViewHolder, suggestionDialog2, 1));
                alertDialog2.getButton(-1).setOnClickListener(new PlaceClickListener2(favoriteViewHolder, suggestionDialog2, 2));
                return;
            case 3:
                EditPhoneSpan editPhoneSpan = (EditPhoneSpan) this.owner;
                editPhoneSpan.getClass();
                DoubleInputDialog doubleInputDialog2 = (DoubleInputDialog) this.dialog;
                // Cases 3 to 5 and the default all use DialogActionClickListener, each with its
                // own action code (2, 3, 4 and 6) and owner type.
                doubleInputDialog2.builder.getButton(-1).setOnClickListener(new DialogActionClickListener(2, editPhoneSpan, doubleInputDialog2));
                return;
            case 4:
                IntentEventReceiver intentEventReceiver = (IntentEventReceiver) this.owner;
                intentEventReceiver.getClass();
                DoubleInputDialog doubleInputDialog3 = (DoubleInputDialog) this.dialog;
                doubleInputDialog3.builder.getButton(-1).setOnClickListener(new DialogActionClickListener(3, intentEventReceiver, doubleInputDialog3));
                return;
            case 5:
                AboutFragment aboutFragment = (AboutFragment) this.owner;
                aboutFragment.getClass();
                DoubleInputDialog doubleInputDialog4 = (DoubleInputDialog) this.dialog;
                doubleInputDialog4.builder.getButton(-1).setOnClickListener(new DialogActionClickListener(4, aboutFragment, doubleInputDialog4));
                return;
            default:
                VehicleSettingsFragment vehicleSettingsFragment = (VehicleSettingsFragment) this.owner;
                vehicleSettingsFragment.getClass();
                DoubleInputDialog doubleInputDialog5 = (DoubleInputDialog) this.dialog;
                doubleInputDialog5.builder.getButton(-1).setOnClickListener(new DialogActionClickListener(6, vehicleSettingsFragment, doubleInputDialog5));
                return;
        }
    }
}
