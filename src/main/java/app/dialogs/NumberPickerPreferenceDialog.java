/*
 * Shows a NumberPicker bounded by the preference's minimum and maximum, and writes the chosen
 * number back to the preference when the dialog closes positively and its change listener agrees;
 * the working value survives recreation through the saved state.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.albetia.common.widget.NumberPickerPreference;

/**
 * Preference dialog of NumberPickerPreference: a NumberPicker between the preference's bounds.
 */
public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
    /**
     * Null until onCreateDialogView builds it.
     */
    public NumberPicker picker;
    public int value;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fresh dialog starts from the preference's value, a recreated one from the saved bundle.
        this.value = bundle == null ? ((NumberPickerPreference) getPreference()).value
                : bundle.getInt("NumberPickerPreferenceDialog.value");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Before the view exists, picker is null, so the value taken in onCreate is saved instead.
        bundle.putInt("NumberPickerPreferenceDialog.value", this.picker != null ? this.picker.getValue() : this.value);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        NumberPickerPreference preference = (NumberPickerPreference) getPreference();
        this.picker = new NumberPicker(context);
        this.picker.setMinValue(preference.minValue);
        this.picker.setMaxValue(preference.maxValue);
        // The value is set after the bounds because NumberPicker clamps it to its range, so a
        // stored 120 with a maximum of 100 shows 100.
        this.picker.setValue(this.value);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(this.picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frameLayout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A number typed into the picker is taken in when it loses the focus.
            this.picker.clearFocus();
            int newValue = this.picker.getValue();
            NumberPickerPreference preference = (NumberPickerPreference) getPreference();
            // A listener returning false vetoes the change and the preference keeps its old value;
            // a negative close changes nothing.
            if (preference.callChangeListener(newValue)) {
                preference.setValue(newValue);
            }
        }
    }
}
