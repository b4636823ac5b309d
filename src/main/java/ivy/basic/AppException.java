package ivy.basic;

/**
 * An application error whose message is meant for the user; CHttpClient passes it on unchanged.
 */
public class AppException extends ViException {
  private static final long serialVersionUID = 1L;

  public AppException(String message) {
    super(message);
  }
}
