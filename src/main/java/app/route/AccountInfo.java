package app.route;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account the server holds for a device serial. status is 1 for an active subscription, 0 for
 * none and -1 when the server could not tell (errorCode and errorMsg say why).
 */
public final class AccountInfo implements Parcelable {
    public final int status;
    public final String serial;
    public final String email;
    public final String orderId;
    public final String phone;
    public final String expiration;
    public final int errorCode;
    public final String errorMsg;
    /**
     * True for a copy replayed from the app's cache rather than fresh from the server.
     */
    public final boolean isCached;

    public AccountInfo(final int status, final String serial, final String email, final String orderId, final String phone, final String expiration, final int errorCode, final String errorMsg, final boolean isCached) {
        this.status = status;
        this.serial = serial;
        this.email = email;
        this.orderId = orderId;
        this.phone = phone;
        this.expiration = expiration;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.isCached = isCached;
    }

    public AccountInfo(final Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(), in.readInt() != 0);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(status);
        dest.writeString(serial);
        dest.writeString(email);
        dest.writeString(orderId);
        dest.writeString(phone);
        dest.writeString(expiration);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeInt(isCached ? 1 : 0);
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(final Parcel source) {
            return new AccountInfo(source);
        }

        @Override
        public AccountInfo[] newArray(final int size) {
            return new AccountInfo[size];
        }
    };
}
