package ivy.basic;

/**
 * The checked exception of the library; its message says what failed.
 */
public class ViException extends Exception {
  private static final long serialVersionUID = 1L;

  public ViException(String message) {
    super(message);
  }
}
