/*
 * Holds two nullable objects in final fields and compares pairs by the values of both elements.
 */
package util;

import java.util.Objects;

public final class Pair2 {
    public final Object first;
    public final Object second;

    public Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Pair2)) {
            return false;
        }
        Pair2 pair = (Pair2) obj;
        // Objects.equals lets null elements match null, so (null, x) equals another (null, x).
        if (Objects.equals(pair.first, this.first) && Objects.equals(pair.second, this.second)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Object firstValue = this.first;
        int i = 0;
        int hashCode = firstValue == null ? 0 : firstValue.hashCode();
        Object secondValue = this.second;
        if (secondValue != null) {
            i = secondValue.hashCode();
        }
        // XOR ignores order: (a, b) and (b, a) hash the same even though they are not equal. (x,
        // x) always hashes to 0, and a null element counts as 0.
        return hashCode ^ i;
    }

    @Override
    public final String toString() {
        // The elements are separated by one space, as in Pair{1 2} or Pair{null x}.
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
