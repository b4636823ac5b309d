package ivy.http;

import android.content.Context;

import ivy.basic.ViException;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, against stubs/BackEnd.java:
 * java stubs/BackEnd.java & mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  public static class Item {
    public String name;
    public int    count;
  }

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    System.out.println("root URL: " + HttpURLPool.instance.initContext(context));

    JsonHttp http = new JsonHttp(context);
    Item item = new Item();
    item.name = "apple";
    item.count = 3;
    String text = http.postRequst("echo", item);
    Item echoed = http.decode(text, Item.class);
    System.out.println("echo: " + text + " -> name=" + echoed.name + ", count=" + echoed.count);
    System.out.println("kept cookie: " + HttpUtil.fetchCookieFromContext(context));

    JsonHttp second = new JsonHttp(context, true);
    second.postRequst("echo", Collections.singletonMap("again", true));
    Map<?, ?> again = second.decode(Map.class);
    System.out.println("second client: " + again + ", sent "
        + second.getRequest().getFirstHeader(HttpUtil.CookieName) + ", kept "
        + HttpUtil.fetchCookieFromContext(context));

    try {
      new JsonHttp(context).postRequst("missing", item);
    } catch (ViException e) {
      System.out.println("unserved path: ViException " + e.getMessage());
    }

    HttpUtil.clearSession(context);
    System.out.println("after clearSession: " + HttpUtil.fetchCookieFromContext(context));
  }
}
