/*
 * Compares two objects by one of three rules chosen by the key fixed at construction. Key 0 orders
 * LabeledValue entries by value, largest first. Key 1 orders byte arrays by length, then byte by
 * byte. Any other key orders Voice objects by name, ignoring case.
 */
package app.ui;

import android.speech.tts.Voice;

import com.albetia.smarttruckroute4.EldActivity;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int sortKey;

    public SortComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.sortKey) {
            case 0:
                LabeledValue entry1 = (LabeledValue) a;
                LabeledValue entry2 = (LabeledValue) b;
                int w = EldActivity.defaultPosition;
                // The arguments are swapped, so larger values sort first: comparing 5.0 with 2.0
                // returns a negative result, putting 5.0 ahead.
                return Double.compare(entry2.value, entry1.value); // descending
            case 1:
                byte[] left = (byte[]) a;
                byte[] right = (byte[]) b;
                // Shorter arrays sort first whatever they contain. Arrays of equal length compare
                // as signed bytes, so {1, -1} against {1, 2} gives -1 - 2 = -3.
                if (left.length == right.length) {
                    for (int i = 0; i < left.length; i++) {
                        if (left[i] != right[i]) {
                            return left[i] - right[i];
                        }
                    }

                    return 0;
                } else {
                    return left.length - right.length;
                }
            default:
                Voice voice1 = (Voice) a;
                Voice voice2 = (Voice) b;
                // Ordered by name with case ignored, so "en-us" and "EN-US" compare as equal.
                return voice1.getName().compareToIgnoreCase(voice2.getName());
        }
    }
}
