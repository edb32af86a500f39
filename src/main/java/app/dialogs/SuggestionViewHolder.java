/*
 * Holds one suggestion row and, when its text is tapped, replaces the dialog input's text with
 * that suggestion.
 */
package app.dialogs;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final SuggestionDialog dialog;
    public final TextView textView;

    public SuggestionViewHolder(SuggestionDialog suggestionDialog, FrameLayout frameLayout) {
        super(frameLayout);
        this.dialog = suggestionDialog;
        // The adapter gives the row's text view a matching id. Without it this lookup returns null
        // and the next line throws.
        this.textView = (TextView) frameLayout.findViewById(android.R.id.text2);
        this.textView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // Clearing first and then appending leaves the input holding exactly the suggestion, not
        // the old text with the suggestion added.
        this.dialog.input.setText("");
        this.dialog.input.append(this.textView.getText());
    }
}
