/*
 * Checked WebSocket error that uses close code 1002 when given a message, or carries a
 * caller-chosen code with no message.
 */
package app.websocket.error;

public final class ProtocolViolationException extends WebSocketException {

  public ProtocolViolationException(String message) {
    super(1002, message);
  }

  public ProtocolViolationException(int statusCode) {
    super(statusCode);
  }
}
