/*
 * Screen that lists route types from a preference resource. On resume it maps the stored route
 * type to a list position and, a second later, posts a SelectionRunnable with that position. When
 * there is no context, or the route code has no position in the mapping, nothing is posted. A
 * click posts a DelayedAction after 300 ms and still lets the library handle the click.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import app.chatbot.MapUtils;
import app.tasks.SelectionRunnable;
import app.widget.ContextHolder;

public class RouteTypeFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132148246);
    }

    @Override
    public final void onResume() {
        Integer routeTypePosition;
        super.onResume();
        Context context = getContext();
        if (context != null) {
            // getRouteType already reduces bad values to 8, which maps to position 0. For example,
            // stored "9" maps to position 2. The valid codes 13, 14, 16, 17, 18, 22 and 23 have no
            // position and leave routeTypePosition null.
            switch (RoutePreferencesFragment.getRouteType(context)) {
                case 1:
                    routeTypePosition = 5;
                    break;
                case 2:
                    routeTypePosition = 6;
                    break;
                case 7:
                    routeTypePosition = 3;
                    break;
                case 8:
                    routeTypePosition = 0;
                    break;
                case 9:
                    routeTypePosition = 2;
                    break;
                case 10:
                    routeTypePosition = 1;
                    break;
                case 21:
                    routeTypePosition = 7;
                    break;
                case 24:
                    routeTypePosition = 4;
                    break;
                default:
                    routeTypePosition = null;
                    break;
            }
        } else {
            routeTypePosition = null;
        }
        if (routeTypePosition != null) {
            int i = routeTypePosition.intValue();
            // Posted on the main looper, so it runs on the UI thread a second after resume with
            // the position, the constant 5 and this fragment.
            new Handler(Looper.getMainLooper()).postDelayed(new SelectionRunnable(i, 5, this), 1000L);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity it = getActivity();
        if (!MapUtils.isActivityGone(it)) {
            it.setTitle(2131952864);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // Posted on the main looper before super runs. It runs 300 ms later with this fragment and
        // the constant 26.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 26), 300L);
        return super.onPreferenceTreeClick(preference);
    }
}
