/*
 * A RecyclerView adapter that shows POI result Bundles as cards, each with a compass direction, a
 * formatted distance, a category icon and a place name. onCreateViewHolder reads the nav panel
 * colours from preferences and stores them, along with a gradient background, in fields.
 * onBindViewHolder applies those fields to every card, so binding relies on at least one holder
 * having been created first. Taps go through the listener handed to each PoiViewHolder2.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import app.chatbot.MapUtils;
import app.settings.SettingsPrefs;

import androidx.core.content.ContextCompat;

import java.util.List;

public final class PoiAdapter extends RecyclerView.Adapter {
    public final MarkerInterface2 listener;

    /**
     * Entries are Bundles keyed by the POI service's result extras. A null list shows as empty. A
     * null entry leaves its holder's views untouched, so a recycled holder keeps what it showed
     * before.
     */
    public List items;

    /**
     * The background is rebuilt on every onCreateViewHolder call. Each bind sets the current
     * instance, so all cards bound after a rebuild share one drawable.
     */
    public GradientDrawable background;
    public int topColor, bottomColor, textColor;

    public PoiAdapter(MarkerInterface2 paramBroadcastListener) {
        this.listener = paramBroadcastListener;
    }

    @Override
    public final int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        PoiViewHolder2 holder = (PoiViewHolder2)paramViewHolder;
        if (this.items != null) {
            Bundle bundle = (Bundle) this.items.get(paramInt);
            if (bundle != null) {

                Context context = holder.card.getContext();
                boolean prefer_metric_units = SettingsPrefs.isUseMetric(context);

                GeoPlace geoplace = (GeoPlace)MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace", GeoPlace.class);
                double distance = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_distance", -1.0D);
                float bearing = bundle.getFloat("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_heading", -1.0F);

                // Missing type or chain keys read as -1. When getSignIconResId finds no sign icon
                // it returns -1, and the card falls back to the gas marker.
                int category = bundle.getInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_type", -1);
                int chain = bundle.getInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_chain_id", -1);
                int icon_id = MapUtils.getSignIconResId(chain, category, false);
                if (icon_id == -1) {
                    icon_id = R.drawable.ic_map_marker_poi_gas_white_18dp;
                }

                holder.card.setBackground(this.background);
                holder.directionText.setTextColor(this.textColor);
                holder.distanceText.setTextColor(this.textColor);
                holder.nameText.setTextColor(this.textColor);

                String direction = "";
                // A bearing of -1, the default for a missing heading, leaves the direction blank.
                // Otherwise the circle is split into eight 45-degree sectors centred on the
                // compass points, each open at its lower edge and closed at its upper edge; 100
                // falls in (67.5, 112.5] and reads as east. Any other value, such as one above
                // 337.5, at most 22.5, or negative, reads as north.
                if (bearing != -1.0F) {
                    if (bearing > 22.5F && bearing <= 67.5F) {
                        direction = context.getString(R.string.direction_northeast);
                    } else if (bearing > 67.5F && bearing <= 112.5F) {
                        direction = context.getString(R.string.direction_east);
                    } else if (bearing > 112.5F && bearing <= 157.5F) {
                        direction = context.getString(R.string.direction_southeast);
                    } else if (bearing > 157.5F && bearing <= 202.5F) {
                        direction = context.getString(R.string.direction_south);
                    } else if (bearing > 202.5F && bearing <= 247.5F) {
                        direction = context.getString(R.string.direction_southwest);
                    } else if (bearing > 247.5F && bearing <= 292.5F) {
                        direction = context.getString(R.string.direction_west);
                    } else if (bearing > 292.5F && bearing <= 337.5F) {
                        direction = context.getString(R.string.direction_northwest);
                    } else {
                        direction = context.getString(R.string.direction_north);
                    }
                }
                holder.directionText.setText(direction);

                CharSequence formatted_distance = MapUtils.formatDistance(context, distance, prefer_metric_units, true, false);
                holder.distanceText.setText(formatted_distance);

                Drawable drawable_icon = MapUtils.getTintedDrawable(context, icon_id, null, PorterDuff.Mode.SRC_IN);
                holder.iconView.setImageDrawable(drawable_icon);

                // A missing GeoPlace sets an empty name instead of leaving the previous card's
                // name in place.
                String name = geoplace != null ? geoplace.name : "";
                holder.nameText.setText(name);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
        Context context = paramViewGroup.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.route_item, paramViewGroup, false);

        RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
        // Each colour is read as an int preference. If the stored value has another type, getInt
        // throws ClassCastException and the theme colour is used, the same default that applies
        // when the key is absent.
        try {
            this.bottomColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_NAVPANEL_1",
                    ContextCompat.getColor(context,
                            R.color.colorPrimary));
        } catch (ClassCastException e) {
            this.bottomColor = ContextCompat.getColor(context, R.color.colorPrimary);
        }
        try {
            this.topColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_NAVPANEL_2",
                    ContextCompat.getColor(context,
                            R.color.colorPrimaryDark));
        } catch (ClassCastException e) {
            this.topColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        }
        // TOP_BOTTOM draws topColor at the top, fading to bottomColor at the bottom.
        this.background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{this.topColor, this.bottomColor});
        try {
            this.textColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_NAVPANEL_TEXT",
                    ContextCompat.getColor(context,
                            R.color.colorWhite));
        } catch (ClassCastException e) {
            this.textColor = ContextCompat.getColor(context, R.color.colorWhite);
        }

        return new PoiViewHolder2(view, this.listener);
    }
}
