// Stand-in for com.rarepebble.colorpicker.ColorPreference (that colour picker library is not
// served here): an AndroidX DialogPreference that keeps a colour as an int; showDialog offers a
// list of colours, the current one checked, and stores the one picked.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offers only the current colour and the fixed palette, where the library's picker lets any colour
 * be chosen.
 */
public class ColorPreference extends DialogPreference {
    private static final int[] PALETTE = {
            0xff000000, 0xffffffff, 0xff9e9e9e, 0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff3f51b5,
            0xff2196f3, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xffcddc39, 0xffffeb3b, 0xffff9800,
            0xff795548,
    };

    private int color = Color.BLACK;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A default given as "#rrggbb", "#aarrggbb" or an integer. */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        if (value == null) {
            return null;
        }
        return value.startsWith("#") ? Color.parseColor(value) : (int) Long.parseLong(value);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        color = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : color);
    }

    private void setColor(int color) {
        if (callChangeListener(color)) {
            this.color = color;
            persistInt(color);
            notifyChanged();
        }
    }

    public void showDialog(PreferenceFragmentCompat fragment) {
        List<Integer> colors = new ArrayList<>();
        colors.add(color);
        for (int c : PALETTE) {
            if (c != color) {
                colors.add(c);
            }
        }
        CharSequence[] items = new CharSequence[colors.size()];
        for (int i = 0; i < items.length; i++) {
            int c = colors.get(i);
            SpannableString item = new SpannableString(String.format(Locale.US, "\u25A0  #%08X", c));
            item.setSpan(new ForegroundColorSpan(c), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = item;
        }
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(getDialogTitle() != null ? getDialogTitle() : getTitle())
                .setSingleChoiceItems(items, 0, (dialog, which) -> {
                    setColor(colors.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
