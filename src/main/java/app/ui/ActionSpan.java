/*
 * A clickable text span whose tap action depends on kind. Kind 0 opens WebActivity with a title
 * and a URL. Kind 1 flags an ItinerariesFragment and shows its error dialog. Kind 2, or any other
 * value, opens the phone dialer for a number through the fragment that owns a PoiListAdapter. Each
 * constructor fills argument and target with the objects its kind needs, and onClick casts them
 * back, so the constructor and the kind must match.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.WebActivity;

public final class ActionSpan extends ClickableSpan {
    public final int kind;
    public final Object argument;
    public final Object target;

    public ActionSpan(ItinerariesFragment fragment, Context context) {
        super();
        this.kind = 1;
        this.target = fragment;
        this.argument = context;
    }

    /**
     * Use this constructor for the dialer actions. Pass kind 2 when the adapter's source is a
     * NearbyPoisFragment, or any value other than 0, 1 and 2 when it is a
     * POIsAlongTheRouteFragment. In both cases onClick casts target to PoiListAdapter.
     */
    public ActionSpan(RecyclerView.Adapter adapter, String number, int kind) {
        super();
        this.kind = kind;
        this.target = adapter;
        this.argument = number;
    }

    public ActionSpan(String title, String url) {
        super();
        this.kind = 0;
        this.argument = title;
        this.target = url;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Context context = view.getContext();
                context.startActivity(new Intent(context, WebActivity.class).putExtra("PARAMS_TITLE", (String) this.argument).putExtra("PARAMS_URL", (String) this.target));
                return;
            }
            case 1: {
                ItinerariesFragment fragment = (ItinerariesFragment) this.target;
                fragment.errorShown = true;
                fragment.showErrorDialog((Context) this.argument);
                return;
            }
            case 2:
                // ACTION_DIAL only fills the dialer with the number and does not place the call.
                // If no app on the device handles it, a long toast is shown instead of letting the
                // exception escape.
                try {
                    ((NearbyPoisFragment) ((PoiListAdapter) this.target).source)
                            .startActivity(new Intent(Intent.ACTION_DIAL)
                            .setData(Uri.parse("tel:" + (String) this.argument)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.message_activitynotfoundexception, Toast.LENGTH_LONG).show();
                }
                return;
            default:
                try {
                    ((POIsAlongTheRouteFragment) ((PoiListAdapter) this.target).source)
                            .startActivity(new Intent(Intent.ACTION_DIAL)
                            .setData(Uri.parse("tel:" + (String) this.argument)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.message_activitynotfoundexception, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
