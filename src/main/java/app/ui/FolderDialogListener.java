/*
 * Handles the three buttons of a folder-name SuggestionDialog for an EditFavoriteFragment: mode 0
 * clears the folder, mode 1 closes without change, and any other mode saves the typed name.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.chatbot.MapUtils;
import app.dialogs.SuggestionDialog;

public final class FolderDialogListener implements View.OnClickListener {
    public final int mode;

    public final EditFavoriteFragment host;

    public final SuggestionDialog dialog;

    public FolderDialogListener(EditFavoriteFragment host, SuggestionDialog dialog, int mode) {
        this.mode = mode;

        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0:
                // Clearing stores the empty string, not null, both in the field and in the shown
                // text.
                this.host.originalFolder = "";
                this.host.folderView.setText("");
                MapUtils.hideKeyboard(this.host.requireContext(), view);
                this.host.updateSaveButton();
                this.dialog.dismiss();
                return;
            case 1:
                MapUtils.hideKeyboard(this.host.requireContext(), view);
                this.dialog.dismiss();
                return;
            default:
                // Surrounding spaces are dropped first, so "  Work " is stored as "Work", and an
                // input made only of spaces counts as empty.
                String folderName = this.dialog.input.getText().toString().trim();
                if (TextUtils.isEmpty(folderName)) {
                    // The dialog stays open after the warning so the user can correct the name.
                    Toast.makeText(view.getContext(), "Please enter a folder name", Toast.LENGTH_SHORT).show();
                } else {
                    // An unchanged name skips the reassignment but still refreshes the save button
                    // and closes the dialog.
                    if (!folderName.equals(this.host.originalFolder)) {
                        this.host.originalFolder = folderName;
                        this.host.folderView.setText(folderName);
                    }

                    MapUtils.hideKeyboard(this.host.requireContext(), view);
                    this.host.updateSaveButton();
                    this.dialog.dismiss();
                }
        }
    }
}
