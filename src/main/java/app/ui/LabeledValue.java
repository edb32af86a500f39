/*
 * Pairs a fixed text label with a numeric value that can change.
 */
package app.ui;

public final class LabeledValue {
    public final String label;
    public double value;

    public LabeledValue(String str, double d) {
        this.label = str;
        this.value = d;
    }
}
