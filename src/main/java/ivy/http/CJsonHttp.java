package ivy.http;

import android.content.Context;
import android.util.Log;

import com.ly.http.JInfo;

import ivy.basic.ViException;
import ivy.http.exception.SessionOutException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Server replies are parsed as a JInfo envelope whose data node is mapped to the requested type.
 */
public class CJsonHttp extends CHttpClient {
  public static final String TAG_JSON_HTTP_RESPONSE = "JSON_HTTP_RESPONSE";
  public static final String MSG_ERR_PARSE          = "远程服务端返回的格式无法识别.";

  protected CJsonHttp() {
    super();
  }

  public CJsonHttp(String rooturl) {
    super(rooturl);
  }

  public CJsonHttp(Context context) {
    super(context);
  }

  public CJsonHttp(Context context, boolean store) {
    super(context, store);
  }

  protected static ObjectMapper om = new ObjectMapper();

  /**
   * send a json object
   * 
   * @param uri
   * @param params
   * @return the response text
   * @throws Exception
   */
  public String sendJson(String uri, Object params)
      throws Exception {
    // The serialized body goes out as the "data" form field through post(), not as a JSON request
    // body like postJson().
    String body = om.writeValueAsString(params);
    return this.post(uri, body);
  }
  
  /**
   * decode the json format data
   * If data is null function will return null
   * If the object type is not match, exception will be throw
   * */
  public <T> T decode(String text, Class<T> valueType) throws ViException {
    // Unreadable envelope or data gives MSG_ERR_PARSE. A not-fine envelope throws
    // SessionOutException or ViException.
    JInfo<JsonNode> info;
    try {
      info = om.readValue(text, new TypeReference<JInfo<JsonNode>>() {
      });
    } catch (Exception e) {
      Log.e(TAG_JSON_HTTP_RESPONSE, e.getMessage());
      throw new ViException(MSG_ERR_PARSE);
    }

    if (info.fine()) {
      JsonNode node = info.fetchData();
      if (node != null) {
        try {
          return om.readValue(node.toString(), valueType);
        } catch (Exception e) {
          Log.e(TAG_JSON_HTTP_RESPONSE, e.getMessage());
          throw new ViException(MSG_ERR_PARSE);
        }
      } else {
        return null;
      }
    } else {
      // code 2: session timed out
      if (info.getInfocode() == 2) {
        Log.e(TAG_JSON_HTTP_RESPONSE, info.getInfomessage());
        throw new SessionOutException(info.getInfomessage());
      } else {
        Log.e(TAG_JSON_HTTP_RESPONSE, info.getInfomessage());
        throw new ViException(info.getInfomessage());
      }

    }
  }

  /**
   * 
   * decode the json format data
   * If data is null function will return null
   * If the object type is not match, exception will be throw
   * */
  public <T> T decode(String text, TypeReference<T> valueTypeRef)
      throws ViException {
    // Unlike the Class version, a not-fine envelope yields null, so a session timeout is not
    // reported. Any failure becomes ViException with its message.
    try {
      JInfo<JsonNode> info = om.readValue(text,
          new TypeReference<JInfo<JsonNode>>() {
          });
      if (!info.fine()) {
        return null;
      }
      JsonNode node = info.fetchData();
      if (node == null) {
        return null;
      } else {
        return om.readValue(node.toString(), valueTypeRef);
      }
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
  }

  public <T> T decode(TypeReference<T> valueTypeRef) throws ViException {
    return decode(this.result, valueTypeRef);
  }
  
  /**
   * decode the last http request
   * @param valueType The Class of the type
   * */
  public <T> T decode(Class<T> valueType) throws ViException {
    // result is set only by fetchResAsString() or setResult().
    return decode(this.result, valueType);
  }
}
