package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.ParcelCompat;

/**
 * Reads a typed parcelable the same way on every API level.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, ClassLoader loader, Class<T> clazz) {
        return ParcelCompat.readParcelable(in, loader, clazz);
    }
}
