package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import com.albetia.smarttruckroute4.R;

/**
 * One choice of a group of radio buttons that share a key: a click stores this button's value
 * (the "value" attribute) under the key, and the button whose value is stored shows checked.
 */
public class RadioButtonPreference extends Preference {
    public String value;

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonPreference);
        value = a.getString(R.styleable.RadioButtonPreference_value);
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View button = holder.findViewById(android.R.id.checkbox);
        if (button instanceof Checkable) {
            ((Checkable) button).setChecked(value != null && value.equals(getPersistedString(null)));
        }
    }

    @Override
    protected void onClick() {
        persistString(value);
        // The buttons of the same key are bound again so the check moves to this one.
        PreferenceGroup group = getParent();
        if (group == null) {
            notifyChanged();
            return;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof RadioButtonPreference && TextUtils.equals(preference.getKey(), getKey())) {
                ((RadioButtonPreference) preference).notifyChanged();
            }
        }
    }
}
