package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.DialogPreference;

import app.dialogs.EditTextSavedState;

import com.albetia.smarttruckroute4.R;

/**
 * A value edited as two numbers side by side (app.dialogs.DoubleEditTextPreferenceDialog), each
 * with a label below it from the "label1" and "label2" attributes. Subclasses say how the stored
 * string splits into the two texts and how the texts join into it.
 */
public abstract class DoubleEditTextWithLabelsPreference extends DialogPreference {
    public String text1;
    public String text2;
    public CharSequence label1;
    public CharSequence label2;

    public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs) {
        // The edit text style gives the dialog layout with the @android:id/edit field.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle), 0);
    }

    public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DoubleEditTextWithLabelsPreference, defStyleAttr, defStyleRes);
        label1 = a.getText(R.styleable.DoubleEditTextWithLabelsPreference_label1);
        label2 = a.getText(R.styleable.DoubleEditTextWithLabelsPreference_label2);
        a.recycle();
    }

    /**
     * The stored value as the texts of the two fields.
     */
    public abstract String[] splitValue(String value);

    /**
     * The texts of the two fields as the stored value.
     */
    public abstract String joinValues(String first, String second);

    /**
     * Keeps both texts and stores them joined under the key.
     */
    public void setTexts(String first, String second) {
        text1 = first;
        text2 = second;
        persistString(joinValues(first, second));
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Nothing stored and no default leaves both fields empty.
        final String value = getPersistedString((String) defaultValue);
        if (value != null) {
            final String[] texts = splitValue(value);
            setTexts(texts[0], texts[1]);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // The value is in the preferences already.
            return superState;
        }
        final EditTextSavedState state = new EditTextSavedState((AbsSavedState) superState);
        state.firstText = text1;
        state.secondText = text2;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(EditTextSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final EditTextSavedState textState = (EditTextSavedState) state;
        super.onRestoreInstanceState(textState.getSuperState());
        setTexts(textState.firstText, textState.secondText);
    }
}
