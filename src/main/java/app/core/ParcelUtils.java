package app.core;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel reads that work the same before and after Android 13 (API 33).
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * A Parcelable written by writeParcelable, or null. From API 33 the type-checked form is used,
     * so a value of another class throws BadParcelableException instead of being returned.
     */
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T readParcelable(final Parcel in, final ClassLoader loader, final Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= 33) {
            return in.readParcelable(loader, clazz);
        }
        return in.readParcelable(loader);
    }
}
