/*
 * Copies the text of one of three account fields into the fragment as the user types, with index
 * choosing the target: 0 for restoreEmail, 1 for restoreOrderId and any other value for
 * restorePhone. Only onTextChanged acts; the other callbacks and the private helpers have empty
 * bodies.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher2
implements TextWatcher {
    public final int index;
    public final AccountFragment owner;

    public SearchTextWatcher2(AccountFragment accountFragment, int index) {
        this.index = index;
        this.owner = accountFragment;
    }

    private final void notifyAfterEdit(Editable editable) {
    }

    private final void notifyBeforeEdit(Editable editable) {
    }

    private final void notifyEditDone(Editable editable) {
    }

    private final void notifyBeforeChange(int start, int count, int after, CharSequence charSequence) {
    }

    private final void notifyChangeEnd(int start, int count, int after, CharSequence charSequence) {
    }

    private final void notifyChangeStart(int start, int count, int after, CharSequence charSequence) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int index = this.index;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int index = this.index;
    }

    /**
     * Runs on every change, so the field's latest full text is always stored, including an empty
     * string after the field is cleared.
     */
    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        AccountFragment accountFragment;
        String text;
        int index = this.index;
        if (index != 0) {
            if (index != 1) {
                text = charSequence.toString();
                accountFragment = this.owner;
                accountFragment.restorePhone = text;
            } else {
                text = charSequence.toString();
                accountFragment = this.owner;
                accountFragment.restoreOrderId = text;
            }
        } else {
            text = charSequence.toString();
            accountFragment = this.owner;
            accountFragment.restoreEmail = text;
        }
    }
}
