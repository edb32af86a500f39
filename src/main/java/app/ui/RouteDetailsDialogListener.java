/*
 * Dialog button handler for a RouteDetailsFragment. Mode 0 calls SettingsPrefs.enableIfta and
 * refreshes both of the fragment's lists; any other mode builds and configures a one-field input
 * dialog. Both paths do nothing when the fragment's activity is reported gone.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;
import androidx.appcompat.app.AlertDialog;
import app.dialogs.DoubleInputDialog;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class RouteDetailsDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final RouteDetailsFragment fragment;

    public RouteDetailsDialogListener(RouteDetailsFragment fragment, int mode) {
        this.mode = mode;

        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.mode) {
            case 0:
                FragmentActivity activity = this.fragment.getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    SettingsPrefs.enableIfta(activity);
                    // Both adapters are refreshed so that each list rebinds with the changed
                    // setting.
                    this.fragment.adapter.notifyDataSetChanged();
                    this.fragment.alternateAdapter.notifyDataSetChanged();
                }
                return;
            default:
                FragmentActivity activity2 = this.fragment.getActivity();
                if (!MapUtils.isActivityGone(activity2)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity2);
                    builder.setTitle(2131953315);
                    builder.setMessage(2131952107);
                    // Both buttons get null listeners; the show listener attached below with mode
                    // 2 is the only other hook this code puts on the dialog.
                    builder.setPositiveButton(2131951823, null);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    AlertDialog alertDialog = builder.create();

                    final DoubleInputDialog dialog = new DoubleInputDialog(alertDialog);
                    dialog.setOnShowListener(new DialogShowListener6(dialog, 2));

                    // Only the first field is used: input type 3 is InputType.TYPE_CLASS_PHONE,
                    // and 8 is View.GONE, which hides the second field and removes it from the
                    // layout.
                    dialog.firstInput.setHint(2131953311);
                    dialog.firstInput.setInputType(3);
                    dialog.secondInput.setVisibility(8);

                    // Soft input mode 3 keeps the keyboard hidden when the window opens.
                    alertDialog.getWindow().setSoftInputMode(3);
                    MapUtils.enlargeDialogMessage(dialog);
                }
        }
    }
}
