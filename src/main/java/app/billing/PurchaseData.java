package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

/**
 * What the app keeps of a billing client purchase: its JSON and signature for verification, its
 * state and token, and the account and profile ids the purchase flow was given (null when none).
 * Parcelable, so a list of them can be handed to AccountJobIntentService.
 */
public final class PurchaseData implements Parcelable {

    public static final Creator<PurchaseData> CREATOR = new Creator<PurchaseData>() {
        @Override
        public PurchaseData createFromParcel(Parcel in) {
            return new PurchaseData(in);
        }

        @Override
        public PurchaseData[] newArray(int size) {
            return new PurchaseData[size];
        }
    };

    public final String purchaseData;
    public final String signature;
    public final int purchaseState;
    public final String purchaseToken;
    public final boolean acknowledged;
    public final String obfuscatedAccountId;
    public final String obfuscatedProfileId;
    /**
     * Whether the billing client supported product details when the purchase was read.
     */
    public final boolean productDetailsSupported;

    public PurchaseData(Purchase purchase, boolean productDetailsSupported) {
        this.purchaseData = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.purchaseState = purchase.getPurchaseState();
        this.purchaseToken = purchase.getPurchaseToken();
        this.acknowledged = purchase.isAcknowledged();
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        this.obfuscatedAccountId = ids == null ? null : ids.getObfuscatedAccountId();
        this.obfuscatedProfileId = ids == null ? null : ids.getObfuscatedProfileId();
        this.productDetailsSupported = productDetailsSupported;
    }

    public PurchaseData(Parcel in) {
        // Read in writeToParcel's order.
        this.purchaseData = in.readString();
        this.signature = in.readString();
        this.purchaseState = in.readInt();
        this.purchaseToken = in.readString();
        this.acknowledged = in.readInt() != 0;
        this.obfuscatedAccountId = in.readString();
        this.obfuscatedProfileId = in.readString();
        this.productDetailsSupported = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(purchaseData);
        dest.writeString(signature);
        dest.writeInt(purchaseState);
        dest.writeString(purchaseToken);
        dest.writeInt(acknowledged ? 1 : 0);
        dest.writeString(obfuscatedAccountId);
        dest.writeString(obfuscatedProfileId);
        dest.writeInt(productDetailsSupported ? 1 : 0);
    }
}
