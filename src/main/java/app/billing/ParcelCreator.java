/*
 * Turns a Parcel back into one of eleven app or route-library types, or makes an empty array of
 * that type, choosing by the kind number given at construction. Both methods switch on the same
 * kind values, so a kind that works in one also works in the other. Any kind with no case throws
 * IllegalStateException from either method. Most kinds call the class's own Parcel constructor,
 * while kind 24 builds a MapMarker field by field.
 */
package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import app.chatbot.ChatBotMessage;
import app.chatbot.MapMarker;
import app.dialogs.EditTextSavedState;
import app.dialogs.IntSavedState;
import app.location.NamedLatLng;
import app.route.Placemark;
import app.route.RouteSegment;

import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.RouteEntrance;
import com.albetia.route_lib.model.SAEVehicle;

/**
 * Parcelable.Creator shared by several classes (merged by the shrinker); kind picks the class
 * that is read from the Parcel and the type of the arrays.
 */
public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Fixed at construction and read on every call, so one instance always creates the same class
     * and arrays of that class.
     */
    public final int kind;

    public ParcelCreator(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(final Parcel in) {
        // Each constructor reads its fields from the parcel's current position, so the parcel must
        // hold exactly what that class's writeToParcel wrote.
        switch (kind) {
            case 1:
                return new EditTextSavedState(in);
            case 2:
                return new IntSavedState(in);
            case 7:
                return new RouteSegment(in);
            case 8:
                return new Placemark(in);
            case 18:
                return new Restriction(in);
            case 19:
                return new Route(in);
            case 20:
                return new RouteEntrance(in);
            case 21:
                return new SAEVehicle(in);
            case 22:
                return new NamedLatLng(in);
            case 23:
                return new ChatBotMessage(in);
            case 24:
                // MapMarker has no Parcel constructor: the fields come in writeToParcel's order.
                final long id = in.readLong();
                final String drawableName = in.readString();
                final int color = in.readInt();
                final long dateCreated = in.readLong();
                final long dateModified = in.readLong();
                final String notes = in.readString();
                // The flag travels as an int where any nonzero value means true. Reading a
                // different width here would shift every later field, from avoidRadius to folder.
                final boolean avoid = in.readInt() != 0;
                final double avoidRadius = in.readDouble();
                final double minZoom = in.readDouble();
                final String folder = in.readString();
                return new MapMarker(id, drawableName, color, dateCreated, dateModified, notes, avoid,
                        avoidRadius, minZoom, folder);
            default:
                // Throwing rather than returning null makes a creator with the wrong kind fail on
                // its first use instead of handing out a null object.
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }

    @Override
    public final Object[] newArray(final int size) {
        // These cases must match createFromParcel's, so that the array type agrees with the
        // objects placed in it.
        switch (kind) {
            case 1:
                return new EditTextSavedState[size];
            case 2:
                return new IntSavedState[size];
            case 7:
                return new RouteSegment[size];
            case 8:
                return new Placemark[size];
            case 18:
                return new Restriction[size];
            case 19:
                return new Route[size];
            case 20:
                return new RouteEntrance[size];
            case 21:
                return new SAEVehicle[size];
            case 22:
                return new NamedLatLng[size];
            case 23:
                return new ChatBotMessage[size];
            case 24:
                return new MapMarker[size];
            default:
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }
}
