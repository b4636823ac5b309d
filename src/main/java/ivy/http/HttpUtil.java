/*
 * Static helpers for cookies and URLs: the session cookie list is saved as a JSON array in the
 * HTTP_COOKIE_STORE shared preferences and read back for each request, and Set-Cookie values are
 * collected from responses. CHttpClient.runHttpRequest calls fetchCookieFromContext, addCookies
 * and fetchCookiesFromResponse in that order, and putCookie writes through store.
 */
package ivy.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ivy.basic.ViException;
import ivy.core.tool.Str;
import ivy.json.Json;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.codehaus.jackson.type.TypeReference;

public class HttpUtil {

  public static final String CookieName       = "Cookie";
  public static final String JSESSIONID       = "JSESSIONID";
  public static final String COOKIEPATH = "Path";
  
  public static void clearAll(Context context) {
    clearSession(context);
  }

  public static void clearSession(Context context) {
    try {
      SharedPreferences spf = context.getSharedPreferences(
          HttpConstants.HTTP_COOKIE_STORE, Context.MODE_PRIVATE);
      HttpUtil.fetchCookieFromContext(context);
      SharedPreferences.Editor edit = spf.edit();
      // Removing the key makes fetchCookieFromContext return an empty list, so a client with store
      // false saves the next Set-Cookie it receives.
      edit.remove(HttpConstants.HTTP_COOKIE_KEY);
      edit.commit();
    } catch (ViException e) {
      e.printStackTrace();
    }
  }

  public static String urlhelper(String url_context, String url_root) {
    String r = url_context;
    if (url_context != null && url_context.contains("://")) {
      r = url_context;
    } else if(url_root != null) {
      if(url_context != null) {
        while(url_context.startsWith("/")) {
          url_context = url_context.substring(1);
        }
        
        String sp = "";
        if(!url_root.endsWith("/")) {
          sp = "/";
        }
        r = url_root + sp + url_context;
      } else {
        r = url_root;
      }
    }
    return r;
  }

  /**
   * A null context does nothing; an encoding failure is logged and rethrown with a fixed message,
   * and nothing is written.
   */
  public static void store(List<String> list, Context context) throws ViException {
    if (context != null) {
       String value = null;
      try {
        value = Json.encode(list);
      } catch (ViException e) {
        Log.e(HttpConstants.ErrorTag, e.getMessage());
        throw new ViException("格式错误");
      }
      SharedPreferences spf = context.getSharedPreferences(
          HttpConstants.HTTP_COOKIE_STORE,  Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = spf.edit();
      editor.putString(HttpConstants.HTTP_COOKIE_KEY, value);
      editor.commit();
    }
  }

  public static List<String> fetchCookieFromContext(Context context)
      throws ViException {
    if (context != null) {
      SharedPreferences spf = context.getSharedPreferences(
          HttpConstants.HTTP_COOKIE_STORE, Context.MODE_PRIVATE);
      String value = spf.getString(HttpConstants.HTTP_COOKIE_KEY, "");
      try {
        // An empty list comes back when context is null, nothing is stored, or the JSON fails to
        // decode.
        if (Str.isNotEmpty(value)) {
          return Json.decode(value, new TypeReference<List<String>>() {
          });
        }
      } catch (ViException e) {
        Log.e(HttpConstants.ErrorTag, e.getMessage());
      }

    }
    return new ArrayList<String>();
  }

  public static String fetchCookie(HttpResponse response) {
    String cookie = "";
    Header[] headers = response.getAllHeaders();
    for (Header header : headers) {
      // When several Set-Cookie headers appear, the last one wins; "" when there are none.
      if (header.getName().equalsIgnoreCase("Set-Cookie")) {
        cookie = header.getValue();
      }
    }
    return cookie;
  }

  public static List<String> fetchCookiesFromResponse(HttpResponse response) {
    List<String> cookies = new ArrayList<String>();
    Header[] headers = response.getAllHeaders();
    for (Header header : headers) {
      if (header.getName().equalsIgnoreCase("Set-Cookie")) {
        // Keeps every Set-Cookie value in header order.
        cookies.add(header.getValue());
      }
    }
    return cookies;
  }

  public static void addCookies(List<String> cookies, HttpUriRequest req) {
    if (cookies != null) {
      for (String cookie : cookies) {
        // Each stored entry becomes its own Cookie header.
        req.addHeader(HttpUtil.CookieName, cookie);
      }
    }
  }

  public static void addCookie(String cookie, HttpUriRequest request) {
    // A cookie without ';' adds nothing; "a=1; JSESSIONID=x" adds " JSESSIONID=x" with its leading
    // space.
    if (cookie != null && cookie.contains(";")) {
      String[] array = cookie.split(";");
      for (String value : array) {
        if (value.indexOf(JSESSIONID) >= 0) {
          request.addHeader(CookieName, value);
        }
      }
    }
  }

}
