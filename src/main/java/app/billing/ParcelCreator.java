package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import app.dialogs.EditTextSavedState;
import app.dialogs.IntSavedState;

/**
 * Parcelable.Creator shared by several classes (merged by the shrinker); kind picks the class
 * that is read from the Parcel and the type of the arrays.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(final Parcel in) {
        switch (kind) {
            case 1:
                return new EditTextSavedState(in);
            case 2:
                return new IntSavedState(in);
            default:
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }

    @Override
    public final Object[] newArray(final int size) {
        switch (kind) {
            case 1:
                return new EditTextSavedState[size];
            case 2:
                return new IntSavedState[size];
            default:
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }
}
