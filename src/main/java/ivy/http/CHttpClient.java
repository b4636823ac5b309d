/*
 * Sends HTTP GET, form POST and JSON POST requests through one Apache DefaultHttpClient per
 * instance, and keeps a session cookie across requests in Android shared preferences. Each send
 * method first clears per-request state and builds a request against the root URL with builduri
 * and toURI. runHttpRequest then attaches the stored cookies, executes the request, saves any
 * Set-Cookie values through putCookie, and keeps the response entity when fine() accepts the
 * status. Callers read the body afterwards with fetchResAsString, which also fills result. The
 * root URL and timeouts default to the process-wide CHttpInfo singleton, read when the client is
 * constructed.
 */
package ivy.http;

import android.content.Context;
import android.util.Log;

import ivy.basic.AppException;
import ivy.basic.ViException;
import ivy.json.Json;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class CHttpClient {

  /**
   * Message of the ViException thrown for a transport failure or for a status that fine() rejects.
   */
  public static final String                ERR_HTTP_502 = "连接服务器失败";

  /**
   * Copied once at construction, so a later resetURI does not reach existing clients; the String
   * and Context constructors overwrite it.
   */
  protected String                          rootURL      = CHttpInfo.instance.staticRootURL;
  protected DefaultHttpClient               client       = new DefaultHttpClient();
  protected String                          errorMessage;

  protected String                          result;
  protected HttpResponse                    response;
  protected HttpPost                        post;
  protected HttpGet                         get;
  protected URI                             uri;
  protected HttpEntity                      resEntity;
  protected HttpUriRequest                  request;

  protected static String                   cookie;
  protected static List<String>             cookies;
  protected Context                         context;

  /**
   * When true, each response's Set-Cookie values replace the saved cookie; when false, they are
   * saved only while nothing is saved yet.
   */
  protected boolean                         store;

  public boolean isStore() {
    return store;
  }

  public void setStore(boolean store) {
    this.store = store;
  }

  protected CHttpClient() {
    // Applies the CHttpInfo timeouts to this client; every public constructor passes through here.
    resetClientTimeOut();
  }

  public CHttpClient(String rooturl) {
    this();
    this.rootURL = rooturl;

  }

  public CHttpClient(Context context) {
    this();
    this.context = context;
    // Falls back to "" when nothing is stored or context is null; builduri then gives "/" plus the
    // path, e.g. "api/x" becomes "/api/x".
    rootURL = HttpURLPool.fetchStore(context);
  }

  public CHttpClient(Context context, boolean store) {
    this(context);
    this.store = store;
  }

  public static void clearCookie() {
    cookies = null;
  }

  /**
   * store new cookies into local store. If cookies are already kept and
   * store is false, nothing is changed.
   * 
   * @param value the Set-Cookie header values
   * @throws ViException
   */
  protected void putCookie(List<String> value) throws ViException {
    // Only a response carrying Set-Cookie headers changes anything; an empty list returns at once.
    if (value != null && value.size() > 0) {
      List<String> list = null;
      // A fresh empty list forces an overwrite; otherwise the saved list is loaded, and a
      // non-empty one stops here, keeping the first session.
      if (store) {
        list = new ArrayList<String>();
      } else {
        list = HttpUtil.fetchCookieFromContext(context);
      }
      if (list != null && list.size() > 0) {
        return;
      }

      StringBuilder buf = new StringBuilder();
      // A value is cut down to its JSESSIONID=... pair when a ';' follows it, and other values are
      // kept whole, so "JSESSIONID=ab; Path=/" and "x=1" become "JSESSIONID=ab;x=1".
      for (String item : value) {
        if (item.contains(HttpUtil.JSESSIONID)) {
          int index = item.indexOf(HttpUtil.JSESSIONID);
          String tail = item.substring(index);
          index = tail.indexOf(";");
          if (index > 0 && index < tail.length()) {
            item = tail.substring(0, index);
          }
        }
        buf.append(item).append(";");
      }
      if (buf.length() > 0) {
        buf.deleteCharAt(buf.length() - 1);
      }
      // The list holds one joined entry, which runHttpRequest later sends as one Cookie header.
      list.add(buf.toString());

      // store in the file
      if (context != null) {
        try {
          HttpUtil.store(list, context);
        } catch (ViException e) {
          throw new ViException(e.getMessage());
        }
      }
      // end save

      Log.d(HttpConstants.LOG_TAG, "[Cookie]" + buf.toString());
    }
  }

  /**
   * Called first by send and postJson, so fine() and fetchResAsString do not see the previous
   * response.
   */
  protected void clearState() {
    this.errorMessage = null;
    this.result = null;
    this.request = null;
    this.response = null;
    this.resEntity = null;
  }

  /**
   * does nothing, use post function 
   * */
  public String sendRequest(String uri, String params) {
    return "";
  }

  /**
   * The params go out as the form field data; send either returns true or throws, so a failure
   * arrives as ViException.
   */
  public String post(String uri, String params) throws Exception {
    if (send(uri, params, HttpConstants.POST)) {
      return this.fetchResAsString();
    }
    return "";
  }
  
  /**
   * post a json string
   * @param uri the end url
   * @param json the json object
   * @return true the http success
   * */
  public boolean postJson(String uri, Object json)throws ViException{
    // Build and run failures both pass through handleException, which always throws; a finished
    // request whose status is neither 200 nor 403 throws ERR_HTTP_502.
    clearState();
    try {
      request = buildJsonRequest(uri, json);
      runHttpRequest(request);
    } catch (ViException e) {
      handleException(e);
    }
    if (fine()) {
      return true;
    } else {
      throw new ViException(ERR_HTTP_502);
    }
  }
  
  /**
   * begin a http request 
   * @param uri the end url 
   * @param passvalue the param string
   * @param method   POST; GET
   * @return true the http success
   * */
  public Boolean send(String uri, String passvalue, String method)
      throws ViException {
    clearState();
    // Unlike postJson, any Exception from building or executing is routed to handleException.
    try {

      request = buildRequest(uri, passvalue, method);

      runHttpRequest(request);
    } catch (Exception e) {
      handleException(e);
    }

    if (fine()) {
      return true;
    } else {
      throw new ViException(ERR_HTTP_502);
    }
  }

  /**
   * Always throws: an AppException is rethrown unchanged, and anything else is logged and becomes
   * ViException(ERR_HTTP_502).
   */
  protected void handleException(Exception e) throws ViException {
    Log.e(HttpConstants.ErrorTag,
        "请求失败:[" + e.toString() + "]" + e.getMessage());
    if (e instanceof AppException) {
      throw (AppException) e;
    }
    throw new ViException(ERR_HTTP_502);
  }

  public HttpResponse runHttpRequest(HttpUriRequest req) throws ViException {
    // set cookie
    List<String> cookies = HttpUtil.fetchCookieFromContext(context);
    HttpUtil.addCookies(cookies, req);

    try {
      // If execute throws, handleException throws as well, so response is set on the lines below.
      response = client.execute(req);
    } catch (Exception e) {
      handleException(e);
    }
    // Cookies are saved whatever the status, so an error reply can still set the session.
    putCookie(HttpUtil.fetchCookiesFromResponse(response));

    if (fine()) {
      // Kept for fetchResAsString, the only place the body stream is read.
      resEntity = response.getEntity();
    } else {
      // frees the connection, which the next request of this client needs
      EntityUtils.consumeQuietly(response.getEntity());
    }
    return response;
  }

  public String fetchResAsString() throws ViException {
    // Returns "" when fine() rejects the status; otherwise it reads the whole entity and keeps the
    // text in result for getResult and decode.
    if (fine()) {
      try {
        result = EntityUtils.toString(resEntity);
        return result;
      } catch (Exception e) {
        throw new ViException(e.getMessage());
      }
    } else {
    	return "";
    }
  }
  
  /**
   * build a {@code HttpUriRequest} object posting the object encoded by
   * <code>{@link Json}.encode(Object)</code>.
   * @param uri the end url.
   * @param json the object to send.
   * @return the post request
   * */
  public HttpUriRequest buildJsonRequest(String uri, Object json) throws ViException{
    try {
      // A relative uri is resolved against rootURL; a syntax error comes back from toURI as
      // ViException and is rethrown as is.
      this.uri = this.toURI(uri);
      post = new HttpPost(this.uri);
      post.setHeader("Content-Type", "application/json");
      // The body is the Json.encode text in UTF-8; a ViException from encoding is rethrown, and
      // other exceptions are wrapped with their message.
      HttpEntity httpEntity = new StringEntity(Json.encode(json), "UTF8");
      post.setEntity(httpEntity);
      return post;
    } catch (ViException e) {
      throw e;
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
  }
  
  public HttpUriRequest buildRequest(String uri, String passvalue, String method)
      throws ViException {
    try {
      this.uri = this.toURI(uri);
      // Any method other than GET, in any letter case, is sent as POST; for GET, passvalue is
      // ignored.
      if (HttpConstants.GET.equalsIgnoreCase(method)) {
        get = new HttpGet(this.uri);
        return get;
      } else {
        post = new HttpPost(this.uri);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The whole passvalue goes in one field named data, form-encoded in UTF-8, so {"a":1} is
        // sent as data=%7B%22a%22%3A1%7D.
        params.add(new BasicNameValuePair("data", passvalue));
        HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        post.setEntity(entity);
        return post;
      }
    } catch (ViException e) {
      throw e;
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
  }

  public void abort() {
    // Only the last POST built by this client is aborted; GET requests are not touched.
    if (post != null) {
      if (post.isAborted() == false) {
        post.abort();
      }
    }
  }

  public URI toURI(String uri) throws ViException {
    try {
      // Also records the URI in the uri field, which the build methods then pass to the request.
      this.uri = new URI(builduri(uri));
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
    return this.uri;
  }

  public String builduri(String uri) {
    if (uri != null && uri.contains("://")) {
      return uri;
    }
    if (this.rootURL == null) {
      return uri;
    } else {
      if (uri == null) {
        return rootURL;
      }
    }

    while (uri.startsWith("/")) {
      uri = uri.substring(1);
    }
    String sp = "";
    if (!rootURL.endsWith("/")) {
      sp = "/";
    }

    return rootURL + sp + uri;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  @SuppressWarnings("deprecation")
  public boolean fine() {
    if (this.response != null) {
      int stateCode = this.response.getStatusLine().getStatusCode();
      // Both 200 and 403 count as success, so a 403 keeps its entity for fetchResAsString; every
      // other status fails, including other 2xx codes.
      if ((stateCode == HttpStatus.SC_OK) || stateCode == HttpStatus.SC_FORBIDDEN) {
        return true;
      }
    }

    return false;
  }

  public String error() {
    return this.errorMessage;
  }

  /**
   * Process-wide defaults read by new clients: the root URL, a 20 s socket and a 15 s connect
   * timeout in milliseconds, a cookie store and an HTTP context.
   */
  public static class CHttpInfo implements Serializable {
    private static final long serialVersionUID = -3955240526618215133L;

    private CHttpInfo() {
    }

    public String             staticRootURL         = "";
    public int                SOCKET_TIME_OUT       = 20 * 1000;
    public int                CONNECT_TIME_OUT      = 15 * 1000;

    public CookieStore        cookieStore           = new BasicCookieStore();
    public HttpContext        httpContext           = new BasicHttpContext();

    public static CHttpInfo instance = new CHttpInfo();

    public static void clearAll() {
      // Replaces the singleton with fresh defaults; clients already built keep their root URL and
      // timeouts.
      instance = new CHttpInfo();
    }

  }

  public static void resetURI(String uri) {
    // A null uri is ignored; a new value reaches only clients constructed afterwards through the
    // protected constructor.
    if (uri != null) {
      CHttpInfo.instance.staticRootURL = uri;
    }
  }

  public void resetClientTimeOut() {
    // A change to the CHttpInfo timeouts reaches this client only when this runs again.
    HttpParams params = client.getParams();
    params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
        CHttpInfo.instance.CONNECT_TIME_OUT);
    params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
        CHttpInfo.instance.SOCKET_TIME_OUT);
  }

  public static CHttpInfo instance() {
    return CHttpInfo.instance;
  }

  public static void clearContext() {
    // Drops the static cookie list and resets CHttpInfo; the cookie in shared preferences stays
    // until HttpUtil.clearSession removes it.
    clearCookie();
    CHttpInfo.clearAll();
  }

  // getter & setter

  public HttpResponse getResponse() {
    return response;
  }

  public void setResponse(HttpResponse response) {
    this.response = response;
  }

  public String getErrormessgae() {
    return errorMessage;
  }

  public void setErrormessgae(String errormessgae) {
    this.errorMessage = errormessgae;
  }

  public HttpPost getPost() {
    return post;
  }

  public void setPost(HttpPost post) {
    this.post = post;
  }

  public HttpGet getGet() {
    return get;
  }

  public void setGet(HttpGet get) {
    this.get = get;
  }

  public URI getUri() {
    return this.uri;
  }

  public void setUri(URI uri) {
    this.uri = uri;
  }

  public HttpEntity getResEntity() {
    return resEntity;
  }

  public void setResEntity(HttpEntity resEntity) {
    this.resEntity = resEntity;
  }

  public HttpUriRequest getRequest() {
    return request;
  }

  public void setRequest(HttpUriRequest request) {
    this.request = request;
  }

}
