/*
 * Unchecked exception carrying a numeric status code; the no-argument form uses 0.
 */
package app.websocket.error;

public final class StatusRuntimeException extends RuntimeException {
    public final int statusCode;

    public StatusRuntimeException(int statusCode) {
        this.statusCode = statusCode;
    }

    public StatusRuntimeException() {
        this(0);
    }
}
