/*
 * Clickable text span whose mode decides what a tap does: modes 0 and 2 ask the hosting
 * ItinerariesActivity to show an itinerary with null arguments, while 1 and any other mode open
 * the URL held in a string resource.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.ItinerariesActivity;

public final class LinkSpan extends ClickableSpan {

    public final ItinerariesFragment host;
    public final int mode;

    public LinkSpan(ItinerariesFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(View widget) {
        switch (mode) {
            case 0:
                // host.listener must be an ItinerariesActivity, otherwise this cast throws.
                ItinerariesActivity activity = (ItinerariesActivity) this.host.listener;
                activity.showItinerary(null, null);
                break;
            case 1:
                MapUtils.openUrl(widget.getContext(), host.getString(2131952078));
                break;
            case 2:
                ItinerariesActivity activity2 = (ItinerariesActivity) this.host.listener;
                activity2.showItinerary(null, null);
                break;
            default:
                MapUtils.openUrl(widget.getContext(), host.getString(2131952078));
                break;
        }
    }
}
