/*
 * Opens a help page when tapped, chosen by the type given at construction. 0 and 1 pick the
 * low-visible and low-precision satellite pages, and any other value falls to the elevation page.
 */
package app.chatbot;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

public final class HelpLinkSpan extends ClickableSpan {
    public final int type;
    public final Context context;
    public HelpLinkSpan(Context context, int type) {
        super();
        this.type = type;
        this.context = context;
    }
    @Override
    public final void onClick(View widget) {
        switch (type) {
            case 0:
                MapUtils.openUrl(context, "https://gonavigator.example/info/index.php?page=LowVisibleSatellites");
                break;
            case 1:
                MapUtils.openUrl(context, "https://gonavigator.example/info/index.php?page=LowPrecisionSatellites");
                break;
            default:
                MapUtils.openUrl(context, "https://gonavigator.example/info/index.php?page=Elevation");
                break;
        }
    }
}
