/*
 * Preference editor that stores a length as a single total-inches string but edits and displays it
 * as separate feet and inches fields.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import app.storage.GeoMath;

import app.chatbot.MapUtils;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

public class FeetInchesDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

    public FeetInchesDoubleEditPreference(Context context) {
        this(context, (AttributeSet) null);
    }

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Splits the stored total into the two field texts through GeoMath; a value that is not an
     * integer (null, empty or text) is treated as 0.
     */
    @Override
    public final String[] splitValue(final String value) {
        int[] feetInches;
        try {
            feetInches = GeoMath.toFeetAndInches(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            feetInches = GeoMath.toFeetAndInches(0);
        }
        return new String[]{Integer.toString(feetInches[0]), Integer.toString(feetInches[1])};
    }

    /**
     * Recombines the field texts into total inches: feet 13 and inches 6 give 13 * 12 + 6 = 162. A
     * field that does not parse counts as 0, and inches above 11 are added as they are rather than
     * rejected.
     */
    @Override
    public final String joinValues(final String first, final String second) {
        int feet = 0;
        try {
            feet = Integer.parseInt(first);
        } catch (NumberFormatException ignore) {
        }
        int inches = 0;
        try {
            inches = Integer.parseInt(second);
        } catch (NumberFormatException ignore) {
        }
        return Integer.toString(feet * 12 + inches);
    }

    /**
     * Fills both fields from a total in inches without reading the persisted string.
     */
    public final void setFromTotalInches(final int inches) {
        final int[] feetsAndInches = GeoMath.toFeetAndInches(inches);
        setTexts(Integer.toString(feetsAndInches[0]), Integer.toString(feetsAndInches[1]));
    }

    /**
     * Builds display text from a total-inches string. Both numbers are formatted with the same
     * number resource and inserted into a combined feet-and-inches resource, and then each number
     * gets the given spans. Input that does not parse shows as zero.
     */
    public static CharSequence formatFeetInches(final FragmentActivity host
            , final String inches, final CharacterStyle... spans) {
        int[] feetsAndInches;
        try {
            feetsAndInches = GeoMath.toFeetAndInches(Integer.parseInt(inches));
        } catch (NumberFormatException e) {
            feetsAndInches = GeoMath.toFeetAndInches(0);
        }
        final String feet = host.getString(2131952114, feetsAndInches[0]);
        final String totalInches = host.getString(2131952114, feetsAndInches[1]);
        return MapUtils.applySpansToAll(host.getString(2131952298, feet, totalInches)
                , new CharSequence[]{feet, totalInches}, spans);
    }
}
