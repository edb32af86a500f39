/*
 * A value type whose instances all equal one another, with hash code and string fixed by the
 * class, so any instance serves as the same marker.
 */
package app.util;

public final class SingletonMarker {
    @Override
    public final boolean equals(final Object o) {
        return this == o || o != null && SingletonMarker.class == o.getClass();
    }
    @Override
    public final int hashCode() {
        return SingletonMarker.class.hashCode();
    }
    @Override
    public final String toString() {
        return SingletonMarker.class.getSimpleName();
    }
    public SingletonMarker() {
        super();
    }
}
