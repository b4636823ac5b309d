/*
 * Resolves the server root URL from a raw resource named http that holds domain and context
 * properties, joins them with HttpUtil.urlhelper, and saves the result in shared preferences.
 * CHttpClient(Context) reads it back through fetchStore. initContext has to run first, because it
 * sets the context that store writes through.
 */
package ivy.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HttpURLPool {
	public static final String TAG_ERR = "HTTPURLPOOL";
	public static final HttpURLPool instance = new HttpURLPool();
	public static final String	KEY_DOMAIN= "domain";
	public static final String KEY_URL = "context";
	
	protected String fullURL;
	
	protected Context context;

	public HttpURLPool() {
	}
	
	public String fetchURI() {
		return this.fullURL;
	}
	
	public void buildURL(Properties props) {
		if(props != null) {
			String url_root = props.getProperty(KEY_DOMAIN,"");
			String url_context = props.getProperty(KEY_URL,"");
			this.fullURL = HttpUtil.urlhelper(url_context, url_root);
			store();
		}
	}
	
	protected void store() {
		SharedPreferences spf = this.context.getSharedPreferences(HttpConstants.HTTP_ROOT_URL_STORE, Context.MODE_APPEND);
		spf.edit()
			.putString(HttpConstants.HTTP_ROOT_URL_STORE, this.fullURL)
			.commit();
	}
	
	public static String fetchStore(Context context) {
		if(context != null) {
			SharedPreferences spf = context.getSharedPreferences(HttpConstants.HTTP_ROOT_URL_STORE, Context.MODE_APPEND);
			// Returns "" when nothing has been saved or context is null.
			return spf.getString(HttpConstants.HTTP_ROOT_URL_STORE, "");
		}
		return "";
	}
	
	public String initContext(Context context) {
		this.context = context;
		if(context != null) {
			// A missing resource is reported as NotFoundException, which is logged; fullURL then
			// keeps its earlier value, null if it was never built.
			int id = context.getResources().getIdentifier("http", "raw",
					context.getPackageName());
			Properties p = new Properties();
			InputStream res = null;
			try {
				res = context.getResources().openRawResource(id);
				p.load(res);
				buildURL(p);
			} catch (IOException | Resources.NotFoundException e) {
				Log.e(TAG_ERR, e.getMessage());
			} finally {
				if (res != null) {
					try {
						res.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return this.fullURL;
	}
}
