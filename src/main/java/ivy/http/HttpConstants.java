/*
 * Names the shared-preferences file and key for the root URL and the session cookie, the HTTP
 * method names, and the log tags used across the package.
 */
package ivy.http;

public class HttpConstants {
  public static final String HTTP_ROOT_URL_STORE = "system.http.rooturl";
  public static final String HTTP_COOKIE_STORE   = "system.http.cookie";
  public static final String HTTP_COOKIE_KEY     = "runtime.http.cookie";
  public static final String POST                = "POST";
  public static final String GET                 = "GET";
  public static final String ErrorTag           = "Http Error";
  public static final String LOG_TAG             = "Lib Http";
}
