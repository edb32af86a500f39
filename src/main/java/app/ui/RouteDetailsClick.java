/*
 * Click listener bound to a RouteEntry: when the entry's favorite flag is Boolean.TRUE it calls
 * RouteDetailsFragment.openStreetView with the adapter's fragment and the entry's place and
 * details, otherwise it shows a short toast. Both request-code branches act alike, so the code
 * does not change the outcome.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class RouteDetailsClick extends TaggedClickListener {
    public final int requestCode;

    public final RouteDetailsAdapter adapter;

    public RouteDetailsClick(RouteDetailsAdapter adapter, RouteEntry tag, int requestCode) {
        super(tag);
        this.requestCode = requestCode;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        switch (this.requestCode) {
            case 0:
                // Boolean.TRUE.equals treats a null flag like false instead of throwing on
                // unboxing.
                if (Boolean.TRUE.equals(((RouteEntry) tag).favorite)) {
                    RouteDetailsFragment.openStreetView(adapter.fragment,
                            ((RouteEntry) tag).place,
                            ((RouteEntry) tag).details);
                } else {
                    Toast.makeText(v.getContext(), 2131953336, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                if (Boolean.TRUE.equals(((RouteEntry) tag).favorite)) {
                    RouteDetailsFragment.openStreetView(adapter.fragment,
                            ((RouteEntry) tag).place,
                            ((RouteEntry) tag).details);
                } else {
                    Toast.makeText(v.getContext(), 2131953336, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
