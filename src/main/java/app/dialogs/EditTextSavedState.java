/*
 * Saved state for a preference that holds two strings, written after the base state and read back
 * in the same order.
 */
package app.dialogs;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.preference.Preference;

import app.billing.ParcelCreator;

public final class EditTextSavedState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<EditTextSavedState> CREATOR = new ParcelCreator(1);
    public String firstText;
    public String secondText;

    /**
     * Reads in the order that writeToParcel writes: base state, then firstText, then secondText.
     * Changing one order without the other swaps or corrupts the fields.
     */
    public EditTextSavedState(Parcel parcel) {
        super(parcel);
        this.firstText = parcel.readString();
        this.secondText = parcel.readString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.firstText);
        parcel.writeString(this.secondText);
    }

    /**
     * Wraps the superclass state. The two strings stay null until the owner sets them.
     */
    public EditTextSavedState(AbsSavedState state) {
        super(state);
    }
}
