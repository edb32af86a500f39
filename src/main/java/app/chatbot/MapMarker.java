/*
 * Stores a map marker with its drawable, colour, dates, notes, avoid settings, minimum zoom and
 * folder. It converts between four forms: a JSON object (readJson, toJson and the String
 * constructor), an Android Parcel, a database cursor row whose "_data20" column holds that JSON,
 * and a flat string list whose entries line up with the names from addFieldNames. The id lives
 * only in the cursor's "_id" column. JSON parsing always resets id to -1, and fromCursor rebuilds
 * the marker with the real id.
 */
package app.chatbot;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelCreator;

import java.util.Objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapMarker implements Parcelable {
	public static final Creator<MapMarker> CREATOR = new ParcelCreator(24);

	/**
	 * A value of -1 means the marker has no database row id yet.
	 */
	public long id;
	public String notes;
	public String folder;
	public String drawableName;
	public int color;
	public boolean avoid;
	public double avoidRadius;
	public double minZoom;      // in zoom level
	public long dateCreated;
	public long dateModified;

	/**
	 * Leaves every field at its Java default.
	 */
	public MapMarker() {
	}

	public MapMarker(
			long id,
			String drawableName,
			int color,
			long dateCreated,
			long dateModified,
			String notes,
			boolean avoid,
			double avoidRadius,
			double minZoom,
			String folder) {
		this.id = id;
		this.drawableName = drawableName;
		this.color = color;
		this.dateCreated = dateCreated;
		this.dateModified = dateModified;
		this.notes = notes;
		this.avoid = avoid;
		this.avoidRadius = avoidRadius;
		this.minZoom = minZoom;

		// The folder is stored trimmed and is never null; for example "  Fuel " becomes "Fuel".
		this.folder = folder == null ? "" : folder.trim();
	}

	/**
	 * Load a MapMarker from a JSON string, falling back to defaults when it cannot be parsed
	 */
	public MapMarker(String data) {
		try {
			// On success readJson assigns every field, so no defaults are needed here.
			readJson(new JSONObject(data));
		} catch (JSONException exception) {
			this.id = -1;
			// On unparsable input the marker gets both dates set to now, radius and zoom at -1,
			// colour 0 and an empty folder.
			this.dateCreated = this.dateModified = System.currentTimeMillis();
			this.avoid = false;
			this.avoidRadius = -1.0D;
			this.minZoom = -1.0D;
			this.folder = "";
			this.color = 0;
			this.drawableName = null;
			this.notes = null;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int FLAGS) {
		// This is the parcel write order; any reader must consume the fields in exactly this
		// sequence.
		dest.writeLong(this.id);
		dest.writeString(this.drawableName);
		dest.writeInt(this.color);
		dest.writeLong(this.dateCreated);
		dest.writeLong(this.dateModified);
		dest.writeString(this.notes);
		dest.writeInt(this.avoid ? 1 : 0);
		dest.writeDouble(this.avoidRadius);
		dest.writeDouble(this.minZoom);
		dest.writeString(this.folder);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the folder trimmed, or "" when it is null. appendValues, readJson and toJson all use
	 * it.
	 */
	public String trimmedFolder() {
		return this.folder == null ? "" : this.folder.trim();
	}

	/**
	 * @param values strings list
	 */
	public void appendValues(ArrayList<String> values) {
		// Adds nine values, with null strings written as "". They follow the same order as the
		// names in addFieldNames, so the two lists can be paired index by index. The id is not
		// included.
		values.add(this.drawableName == null ? "" : this.drawableName);
		values.add(Integer.toString(this.color));
		values.add(Long.toString(this.dateCreated));
		values.add(Long.toString(this.dateModified));
		values.add(this.notes == null ? "" : this.notes);
		values.add(this.avoid ? "1" : "0");
		values.add(Double.toString(this.avoidRadius));
		values.add(Double.toString(this.minZoom));
		values.add(this.trimmedFolder());
	}

	/**
	 * @param values strings list to add names
	 */
	public static void addFieldNames(ArrayList<String> values) {
		// The order here must match appendValues entry for entry.
		values.add("drawableUri");
		values.add("drawableColor");
		values.add("dateCreated");
		values.add("dateModified");
		values.add("notes");
		values.add("avoid");
		values.add("avoid_radius");
		values.add("min_zoom");
		values.add("folder");
	}

	public static MapMarker fromCursor(Cursor cursor) {
		final String[] names = cursor.getColumnNames();

		long id = -1;
		MapMarker item = null;

		// Null columns are skipped, and columns other than "_id" and "_data20" are ignored.
		for (int i = 0; i < names.length; ++i) {
			if (!cursor.isNull(i)) {
				switch (names[i]) {
					case "_id":
						id = cursor.getLong(i);
						break;
					case "_data20":
						item = new MapMarker(cursor.getString(i));
						break;
				}
			}
		}

		// A row without a usable "_id" yields null even if its JSON parsed. A row with an id but
		// no JSON also yields null, because item was never set.
		if (id == -1) {
			item = null;
		} else if (item != null) {
			// The marker is rebuilt because readJson forced id to -1; the constructor also trims
			// the folder again.
			item = new MapMarker(
					id,
					item.drawableName,
					item.color,
					item.dateCreated,
					item.dateModified,
					item.notes,
					item.avoid,
					item.avoidRadius,
					item.minZoom,
					item.folder);
		}

		return item;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = true;

		if (this != other) {
			if (other != null && getClass() == other.getClass()) {
				MapMarker atom = (MapMarker) other;

				// Doubles go through Double.compare, so NaN matches NaN while 0.0 and -0.0 differ.
				// This agrees with hashCode's use of doubleToLongBits.
				if (this.id != atom.id
						|| this.color != atom.color
						|| this.dateCreated != atom.dateCreated
						|| this.dateModified != atom.dateModified
						|| this.avoid != atom.avoid
						|| Double.compare(this.avoidRadius, atom.avoidRadius) != 0
						|| Double.compare(this.minZoom, atom.minZoom) != 0) {

					result = false;
				} else if (!Objects.equals(this.drawableName, atom.drawableName)) {
					result = false;
				} else if (!Objects.equals(this.notes, atom.notes)) {
					result = false;
				} else if (!Objects.equals(this.folder, atom.folder)) {
					result = false;
				}
			} else {
				result = false;
			}
		}

		return result;
	}

	public void readJson(JSONObject atom) {
		this.id = -1;
		// optString returns "" for a missing key, so a parsed marker has an empty drawable and
		// empty notes rather than null.
		this.drawableName = atom.optString("drawable");

		String value = atom.optString("color");

		try {
			// The colour may arrive as a JSON number or as numeric text, because optString renders
			// both as digits. Anything else, including a missing key, gives 0.
			this.color = Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			this.color = 0;
		}

		value = atom.optString("dateCreated");

		try {
			this.dateCreated = Long.parseLong(value);
		} catch (NumberFormatException exception) {
			// A missing or bad creation time falls back to now. A bad modification time then
			// copies the creation time.
			this.dateCreated = System.currentTimeMillis();
		}

		value = atom.optString("dateModified");

		try {
			this.dateModified = Long.parseLong(value);
		} catch (NumberFormatException exception) {
			this.dateModified = this.dateCreated;
		}

		this.notes = atom.optString("notes");
		this.avoid = atom.optBoolean("avoid", false);
		// A missing radius or zoom defaults to -1.
		this.avoidRadius = atom.optDouble("avoid_radius", -1.0D);
		this.minZoom = atom.optDouble("min_zoom", -1.0D);

		this.folder = atom.optString("folder");
		this.folder = this.trimmedFolder();
	}

	@Override
	public int hashCode() {
		long p0;
		int result = (int) (this.id ^ (this.id >>> 32));

		result = 31 * result + Objects.hashCode(this.drawableName);
		result = 31 * result + this.color;
		result = 31 * result + (int) (this.dateCreated ^ (this.dateCreated >>> 32));
		result = 31 * result + (int) (this.dateModified ^ (this.dateModified >>> 32));
		result = 31 * result + Objects.hashCode(this.notes);
		result = 31 * result + (this.avoid ? 1231 : 1237);

		p0 = Double.doubleToLongBits(this.avoidRadius);

		result = 31 * result + (int) (p0 ^ (p0 >>> 32));

		p0 = Double.doubleToLongBits(this.minZoom);

		// The last step folds minZoom's bits and the folder hash into the running 31-multiplier
		// result, so every field that equals compares feeds into the hash.
		return 31 * (31 * result + (int) (p0 ^ (p0 >>> 32))) + Objects.hashCode(this.folder);
	}

	/**
	 * @return a JSON representation
	 */
	public JSONObject toJson() {
		final JSONObject destination = new JSONObject();

		// A null drawable is left out, so a later readJson of this object gets "".
		if (this.drawableName != null) {
			try {
				destination.put("drawable", this.drawableName);
			} catch (JSONException exception) {
				// Does nothing
			}
		}

		try {
			destination.put("color", this.color);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("dateCreated", this.dateCreated);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("dateModified", this.dateModified);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			// With org.json, putting a null value removes the key, so null notes are simply absent
			// from the output.
			destination.put("notes", this.notes);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("avoid", this.avoid);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("avoid_radius", this.avoidRadius);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("min_zoom", this.minZoom);
		} catch (JSONException exception) {
			// Does nothing
		}

		try {
			destination.put("folder", this.trimmedFolder());
		} catch (JSONException exception) {
			// Does nothing
		}

		return destination;
	}
}
