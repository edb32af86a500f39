package Q3;

import app.websocket.error.WebSocketException;

/**
 * The status code is set to 1002 (protocol violation)
 */
public final class d_2 extends WebSocketException {

  /**
   * Sets the same code and message as ProtocolViolationException's message constructor.
   */
  public d_2(String message) {
    super(1002, message);
  }
}
