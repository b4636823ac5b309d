package ivy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ivy.basic.ViException;
import ivy.http.exception.SessionOutException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of ../shared/jobs.md against a JDK HttpServer on loopback, with the app's Context. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
  private static final String SESSION_A = "JSESSIONID=abc; Path=/";

  public static class Item {
    public String name;
    public int    count;
  }

  private Context context;
  private HttpServer server;
  private String root;
  private volatile HttpHandler handler;
  private volatile String method, path, type, body;
  private volatile List<String> cookies;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      method = exchange.getRequestMethod();
      path = exchange.getRequestURI().getPath();
      type = exchange.getRequestHeaders().getFirst("Content-Type");
      cookies = exchange.getRequestHeaders().get("Cookie");
      body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      handler.handle(exchange);
      exchange.close();
    });
    server.start();
    root = "http://127.0.0.1:" + server.getAddress().getPort();
    pointAtServer();
  }

  @After
  public void tearDown() {
    server.stop(0);
    CHttpClient.clearContext();
  }

  private void pointAtServer() {
    HttpURLPool.instance.initContext(context);
    Properties props = new Properties();
    props.setProperty(HttpURLPool.KEY_DOMAIN, root);
    props.setProperty(HttpURLPool.KEY_URL, "/app");
    HttpURLPool.instance.buildURL(props);
  }

  private static void send(HttpExchange exchange, int status, String text) throws java.io.IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private void reply(int status, String text, String... setCookies) {
    handler = exchange -> {
      for (String cookie : setCookies) {
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
      }
      send(exchange, status, text);
    };
  }

  private static String envelope(int code, String message, String data) {
    return "{\"infocode\":" + code + ",\"infomessage\":\"" + message + "\",\"data\":" + data + "}";
  }

  // 1. Root URL from the app's settings

  @Test
  public void rootUrlFromRawResourceLeadsContextClients() throws Exception {
    assertEquals("http://localhost:8080/backend", HttpURLPool.instance.initContext(context));
    assertEquals("http://localhost:8080/backend", HttpURLPool.fetchStore(context));
    pointAtServer();
    assertEquals(root + "/app", HttpURLPool.instance.fetchURI());
    reply(200, "ok");
    assertEquals("ok", new JsonHttp(context).post("/echo", "x"));
    assertEquals("/app/echo", path);
  }

  @Test
  public void urlJoiningKeepsFullUrlsAndPutsOneSlash() {
    CHttpClient client = new CHttpClient("http://h/app");
    assertEquals("https://x/y", client.builduri("https://x/y"));
    assertEquals("http://h/app/a", client.builduri("//a"));
    assertEquals("http://h/app", client.builduri(null));
    assertEquals("http://h/app/a", new CHttpClient("http://h/app/").builduri("a"));
    assertEquals("https://x/y", HttpUtil.urlhelper("https://x/y", "http://h"));
    assertEquals("http://h/app/a", HttpUtil.urlhelper("/a", "http://h/app/"));
    assertEquals("http://h/app/a", HttpUtil.urlhelper("a", "http://h/app"));
    assertEquals("a", HttpUtil.urlhelper("a", null));
  }

  // 2. Form request

  @Test
  public void postSendsFormFieldDataAndGetSendsNone() throws Exception {
    reply(200, "done");
    CHttpClient client = new CHttpClient(context);
    assertEquals("done", client.post("echo", "{\"a\":1}"));
    assertEquals("POST", method);
    assertEquals("data=%7B%22a%22%3A1%7D", body);
    assertEquals("done", client.getResult());
    assertTrue(client.send("echo", "x", HttpConstants.GET));
    assertEquals("GET", method);
    assertEquals("", body);
    assertEquals("done", client.fetchResAsString());
  }

  @Test
  public void status403IsAcceptedOtherStatusesAndNoServerThrow502AndFreeTheClient() throws Exception {
    CHttpClient client = new CHttpClient(context);
    reply(500, "boom");
    ViException e = assertThrows(ViException.class, () -> client.post("echo", "x"));
    assertEquals(CHttpClient.ERR_HTTP_502, e.getMessage());
    reply(403, "denied");
    assertEquals("denied", client.post("echo", "x"));
    int closed;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = socket.getLocalPort();
    }
    CHttpClient nowhere = new CHttpClient("http://127.0.0.1:" + closed);
    e = assertThrows(ViException.class, () -> nowhere.send("echo", "x", HttpConstants.POST));
    assertEquals(CHttpClient.ERR_HTTP_502, e.getMessage());
  }

  // 3. JSON request, 4. JSON in a form field

  @Test
  public void postRequstSendsJsonBodyAndNullAsEmptyString() throws Exception {
    reply(200, "fine");
    JsonHttp http = new JsonHttp(context);
    assertEquals("fine", http.postRequst("echo", Collections.singletonMap("a", 1)));
    assertEquals("POST", method);
    assertEquals("application/json", type);
    assertEquals("{\"a\":1}", body);
    http.postRequst("echo", null);
    assertEquals("\"\"", body);
  }

  @Test
  public void sendJsonPutsJacksonTextInFormFieldData() throws Exception {
    reply(200, "got");
    assertEquals("got", new CJsonHttp(context).sendJson("echo", Collections.singletonMap("a", 1)));
    assertEquals("data=%7B%22a%22%3A1%7D", body);
  }

  // 5. Decode the server's envelope

  @Test
  public void decodeMapsTheDataOfTheLastReply() throws Exception {
    reply(200, envelope(1, "ok", "{\"name\":\"n\",\"count\":2}"));
    JsonHttp http = new JsonHttp(context);
    http.postRequst("echo", "x");
    Item item = http.decode(Item.class);
    assertEquals("n", item.name);
    assertEquals(2, item.count);
    Map<String, Object> map = http.decode(new TypeReference<Map<String, Object>>() {});
    assertEquals(2, map.get("count"));
  }

  @Test
  public void decodeFailures() throws Exception {
    CJsonHttp http = new CJsonHttp(context);
    assertNull(http.decode(envelope(1, "ok", "null"), Item.class));
    assertThrows(SessionOutException.class, () -> http.decode(envelope(2, "timed out", "null"), Item.class));
    ViException e = assertThrows(ViException.class, () -> http.decode(envelope(0, "bad input", "null"), Item.class));
    assertFalse(e instanceof SessionOutException);
    assertEquals("bad input", e.getMessage());
    assertNull(http.decode(envelope(0, "bad input", "{\"count\":1}"), new TypeReference<Item>() {}));
    e = assertThrows(ViException.class, () -> http.decode("<html></html>", Item.class));
    assertEquals(CJsonHttp.MSG_ERR_PARSE, e.getMessage());
  }

  // 6. Session cookie

  @Test
  public void sessionCookieIsKeptAndSentByLaterClientsUntilCleared() throws Exception {
    reply(200, "a", SESSION_A);
    new CHttpClient(context).post("echo", "x");
    assertEquals(List.of("JSESSIONID=abc"), HttpUtil.fetchCookieFromContext(context));
    reply(200, "b");
    new JsonHttp(context).postRequst("echo", "y");
    assertEquals(List.of("JSESSIONID=abc"), cookies);
    HttpUtil.clearSession(context);
    assertTrue(HttpUtil.fetchCookieFromContext(context).isEmpty());
    assertEquals(root + "/app", HttpURLPool.fetchStore(context));
    new CHttpClient(context).post("echo", "z");
    assertNull(cookies);
  }

  @Test
  public void storeFlagDecidesWhetherALaterCookieReplacesTheKeptOne() throws Exception {
    reply(200, "a", SESSION_A);
    new CHttpClient(context).post("echo", "x");
    reply(200, "b", "JSESSIONID=def; Path=/");
    new CHttpClient(context, false).post("echo", "x");
    assertEquals(List.of("JSESSIONID=abc"), HttpUtil.fetchCookieFromContext(context));
    CHttpClient storing = new CHttpClient(context);
    storing.setStore(true);
    storing.post("echo", "x");
    assertEquals(List.of("JSESSIONID=def"), HttpUtil.fetchCookieFromContext(context));
  }

  @Test
  public void cookieHeaderHelpers() {
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    response.addHeader("Set-Cookie", "a=1");
    response.addHeader("set-cookie", SESSION_A);
    assertEquals(SESSION_A, HttpUtil.fetchCookie(response));
    assertEquals(List.of("a=1", SESSION_A), HttpUtil.fetchCookiesFromResponse(response));
    HttpGet request = new HttpGet("http://h/");
    HttpUtil.addCookie("a=1; JSESSIONID=x", request);
    assertEquals(1, request.getHeaders(HttpUtil.CookieName).length);
    assertEquals(" JSESSIONID=x", request.getFirstHeader(HttpUtil.CookieName).getValue());
  }

  // 7. Process-wide defaults

  @Test
  public void defaultsApplyToClientsBuiltLaterUntilClearContext() throws Exception {
    handler = exchange -> {
      try {
        Thread.sleep(600);
      } catch (InterruptedException e) {
        return;
      }
      send(exchange, 200, "late");
    };
    CHttpClient.resetURI(root + "/app");
    CHttpClient.instance().SOCKET_TIME_OUT = 200;
    CHttpClient client = new CHttpClient() {};
    ViException e = assertThrows(ViException.class, () -> client.post("slow", "x"));
    assertEquals(CHttpClient.ERR_HTTP_502, e.getMessage());
    assertEquals("/app/slow", path);
    CHttpClient.clearContext();
    assertEquals("/slow", new CHttpClient() {}.builduri("slow"));
    client.resetClientTimeOut();
    assertEquals("late", client.post("slow", "x"));
  }

  // 8. Abort

  @Test
  public void abortStopsTheLastPostInFlight() throws Exception {
    CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    handler = exchange -> {
      arrived.countDown();
      try {
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        return;
      }
      send(exchange, 200, "late");
    };
    CHttpClient client = new CHttpClient(context);
    FutureTask<String> call = new FutureTask<>(() -> client.post("echo", "x"));
    new Thread(call).start();
    try {
      assertTrue(arrived.await(5, TimeUnit.SECONDS));
      client.abort();
      ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(2, TimeUnit.SECONDS));
      assertEquals(CHttpClient.ERR_HTTP_502, e.getCause().getMessage());
    } finally {
      release.countDown();
    }
  }
}
