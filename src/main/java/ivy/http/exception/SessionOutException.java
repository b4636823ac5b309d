package ivy.http.exception;

import ivy.basic.ViException;

/**
 * The server answered that the session timed out (envelope code 2).
 */
public class SessionOutException extends ViException {
  private static final long serialVersionUID = 1L;

  public SessionOutException(String message) {
    super(message);
  }
}
