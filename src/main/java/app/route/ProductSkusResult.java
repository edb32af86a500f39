package app.route;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer to AccountJobIntentService's product request: the product ids (null without
 * a product list), the answer's code (200 when the ids are usable) and its message. Parcelable, so
 * it travels in the service's broadcast and the account screen's saved state.
 */
public final class ProductSkusResult implements Parcelable {
    public static final Creator<ProductSkusResult> CREATOR = new Creator<ProductSkusResult>() {
        @Override
        public ProductSkusResult createFromParcel(Parcel in) {
            return new ProductSkusResult(in.createStringArray(), in.readInt(), in.readString());
        }

        @Override
        public ProductSkusResult[] newArray(int size) {
            return new ProductSkusResult[size];
        }
    };
    public final String[] skus;
    public final int responseCode;
    public final String message;

    public ProductSkusResult(String[] skus, int responseCode, String message) {
        this.skus = skus;
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(skus);
        dest.writeInt(responseCode);
        dest.writeString(message);
    }
}
