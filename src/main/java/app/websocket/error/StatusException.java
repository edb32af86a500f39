/*
 * Checked exception that carries only a numeric status code and no message.
 */
package app.websocket.error;

public final class StatusException extends Exception {
    public final int statusCode;

    public StatusException(int statusCode) {
        this.statusCode = statusCode;
    }
}
