/*
 * Value type holding one int reason; equality, hashing and text all derive from that single field.
 */
package constraints;

public final class ConstraintsNotMet extends ConstraintsState {
    public final int reason;

    public ConstraintsNotMet(int reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConstraintsNotMet)) {
            return false;
        }
        if (this.reason == ((ConstraintsNotMet) obj).reason) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The reason itself is the hash, so equal objects hash equally: reason 7 gives hash 7, and
        // toString gives "ConstraintsNotMet(reason=7)".
        return this.reason;
    }

    @Override
    public final String toString() {
        return "ConstraintsNotMet(reason=" + this.reason + ")";
    }
}
