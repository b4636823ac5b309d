/*
 * Adds postRequst, which posts an object as JSON through postJson and returns the body text; a
 * null object is replaced by an empty string first.
 */
package ivy.http;

import android.content.Context;

public class JsonHttp extends CJsonHttp{

  public JsonHttp(Context context, boolean store) {
    super(context, store);
  }

  public JsonHttp(Context context) {
    super(context);
  }

  public JsonHttp(String rooturl) {
    super(rooturl);
  }

  public String postRequst(String url, Object param) throws Exception{
    if (this.postJson(url, param == null ? "":param)) {
    	return this.fetchResAsString();
    } else {
    	return "";
    }
  }

}
