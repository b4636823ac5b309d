package ivy.core.tool;

public class Str {

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
