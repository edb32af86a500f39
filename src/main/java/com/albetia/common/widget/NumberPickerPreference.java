/*
 * Every change goes through setValue, which keeps the int in a field, stores it under the key and
 * rebinds the row. The first value is the stored int or, failing that, the default. Saved instance
 * state carries the value only when the preference is not persistent, since the stored int covers
 * the rest.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import androidx.preference.DialogPreference;

import app.dialogs.IntSavedState;

import com.albetia.smarttruckroute4.R;

/**
 * Whole number preference picked in a NumberPicker dialog (app.dialogs.NumberPickerPreferenceDialog)
 * between the "min" and "android:max" attributes (0 and 100 when not given). The value is stored as
 * an int under the key.
 */
public class NumberPickerPreference extends DialogPreference {
    public int minValue;
    public int maxValue;
    public int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        minValue = a.getInt(R.styleable.NumberPickerPreference_min, 0);
        maxValue = a.getInt(R.styleable.NumberPickerPreference_android_max, 100);
        a.recycle();
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A missing default (null) falls back to 0, and a stored int takes precedence over the
        // default.
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // The value is in the preferences already.
            return superState;
        }
        IntSavedState state = new IntSavedState((AbsSavedState) superState);
        state.value = value;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the IntSavedState made by onSaveInstanceState carries a value; any other state,
        // such as the bare superclass state of a persistent preference, goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(IntSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        IntSavedState intState = (IntSavedState) state;
        super.onRestoreInstanceState(intState.getSuperState());
        // Restoring through setValue also refreshes the shown row.
        setValue(intState.value);
    }
}
