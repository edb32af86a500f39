/*
 * Immutable chat message that can be passed through an Android Parcel. The four content fields
 * come from the caller, from another message or from a parcel. isLocal records the source: true
 * for fresh construction, false for a copy, and whatever flag was parcelled otherwise. Equality
 * and hashing ignore isLocal, so a copy equals its source.
 */
package app.chatbot;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelCreator;

import java.util.Objects;

public final class ChatBotMessage implements Parcelable {
    /**
     * Parcel creation goes through the shared ParcelCreator, which must read fields in the same
     * order that writeToParcel writes them.
     */
    public static final Creator<ChatBotMessage> CREATOR = new ParcelCreator(23);
    public final String id;
    public final boolean isLocal;
    public final String message;
    public final String sender;
    public final long timestamp;

    public ChatBotMessage(String id, String msg, String sender, long timestamp) {
        this.id = id;
        this.message = msg;
        this.sender = sender;
        this.timestamp = timestamp;
        this.isLocal = true;
    }

    /**
     * The copy keeps id, text, sender and time but marks the result non-local, a difference that
     * equals() does not see.
     */
    public ChatBotMessage(ChatBotMessage other) {
        this.id = other.id;
        this.message = other.message;
        this.sender = other.sender;
        this.timestamp = other.timestamp;
        this.isLocal = false;
    }

    public ChatBotMessage(Parcel parcel) {
        this.id = parcel.readString();
        this.message = parcel.readString();
        this.sender = parcel.readString();
        this.timestamp = parcel.readLong();
        // Any value other than 1 reads back as false, which matches the 1/0 flag written by
        // writeToParcel.
        this.isLocal = parcel.readInt() == 1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result=true;

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            ChatBotMessage other = (ChatBotMessage) obj;

            // The timestamp is compared first. The string fields go through Objects.equals, so two
            // null values count as equal.
            if (timestamp != other.timestamp) {
                result = false;
            } else if (!Objects.equals(id, other.id)) {
                result = false;
            } else if (!Objects.equals(message, other.message)) {
                result = false;
            } else if (!Objects.equals(sender, other.sender)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Combines id, message and sender (a null hashes as 0) and the folded 64-bit timestamp
        // using the 31 multiplier. isLocal is left out to stay consistent with equals.
        return (31 * ((31 * ((31 * (id != null ? id.hashCode() : 0)) + (message != null ? message.hashCode() : 0))) + (sender != null ? sender.hashCode() : 0))) + (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public final String toString() {
        return "ChatBotMessage{id='" + this.id + "', msg='" + this.message + "', sender='" + this.sender + "', ts=" + this.timestamp + "}";
    }

    @Override
    public final void writeToParcel(Parcel dest, int FLAGS) {
        // The write order id, message, sender, timestamp, flag must match the read order of the
        // Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.message);
        dest.writeString(this.sender);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.isLocal ? 1 : 0);
    }
}
