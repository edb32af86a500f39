package app.billing;

import java.util.Objects;

/**
 * Name-value pair.
 */
public final class NameValuePair {
    public final String name;
    public final String value;

    /**
     * Creates a new name-value pair. Name and value may be null.
     *
     * @param name  the name to set.
     * @param value the value to set.
     */
    public NameValuePair( final String name, final String value ) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }

        // Requires the exact same class; names and values may be null on either side.
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final NameValuePair other = (NameValuePair) o;

        if ( !Objects.equals( name, other.name ) ) {
            return false;
        }

        return Objects.equals( value, other.value );
    }

    @Override
    public int hashCode() {
        // A null field counts as 0. Two nulls give 31 × 31 = 961.
        int result = 31 + ( name == null ? 0 : name.hashCode() );
        result = 31 * result + ( value == null ? 0 : value.hashCode() );
        return result;
    }

    @Override
    public String toString() {
        // Yields text starting "NameValuePair [name=" and the name, followed by ", value=", the
        // value and "]".
        return new StringBuilder( "NameValuePair [name=" ).append( name ).append( ", value=" )
                .append( value ).append( "]" ).toString();
    }
}
