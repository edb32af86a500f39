package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import com.albetia.smarttruckroute4.R;

/**
 * Text preference whose edit dialog (app.dialogs.EditTextPreferenceDialog) shows a label, such as
 * the unit, after the field. The label comes from the "label" attribute.
 */
public class EditTextWithLabelPreference extends EditTextPreference {
    public CharSequence label;

    public EditTextWithLabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextWithLabelPreference);
        label = a.getText(R.styleable.EditTextWithLabelPreference_label);
        a.recycle();
    }
}
