/*
 * Supplies spinner rows for an array of status labels, inflating R.layout.spinner_item and writing
 * each label into its android.R.id.text1 view. Each newly created row whose root is a TextView
 * gets the accent text color, horizontally centered gravity and a link icon tinted with that same
 * color. The host activity is used only to resolve the color.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.R;
import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;

public final class ColoredSpinnerAdapter extends ArrayAdapter {
    /**
     * Read only to resolve the accent color; the row layout gets its context from the separate
     * context argument.
     */
    public final EldActivity hostActivity;

    public ColoredSpinnerAdapter(EldActivity activity, Context context, String[] status_labels) {
        super(context, R.layout.spinner_item, android.R.id.text1, status_labels);
        this.hostActivity = activity;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Styling runs only when a view is first created. A supplied convertView is rebound to
        // the item at the given position.
        if (convertView == null) {
            View view = super.getView(position, null, parent);
            // A layout whose root is not a TextView is returned without the color, gravity or
            // icon.
            if (view instanceof TextView) {
                int colorInt = ContextCompat.getColor(this.hostActivity, R.color.colorAccent);
                TextView textView = (TextView) view;
                textView.setTextColor(colorInt);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                Context context = view.getContext();
                Integer color = colorInt;
                Float f = MapUtils.cachedZoom;
                // Null for the left, top and bottom slots leaves only the right-hand icon, which
                // is tinted with the accent color through SRC_IN.
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        MapUtils.getTintedDrawable(context, R.drawable.ic_link, color, PorterDuff.Mode.SRC_IN), null);
            }
            convertView = view;
        } else {
            convertView = super.getView(position, convertView, parent);
        }
        return convertView;
    }
}
