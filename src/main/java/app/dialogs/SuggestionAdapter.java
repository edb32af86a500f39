/*
 * RecyclerView adapter that shows the items of the owning SuggestionDialog as single text rows.
 * Each bind reads the items and icon from the dialog, and each newly created row reads the
 * padding, item background and the input field's text style. SuggestionDialog.setItems calls
 * notifyDataSetChanged after replacing the items.
 */
package app.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.AppCompatTextView;

public final class SuggestionAdapter extends RecyclerView.Adapter {
    public final SuggestionDialog dialog;

    public SuggestionAdapter(SuggestionDialog suggestionDialog) {
        super();
        this.dialog = suggestionDialog;
    }

    @Override
    public final int getItemCount() {
        // Counts the dialog's live list, so that list should change only together with a notify
        // call.
        return this.dialog.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
        suggestionViewHolder.textView.setText(this.dialog.items.get(i));
        suggestionViewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(this.dialog.icon, null, null, null);
        // With an icon, the gap between icon and text is a quarter of the dialog padding, so 48 px
        // gives 12 px. With no icon the gap is 0.
        suggestionViewHolder.textView.setCompoundDrawablePadding(this.dialog.icon == null ? 0 : this.dialog.padding / 4);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        AppCompatTextView textView = new AppCompatTextView(context, null);
        // The view holder finds the text view by id, so this id must match the one the holder
        // looks up.
        textView.setId(16908309);
        textView.setTextSize(0, this.dialog.input.getTextSize());
        textView.setTextColor(this.dialog.input.getTextColors());
        textView.setGravity(16);
        // Rows are inset by half the padding horizontally and a third vertically, with integer
        // division rounding down. For example, 48 px gives 24 px at the sides and 16 px at top and
        // bottom.
        textView.setPadding(this.dialog.padding / 2, this.dialog.padding / 3, this.dialog.padding / 2, this.dialog.padding / 3);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // itemBackground is 0 when the theme gives no resource for the selectable background. In
        // that case no background is set.
        if (this.dialog.itemBackground != 0) {
            textView.setBackgroundResource(this.dialog.itemBackground);
        }
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        frameLayout.setDescendantFocusability(393216);
        frameLayout.addView(textView);
        return new SuggestionViewHolder(this.dialog, frameLayout);
    }
}
