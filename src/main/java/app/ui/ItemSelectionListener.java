package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import androidx.preference.DropDownPreference;

import app.chatbot.AppUtils;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

/**
 * One class serves four targets, chosen by kind: 0 is an EldActivity spinner, 1 is a
 * ListPopupWindow, 2 is a SearchView, and any other value is a DropDownPreference.
 */
public final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public ItemSelectionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                // The position is saved and an ELD record is queued before the query. Position 0
                // uses the activity's fixed hour range.
                Context context = parent.getContext();
                AppUtils.getPreferences(context).edit().putInt("PREFS_ELD_HOUR_POSITION", position)
                    .apply();
                long time = System.currentTimeMillis();
                int eldStatus = SettingsPrefs.getEldStatus(context);
                TripStatsJobIntentService.enqueueInsertEld(context, null, null, time, eldStatus);
                EldActivity activity = (EldActivity) target;
                if (position == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(context, activity.hourStart, activity
                        .hourEnd);
                } else {
                    time = System.currentTimeMillis();
                    // Other positions look back hourOffsets[position] hours, e.g. 8 gives
                    // 8*60*60*1000 = 28,800,000 ms. The 60L keeps the product in long arithmetic.
                    TripStatsJobIntentService.enqueueQueryEld(context, time - activity.hourOffsets[position] * 60L * 60L *
                        1000L, time);
                }
                break;
            case 1:
                // The library's ListPopupWindow sets this listener on its own drop-down list and
                // shows the list selection again there; that list is package-private to AndroidX.
                break;
            case 2:
                // The library's SearchView handles the selected suggestion itself (its
                // onItemSelected is package-private to AndroidX).
                break;
            default:
                // A negative position means nothing is selected. The value is applied only when it
                // differs from the current value and the change listener accepts it.
                if (position >= 0) {
                    DropDownPreference host = (DropDownPreference) target;
                    String value = host.getEntryValues()[position].toString();
                    if (!value.equals(host.getValue()) && host.callChangeListener(value)) {
                        host.setValue(value);
                    }
                }
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
