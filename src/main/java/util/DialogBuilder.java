/*
 * Every method casts target to Parcel, so any other target makes each call throw
 * ClassCastException. A Parcel keeps no field names, so the reads must come in the same order, and
 * in the same plain or nullable form, as the writes that filled it.
 */
package util;

import android.os.Parcel;

/**
 * Helper merged by the shrinker, picked by kind. Kind 12 wraps a Parcel: nullable Integer and
 * Double values are written as a presence flag (1 or 0) followed by the value when present.
 */
public final class DialogBuilder {
    public final Object target;
    public final int kind;

    public DialogBuilder(final Object target, final int kind) {
        this.target = target;
        this.kind = kind;
    }

    public final void writeString(final String value) {
        ((Parcel) target).writeString(value);
    }

    public final void writeInt(final int value) {
        ((Parcel) target).writeInt(value);
    }

    public final void writeDouble(final double value) {
        ((Parcel) target).writeDouble(value);
    }

    /**
     * A null Integer takes one int slot (the 0 flag) and a value takes two (flag 1, then the int);
     * readInteger undoes exactly this layout.
     */
    public final void writeInteger(final Integer value) {
        final Parcel parcel = (Parcel) target;
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(value);
        }
    }

    /**
     * Same layout as writeInteger: one int for null, or the flag 1 followed by the double.
     */
    public final void writeDoubleObject(final Double value) {
        final Parcel parcel = (Parcel) target;
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(value);
        }
    }

    public final double readDouble() {
        return ((Parcel) target).readDouble();
    }

    /**
     * The value is read only when the flag is non-zero, so a null consumes one slot. Pairing this
     * with plain writeInt would shift every later read.
     */
    public final Integer readInteger() {
        final Parcel parcel = (Parcel) target;
        return parcel.readInt() == 0 ? null : parcel.readInt();
    }

    public final Double readDoubleObject() {
        final Parcel parcel = (Parcel) target;
        return parcel.readInt() == 0 ? null : parcel.readDouble();
    }
}
