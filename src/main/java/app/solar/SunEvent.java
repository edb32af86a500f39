package app.solar;

/**
 * The sun's zenith angle at which a sunrise or sunset is counted.
 */
public enum SunEvent {
    /**
     * The upper limb on the horizon, refraction included: the official sunrise and sunset.
     */
    HORIZON(90.8333);

    public final double zenithDegrees;

    SunEvent(double zenithDegrees) {
        this.zenithDegrees = zenithDegrees;
    }
}
