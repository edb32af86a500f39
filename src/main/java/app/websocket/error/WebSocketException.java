/*
 * Checked exception base that pairs a WebSocket close status code with an optional message or
 * cause. Subclasses choose the code.
 */
package app.websocket.error;

import java.nio.charset.CharacterCodingException;

/**
 * Base for WebSocket exceptions carrying a status code
 */
public class WebSocketException extends Exception {
  public final int statusCode;

  public WebSocketException(int statusCode) {
    super();
    this.statusCode = statusCode;
  }

  public WebSocketException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Text-decoding failures map to 1007, the WebSocket close code for payload data that does not
   * fit the message type.
   */
  public WebSocketException(CharacterCodingException e) {
    super(e);
    this.statusCode = 1007;
  }
}
