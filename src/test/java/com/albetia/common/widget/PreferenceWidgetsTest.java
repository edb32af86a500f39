/*
 * Drives the preference widgets through a real settings fragment under Robolectric. Each test
 * first sets the static `screen` factory, then `open` builds an activity and adds a Host fragment,
 * whose onCreatePreferences calls that factory. Clicks go through openDialog and press, and each
 * is followed by idle so that the main looper's queued work runs before any assertion. Host sends
 * number pickers and labelled text preferences to the app's own dialog fragments under the tag
 * that openDialog looks up. Results are read from the activity's default SharedPreferences and
 * from the preference objects, and tearDown clears the factory.
 */
package com.albetia.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.EditTextPreferenceDialog;
import app.dialogs.NumberPickerPreferenceDialog;

import com.albetia.smarttruckroute4.R;

import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The preference widgets as a settings screen uses them: edited in their dialogs, stored, shown again. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {
    /**
     * Host shows both dialog kinds under this tag and openDialog looks them up by it; if the two
     * strings differed, findFragmentByTag would return null.
     */
    private static final String DIALOG = "androidx.preference.PreferenceFragment.DIALOG";

    /** The preferences of the screen under test, made for the screen's context. */
    static Function<Context, Preference[]> screen;

    /** A settings screen that opens the widgets' own dialogs, as the app's settings fragments do. */
    public static class Host extends PreferenceFragmentCompat {
        /**
         * Runs each time the fragment builds its preferences, including after a recreate, so
         * `screen` must be set before open and stay set until tearDown.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(requireContext());
            for (Preference preference : screen.apply(getPreferenceManager().getContext())) {
                preferenceScreen.addPreference(preference);
            }
            setPreferenceScreen(preferenceScreen);
        }

        /**
         * The picker dialog receives only the key in its arguments, with this fragment as its
         * target. The text dialog gets "Use Default" and "34000" as its defaults, and the
         * neutral-button test expects "34000" to be stored.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof NumberPickerPreference) {
                NumberPickerPreferenceDialog dialogFragment = new NumberPickerPreferenceDialog();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preference.getKey());
                dialogFragment.setArguments(bundle);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), DIALOG);
            } else if (preference instanceof EditTextWithLabelPreference) {
                EditTextPreferenceDialog.newInstanceWithDefaults(preference.getKey(), "Use Default", "34000", this)
                        .show(getParentFragmentManager(), DIALOG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Set by open; preferences() reads the activity from it, so it may only be called after open.
     */
    private ActivityController<AppCompatActivity> controller;

    @After
    public void tearDown() {
        // Clears the static factory so that a later test cannot build its screen from a stale one.
        screen = null;
    }

    private Host open() {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that it is already in place when the activity builds
        // its views.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        Host host = new Host();
        // commitNow attaches the fragment synchronously; the idle call after it runs the work the
        // fragment posts, such as binding the preference list.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        idle();
        return host;
    }

    /**
     * Robolectric's main looper does not run posted tasks by itself, so this runs every task due
     * now: showing dialogs, storing values and rebinding rows.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click reaches Host.onDisplayPreferenceDialog, whose show() only commits a transaction,
     * so idle must run before the fragment can be found by its tag. A key missing from the screen
     * makes findPreference return null, and this throws.
     */
    private static AlertDialog openDialog(Host host, String key) {
        host.findPreference(key).performClick();
        idle();
        DialogFragment dialogFragment = (DialogFragment) host.getParentFragmentManager().findFragmentByTag(DIALOG);
        return (AlertDialog) dialogFragment.getDialog();
    }

    /**
     * getButton returns null for a button the dialog does not have, so only buttons the dialog
     * shows may be pressed.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(controller.get());
    }

    /**
     * Depth-first search that checks the view itself first and then its children in order; it
     * returns the first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the preference from an attribute set holding min 2 and max 33, with a default of 3;
     * `persistent` decides whether the value goes to SharedPreferences.
     */
    private static NumberPickerPreference axles(Context context, boolean persistent) {
        NumberPickerPreference preference = new NumberPickerPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "2").addAttribute(android.R.attr.max, "33").build());
        preference.setKey("PREFS_AXLES_US");
        preference.setDefaultValue(3);
        preference.setPersistent(persistent);
        return preference;
    }

    @Test
    public void numberPickerStoresATypedNumberWithinItsRange() {
        screen = context -> new Preference[] {axles(context, true)};
        Host host = open();
        AlertDialog dialog = openDialog(host, "PREFS_AXLES_US");
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(2, picker.getMinValue());
        assertEquals(33, picker.getMaxValue());
        EditText input = find(picker, EditText.class);

        // Out of range is refused as it is typed; the picker keeps its value.
        input.requestFocus();
        input.setText("40");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // 3 is the default from axles: the refused 40 leaves it in place, and OK still stores it.
        assertEquals(3, preferences().getInt("PREFS_AXLES_US", -1));

        dialog = openDialog(host, "PREFS_AXLES_US");
        picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        input = find(picker, EditText.class);
        input.requestFocus();
        input.setText("5");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // 5 lies within 2..33, so it is stored, and the preference's own value field follows it.
        assertEquals(5, preferences().getInt("PREFS_AXLES_US", -1));
        assertEquals(5, ((NumberPickerPreference) host.findPreference("PREFS_AXLES_US")).value);

        dialog = openDialog(host, "PREFS_AXLES_US");
        // Reopening the dialog shows the stored value; Cancel must then leave it unchanged.
        assertEquals(5, find(dialog.getWindow().getDecorView(), NumberPicker.class).getValue());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, preferences().getInt("PREFS_AXLES_US", -1));
    }

    @Test
    public void unstoredNumberPickerValueOutlivesARecreatedScreen() {
        // Non-persistent, so setValue(7) stays in memory only. After recreate the factory makes a
        // fresh preference with default 3, yet the test expects 7 while the preferences still lack
        // the key.
        screen = context -> new Preference[] {axles(context, false)};
        Host host = open();
        ((NumberPickerPreference) host.findPreference("PREFS_AXLES_US")).setValue(7);

        controller.recreate();
        idle();
        // recreate restores Host through the fragment manager rather than open, so the new
        // instance is found by its "host" tag.
        Host recreated = (Host) controller.get().getSupportFragmentManager().findFragmentByTag("host");
        assertEquals(7, ((NumberPickerPreference) recreated.findPreference("PREFS_AXLES_US")).value);
        assertFalse(preferences().contains("PREFS_AXLES_US"));
    }

    @Test
    public void labelledTextIsTypedStoredAndResetToItsDefault() {
        screen = context -> {
            EditTextWithLabelPreference weight = new EditTextWithLabelPreference(context,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.label, "lb").build());
            weight.setKey("PREFS_WEIGHT_US");
            return new Preference[] {weight};
        };
        Host host = open();
        AlertDialog dialog = openDialog(host, "PREFS_WEIGHT_US");
        // The label attribute given to the preference is shown in the dialog's text1 view.
        assertEquals("lb", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        EditText edit = dialog.findViewById(android.R.id.edit);
        edit.setText("52000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("52000", preferences().getString("PREFS_WEIGHT_US", null));

        dialog = openDialog(host, "PREFS_WEIGHT_US");
        edit = dialog.findViewById(android.R.id.edit);
        assertEquals("52000", edit.getText().toString());
        edit.setText("1");
        // Cancel discards the typed "1", leaving the stored "52000".
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("52000", preferences().getString("PREFS_WEIGHT_US", null));

        // The default button puts the default back and stores it.
        press(openDialog(host, "PREFS_WEIGHT_US"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("34000", preferences().getString("PREFS_WEIGHT_US", null));
    }

    @Test
    public void radioButtonsOfOneKeyStoreTheChosenValueAndCheckIt() {
        screen = context -> {
            Preference[] choices = new Preference[3];
            for (int i = 0; i < choices.length; i++) {
                RadioButtonPreference choice = new RadioButtonPreference(context,
                        Robolectric.buildAttributeSet().addAttribute(R.attr.value, Integer.toString(i)).build());
                choice.setKey("PREFS_ASSIGN_SHORTCUT");
                choice.setTitle("Command " + i);
                choices[i] = choice;
            }
            return choices;
        };
        Host host = open();
        assertNull(preferences().getString("PREFS_ASSIGN_SHORTCUT", null));
        RecyclerView list = host.getListView();

        // findViewHolderForAdapterPosition returns null for rows that are not laid out; adapter
        // positions 0..2 equal the array indices because the screen holds nothing else.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("2", preferences().getString("PREFS_ASSIGN_SHORTCUT", null));
        assertChecked(list, false, false, true);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("0", preferences().getString("PREFS_ASSIGN_SHORTCUT", null));
        assertChecked(list, true, false, false);
    }

    /**
     * Reads each row's android.R.id.checkbox widget; the message names the row index so a failure
     * shows which button was wrong.
     */
    private static void assertChecked(RecyclerView list, boolean... checked) {
        for (int i = 0; i < checked.length; i++) {
            Checkable button = (Checkable) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.checkbox);
            assertEquals("button " + i, checked[i], button.isChecked());
        }
    }
}
