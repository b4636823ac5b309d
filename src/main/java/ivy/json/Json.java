package ivy.json;

import ivy.basic.ViException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * JSON encoding and decoding with Jackson 1; failures become ViException with their message.
 */
public class Json {
  protected static ObjectMapper om = new ObjectMapper();

  public static String encode(Object value) throws ViException {
    try {
      return om.writeValueAsString(value);
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
  }

  public static <T> T decode(String text, TypeReference<T> valueTypeRef) throws ViException {
    try {
      return om.readValue(text, valueTypeRef);
    } catch (Exception e) {
      throw new ViException(e.getMessage());
    }
  }
}
