package app.core;

import android.os.Parcel;

import androidx.core.os.ParcelCompat;

/**
 * Reads a typed parcelable the same way on every API level.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static <T> T readParcelable(Parcel in, ClassLoader loader, Class<T> clazz) {
        return ParcelCompat.readParcelable(in, loader, clazz);
    }
}
