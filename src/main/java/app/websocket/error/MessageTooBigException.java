package app.websocket.error;

/**
 * Exception used to indicate that a message was too big (status code 1009)
 */
public final class MessageTooBigException extends WebSocketException {

  public final int maxLength;

  public MessageTooBigException(String message, int maxLength) {
    super(1009, message);
    this.maxLength = maxLength;
  }

  public MessageTooBigException(String message) {
    // With no known limit, maxLength is Integer.MAX_VALUE.
    this(message, Integer.MAX_VALUE);
  }

  public MessageTooBigException(int maxLength) {
    // This form has a limit but no message.
    super(1009);
    this.maxLength = maxLength;
  }
}
