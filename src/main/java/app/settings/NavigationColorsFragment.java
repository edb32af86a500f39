/*
 * Shows the navigation colour settings from an XML layout, adds an item decoration and a fixed
 * title to the list, and opens colour entries in their own picker dialog.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.rarepebble.colorpicker.ColorPreference;

import app.widget.ContextHolder;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smarttruckroute4.R;

public class NavigationColorsFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.navigation_colors);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();
        getListView().addItemDecoration(new ContextHolder(context));

        // requireActivity throws IllegalStateException if the fragment is not attached when this
        // runs.
        requireActivity().setTitle("Navigation Colors");
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // A ColorPreference opens its dialog through the preference itself, with this fragment as
        // host; every other type gets the default dialog handling.
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).showDialog(this);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
