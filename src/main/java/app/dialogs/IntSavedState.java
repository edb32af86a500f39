/*
 * Saved state for a preference that holds one int, written after the base state in the parcel and
 * read back from the same position.
 */
package app.dialogs;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.preference.Preference;

import app.billing.ParcelCreator;

public final class IntSavedState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<IntSavedState> CREATOR = new ParcelCreator(2);
    public int value;

    public IntSavedState(Parcel parcel) {
        super(parcel);
        this.value = parcel.readInt();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.value);
    }

    /**
     * Here value starts at 0, and the owner sets it before the state is written.
     */
    public IntSavedState(AbsSavedState state) {
        super(state);
    }
}
