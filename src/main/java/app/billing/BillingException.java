package app.billing;

/**
 * A billing request that failed, with the billing client's response code; -1 means the service is
 * not connected and 6 that a product's JSON could not be read. The message may be null.
 */
public final class BillingException extends Exception {
    public final int responseCode;

    public BillingException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }
}
