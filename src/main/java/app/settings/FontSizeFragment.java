/*
 * Shows the font size preference screen from its XML resource. Each resume reads the current font
 * scale through NavigationSettingsFragment, maps it to an index from 0 to 4, and posts a
 * SelectionRunnable on the main thread one second later. Each preference click posts a
 * DelayedAction with code 17 after 300 ms, then continues with the normal click handling.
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
import com.albetia.smarttruckroute4.R;

public class FontSizeFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    { addPreferencesFromResource (R.xml.font_size); }

    @Override
    public final void onResume ()
    {
        super.onResume ();

        Integer check = null;
        final Context context = getContext ();
        if (context != null)
        {
            float fontScale = NavigationSettingsFragment.getFontScale (context);
            // The comparison is exact, so only 0.85, 1.15, 1.3 and 1.45 map to 0, 2, 3 and 4. Any
            // other scale, such as 1.0 or 1.2, maps to 1.
            if (fontScale == 0.85f)
            { check = 0; }
            else if (fontScale == 1.15f)
            { check = 2; }
            else if (fontScale == 1.3f)
            { check = 3; }
            else if (fontScale == 1.45f)
            { check = 4; }
            else
            { check = 1; }
        }

        // check stays null only when the fragment has no context, so nothing is posted then.
        if (check != null)
        {
            final int resId = check;
            new Handler (Looper.getMainLooper ()).postDelayed (new SelectionRunnable (resId, 4, this), 1000);
        }
    }

    @Override
    public final void onViewCreated (View view, final Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder (view.getContext ()));
        final Activity activityRef = getActivity ();
        if (!MapUtils.isActivityGone (activityRef))
        { activityRef.setTitle ("Font Size"); }
    }

    @Override
    public final boolean onPreferenceTreeClick (final Preference preference)
    {
        new Handler (Looper.getMainLooper ()).postDelayed (new app.tasks.DelayedAction (this, 17), 300);
        return super.onPreferenceTreeClick (preference);
    }
}
