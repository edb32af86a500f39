/*
 * Binds a list of ProductDetailsInfo items to rows of one layout, filling three text views per row
 * with the item's title, description and price. The layout id goes to the ArrayAdapter superclass
 * and is also kept in layoutId, which getView inflates only when no recycled row is offered.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.billing.ProductDetailsInfo;

import java.util.List;
import androidx.fragment.app.FragmentActivity;

public final class InfoListAdapter extends ArrayAdapter<ProductDetailsInfo> {
    public final int layoutId;

    public InfoListAdapter(FragmentActivity activity, List<ProductDetailsInfo> list) {
        super(activity, 2131558451, list);
        this.layoutId = 2131558451;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        }
        ProductDetailsInfo item = (ProductDetailsInfo) getItem(position);
        // When getItem returns null the row is returned untouched, so a recycled row keeps the
        // texts of whatever item it showed before.
        if (item != null) {
            TextView textView = (TextView) view.findViewById(2131362855);
            TextView textView2 = (TextView) view.findViewById(2131362853);
            TextView textView3 = (TextView) view.findViewById(2131362854);
            textView.setText(item.info_title);
            textView2.setText(item.info_description);
            textView3.setText(item.info_price);
        }
        return view;
    }
}
