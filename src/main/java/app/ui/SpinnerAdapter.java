/*
 * Array adapter whose behavior depends on a mode number. Mode 0 hides the first entry from the
 * drop-down and gives the closed view a hint and a tinted end icon. Mode 1, set by the list
 * constructor, shows each item as a Bundle's label in a simple list row. Mode 2 reports positions
 * as stable ids.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;

public final class SpinnerAdapter extends ArrayAdapter {
    public final int mode;

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, Object[] objects, int mode) {
        super(context, resource, textViewResourceId, objects);
        this.mode = mode;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        int mode = this.mode;
        switch (mode) {
            case 0:
            {
                // The first entry is a hidden placeholder
                if (position == 0) {
                    TextView textView = new TextView(viewGroup.getContext());
                    textView.setHeight(0);
                    textView.setVisibility(8);
                    return textView;
                }
                // Passing null instead of the recycled view means the zero-height placeholder is
                // never reused for a real row, so every other entry gets a freshly inflated view.
                return super.getDropDownView(position, null, viewGroup);
            }
            default:
                return super.getDropDownView(position, view, viewGroup);
        }
    }

    @Override
    public long getItemId(int i) {
        switch (mode) {
            case 2:
                // Mode 2 uses the position itself as the id, which matches the true returned by
                // hasStableIds in the same mode.
                return i;
            default:
                return super.getItemId(i);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                // The hint and the tinted icon are set only on a newly created view; a recycled
                // view is passed to the base class as is.
                if (convertView == null) {
                    View view = super.getView(position, null, parent);
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setHint(2131953033);
                        Context context = view.getContext();
                        Integer color = ContextCompat.getColor(view.getContext(), 2131099759);
                        Float cachedZoom = MapUtils.cachedZoom;
                        // The icon goes in the right-hand slot of the compound drawables at its
                        // intrinsic bounds.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                MapUtils.getTintedDrawable(context, 2131231393, color, PorterDuff.Mode.SRC_IN), null);
                    }
                    return view;
                }
                return super.getView(position, convertView, parent);
            case 1:
            {
                View view2;
                Context context3 = parent.getContext();
                if (convertView == null) {
                    view2 = LayoutInflater.from(context3).inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    view2 = convertView;
                }
                TextView textView3 = (TextView) view2.findViewById(android.R.id.text1);
                // In this mode each item must be a Bundle. The row shows its result_label string,
                // and a missing key gives null text.
                Bundle bundle = (Bundle) getItem(position);
                textView3.setText(bundle.getString("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_label"));
                return view2;
            }
            default:
                return super.getView(position, convertView, parent);
        }
    }

    @Override
    public boolean hasStableIds() {
        switch (mode) {
            case 2:
                return true;
            default:
                return super.hasStableIds();
        }
    }

    /**
     * Constructor for a list whose items the mode 1 branch casts to Bundle; it fixes the mode at
     * 1.
     */
    public SpinnerAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.mode = 1;
    }
}
