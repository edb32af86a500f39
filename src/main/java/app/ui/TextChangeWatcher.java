/*
 * Text watcher that, after each edit, records whether the field differs from its starting text and
 * asks the fragment to refresh its save button.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {

    public final EditFavoriteFragment fragment;
    public boolean hasChanges;
    public String previousText;

    public TextChangeWatcher(EditFavoriteFragment fragment, String initialText) {
        this.fragment = fragment;
        this.hasChanges = false;
        // A null starting text counts as empty, so a cleared field reports no changes.
        this.previousText = (initialText != null) ? initialText : "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        hasChanges = !(previousText.equals(s.toString()));
        fragment.updateSaveButton();
    }
}
