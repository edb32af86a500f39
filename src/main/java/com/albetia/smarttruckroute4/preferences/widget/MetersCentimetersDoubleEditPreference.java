/*
 * Preference editor that stores a length as a single total-centimetres string but edits and
 * displays it as separate metres and centimetres fields.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import app.chatbot.MapUtils;

import units.MetricMath;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

public class MetersCentimetersDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

    public MetersCentimetersDoubleEditPreference(Context context) {
        this(context, (AttributeSet) null);
    }

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Splits the stored total into the two field texts through MetricMath; a value that does not
     * parse as an integer is treated as 0.
     */
    @Override
    public final String[] splitValue(final String value) {
        int[] metersAndCentimeters;
        try {
            metersAndCentimeters = MetricMath.toMetersAndCentimeters(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            metersAndCentimeters = MetricMath.toMetersAndCentimeters(0);
        }
        return new String[]{Integer.toString(metersAndCentimeters[0]), Integer.toString(metersAndCentimeters[1])};
    }

    /**
     * Recombines the fields into total centimetres: metres 2 and centimetres 35 give 2 * 100 + 35
     * = 235. A field that does not parse counts as 0, and centimetres of 100 or more are added as
     * they are rather than rejected.
     */
    @Override
    public final String joinValues(final String first, final String second) {
        int meters = 0;
        try {
            meters = Integer.parseInt(first);
        } catch (NumberFormatException ignore) {
        }
        int centimeters = 0;
        try {
            centimeters = Integer.parseInt(second);
        } catch (NumberFormatException ignore) {
        }
        return Integer.toString(meters * 100 + centimeters);
    }

    /**
     * Fills both fields from a centimetre total without reading the persisted value.
     */
    public final void setFromTotalCentimeters(final int centimeters) {
        final int[] metersAndCentimeters = MetricMath.toMetersAndCentimeters(centimeters);
        setTexts(Integer.toString(metersAndCentimeters[0]), Integer.toString(metersAndCentimeters[1]));
    }

    /**
     * Builds display text from a total-centimetre string. Both numbers use the same number
     * resource and are placed in a combined metres-and-centimetres resource, and then each gets
     * the given spans. Input that does not parse shows as zero. Unlike the feet-and-inches
     * version, it takes any Context, not only an activity.
     */
    public static CharSequence formatMetersCentimeters(final Context context
            , final String centimeters, final CharacterStyle... spans) {
        int[] metersAndCentimeters;
        try {
            metersAndCentimeters = MetricMath.toMetersAndCentimeters(Integer.parseInt(centimeters));
        } catch (NumberFormatException e) {
            metersAndCentimeters = MetricMath.toMetersAndCentimeters(0);
        }
        final String meters = context.getString(2131952114, metersAndCentimeters[0]);
        final String totalCentimeters = context.getString(2131952114, metersAndCentimeters[1]);
        return MapUtils.applySpansToAll(context.getString(2131952303, meters, totalCentimeters)
                , new CharSequence[]{meters, totalCentimeters}, spans);
    }
}
