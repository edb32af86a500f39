/*
 * Wraps an AlertDialog whose custom view is a text input with a suggestion list below it, each
 * inside a one-pixel border. The constructor resolves theme colors and padding, builds both views
 * and attaches a SuggestionAdapter that reads the items, icon, padding and item background back
 * from this object. setItems replaces the shared item list, refreshes the adapter and hides the
 * list's border when the list is empty. Tapping a row, handled by SuggestionViewHolder, copies its
 * text into input.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import com.albetia.smarttruckroute4.R;

public final class SuggestionDialog implements DialogInterface {
    public final AlertDialog builder;
    /**
     * Optional leading icon for every row. Because it is not final it can be changed after
     * construction, and the change shows on rows bound afterwards.
     */
    public Drawable icon;
    public final AppCompatEditText input;
    public final int itemBackground;
    /**
     * Theme dialog padding in pixels, or 0 when no WindowManager is available. The layout here and
     * the adapter derive their insets from it.
     */
    public final int padding;
    public final RecyclerView list;
    /**
     * Read directly by the adapter. Its contents should be replaced only through setItems, so that
     * the adapter is notified.
     */
    public final ArrayList<String> items = new ArrayList<>();

    public SuggestionDialog(AlertDialog dialog) {
        this.builder = dialog;
        Context it = dialog.getContext();
        Resources.Theme contextTheme = it.getTheme();
        TypedValue paddingValue = new TypedValue();
        contextTheme.resolveAttribute(R.attr.dialogPreferredPadding, paddingValue, true);
        TypedValue backgroundValue = new TypedValue();
        contextTheme.resolveAttribute(android.R.attr.colorBackground, backgroundValue, true);
        // Only the resource ids of these attributes are kept. ContextCompat.getColor turns them
        // into colors below.
        int backgroundColorRes = backgroundValue.resourceId;
        TypedValue tertiaryTextValue = new TypedValue();
        contextTheme.resolveAttribute(android.R.attr.textColorTertiary, tertiaryTextValue, true);
        int borderColorRes = tertiaryTextValue.resourceId;
        TypedValue selectableValue = new TypedValue();
        contextTheme.resolveAttribute(android.R.attr.selectableItemBackground, selectableValue, true);
        int selectableResourceId = selectableValue.resourceId;
        this.itemBackground = selectableResourceId;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager service = (WindowManager) it.getSystemService("window");
        if (service != null) {
            service.getDefaultDisplay().getMetrics(metrics);
            this.padding = (int) paddingValue.getDimension(metrics);
        } else {
            this.padding = 0;
        }
        this.input = new AppCompatEditText(it, null, 0);
        this.input.setId(16908308);
        this.input.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.input.setBackgroundColor(ContextCompat.getColor(it, backgroundColorRes));
        // Half the padding on the left and right, keeping the field's own top and bottom padding.
        // For example, 48 px gives 24 px at each side.
        this.input.setPadding(this.padding / 2, this.input.getPaddingTop(), this.padding / 2, this.input.getPaddingBottom());
        FrameLayout inputWrapper = new FrameLayout(it);
        inputWrapper.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // The wrapper's color shows through this 1-pixel padding around the input, which draws the
        // border.
        inputWrapper.setPadding(1, 1, 1, 1);
        inputWrapper.setBackgroundColor(ContextCompat.getColor(it, borderColorRes));
        inputWrapper.addView(this.input);
        this.list = new RecyclerView(it, null);
        this.list.setId(16908298);
        this.list.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.list.setLayoutManager(new LinearLayoutManager(it, 1, false));
        this.list.setBackgroundColor(ContextCompat.getColor(it, backgroundColorRes));
        this.list.setAdapter(new SuggestionAdapter(this));
        FrameLayout listWrapper = new FrameLayout(it);
        listWrapper.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // There is no top padding here, so the single pixel under the input also serves as the
        // list's top edge instead of forming a doubled line.
        listWrapper.setPadding(1, 0, 1, 1);
        listWrapper.setBackgroundColor(ContextCompat.getColor(it, borderColorRes));
        listWrapper.addView(this.list);
        LinearLayout container = new LinearLayout(it);
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.setOrientation(1);
        // Full padding at the sides, half at the top and none at the bottom; 48 px gives 48, 24,
        // 48 and 0.
        container.setPadding(this.padding, this.padding / 2, this.padding, 0);
        container.addView(inputWrapper);
        container.addView(listWrapper);
        dialog.setView(container);
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }

    public final void setItems(List<String> list) {
        this.items.clear();
        // A null list simply leaves the items empty.
        if (list != null) {
            this.items.addAll(list);
        }
        RecyclerView.Adapter adapter = (SuggestionAdapter) this.list.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The list's wrapper is hidden as well, so its border disappears too. Visibility is
        // changed only here.
        if (this.items.isEmpty()) {
            ((View) this.list.getParent()).setVisibility(View.GONE);
        } else {
            ((View) this.list.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void cancel() {
        this.builder.cancel();
    }
}
