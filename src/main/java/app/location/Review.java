/*
 * Immutable review record with value equality over all five fields and a hashCode that matches it.
 */
package app.location;

import java.util.Objects;

public final class Review {

    public final String comment;
    public final long timestamp;
    public final int rating;
    public final String fromUser;
    public final boolean isOwner;

    public Review(String comment, long timestamp, int rating, String fromUser, boolean isOwner) {
        super();
        this.comment = comment;
        this.timestamp = timestamp;
        this.rating = rating;
        this.fromUser = fromUser;
        this.isOwner = isOwner;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        Review other = (Review) obj;
        // The classes must match exactly. comment may be null on either side, but fromUser is
        // dereferenced on this object, so it must be non-null here.
        return this.timestamp == other.timestamp &&
                this.rating == other.rating &&
                this.isOwner == other.isOwner &&
                Objects.equals(this.comment, other.comment) &&
                this.fromUser.equals(other.fromUser);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal reviews hash alike.
        return Objects.hash(this.comment, this.timestamp, this.rating, this.fromUser, this.isOwner);
    }

    @Override
    public String toString() {
        // In the text, fromUser is labelled as from.
        return "Review{" +
                "comment='" + comment + '\'' +
                ", timestamp=" + timestamp +
                ", rating=" + rating +
                ", from='" + fromUser + '\'' +
                ", isOwner=" + isOwner +
                '}';
    }

}
