/*
 * Watches edits to a text field and reacts according to the mode chosen at construction. The
 * target is cast to a ReviewsFragment for mode 1 or a ChatBotFragment for mode 0. Only
 * afterTextChanged does any work; the other callbacks and the private helpers have no effect in
 * any mode.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import java.util.Locale;

public final class FieldTextWatcher implements android.text.TextWatcher {

    public final int mode;

    /**
     * Held as Object because its type depends on mode; a wrong pairing throws ClassCastException
     * on the first edit.
     */
    public final Object target;

    public FieldTextWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        switch (this.mode) {
            case 1:
            default:
                // no-op
                break;
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        switch (this.mode) {
            case 1:
            case 0:
                break;

            // Only modes other than 0 and 1 react here, and the target must be a SearchView. The
            // library's SearchView updates its query and buttons from its own text watcher (those
            // members are private to AndroidX), so nothing is left to do here.
            default:
            break;
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        switch (this.mode) {
            case 1:
                final ReviewsFragment myReviewsFragment = (ReviewsFragment) target;
                // Shows the current length against the limit, e.g. 42 characters with
                // maxCommentLength 500 shows "42/500"; the default locale decides how the digits
                // are written.
                myReviewsFragment.characterCount.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), myReviewsFragment.maxCommentLength));
                break;
            case 0:
                final ChatBotFragment chatBotFragment = (ChatBotFragment) target;
                // Trimming keeps send disabled for whitespace-only input: "   " gives false, while
                // " hi " gives true.
                chatBotFragment.sendButton.setEnabled(!s.toString().trim().isEmpty());
                break;
            default:
                break;
        }
    }

    private void notifyReplaced(final int i, final int i2, final int i3, final CharSequence charSequence) {
        switch (this.mode) {
            case 2:
            case 1:
            default:
                // no-op
                break;
        }
    }

    private void notifyRangeChanged(final int i, final int i2, final int i3, final CharSequence charSequence) {
        switch (this.mode) {
            case 2:
            case 1:
            default:
                // no-op
                break;
        }
    }

    private void onTextEdited(final Editable editable) {
        switch (this.mode) {
            case 2:
            case 1:
            case 0:
            default:
                break;
        }
    }

    private void notifyInserted(final int i, final int i2, final int i3, final CharSequence charSequence) {
        switch (this.mode) {
            case 2:
            case 1:
            default:
                break;
        }
    }

    private void notifyBeforeChange(final int i, final int i2, final int i3, final CharSequence charSequence) {
        switch (this.mode) {
            case 2:
            case 1:
            default:
                break;
        }
    }

    private void notifyRemoved(final int i, final int i2, final int i3, final CharSequence charSequence) {
        switch (this.mode) {
            case 2:
            case 1:
            default:
                break;
        }
    }
}
