/*
 * Parcelable value that pairs a name and a map coordinate with a bearing. writeToParcel and the
 * Parcel constructor must keep the same order: string, LatLng parcelable, float. Unparcelling goes
 * through a ParcelCreator built with 22.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelCreator;
import app.core.ParcelUtils;

import com.google.android.gms.maps.model.LatLng;

public final class NamedLatLng implements Parcelable {

	public static final Creator<NamedLatLng> CREATOR = new ParcelCreator(22);
	
	public final String name;
	public final LatLng location;
	public final float bearing;
	
	public NamedLatLng(String name, LatLng location, float bearing) {
		this.name = name;
		this.location = location;
		this.bearing = bearing;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(location, flags);
        dest.writeFloat(bearing);
    }

    public NamedLatLng(Parcel in) {
        this.name = in.readString();
        // Read with LatLng's own class loader and type, so the parcelable resolves to that class.
        this.location = (LatLng) ParcelUtils.readParcelable(in, LatLng.class.getClassLoader(), LatLng.class);
        this.bearing = in.readFloat();
    }
}
