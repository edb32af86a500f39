package app.route;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer to AccountJobIntentService's alerts request: its status code and message,
 * the alert texts for everyone, for expiring accounts and for this user, and the newest version
 * with its update message. Parcelable, so it travels in the service's broadcast.
 */
public final class AlertsResult implements Parcelable {
    public static final Creator<AlertsResult> CREATOR = new Creator<AlertsResult>() {
        @Override
        public AlertsResult createFromParcel(Parcel in) {
            return new AlertsResult(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AlertsResult[] newArray(int size) {
            return new AlertsResult[size];
        }
    };
    public final int code;
    public final String message;
    public final String everyone;
    public final String expiring;
    public final String user;
    public final String version;
    public final String updateMessage;

    public AlertsResult(int code, String message, String everyone, String expiring, String user, String version, String updateMessage) {
        this.code = code;
        this.message = message;
        this.everyone = everyone;
        this.expiring = expiring;
        this.user = user;
        this.version = version;
        this.updateMessage = updateMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(everyone);
        dest.writeString(expiring);
        dest.writeString(user);
        dest.writeString(version);
        dest.writeString(updateMessage);
    }
}
