package FI.zentebex.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A form field: its name, its value (null posts the variable of the same name) and whether it is
 * hidden. The coded form kept in the link store is a flag, h hidden, v visible or n visible
 * without value, then the name and the value URL-encoded and joined by '='.
 */
public class Field {
  String name;
  String value;
  boolean hidden;

  public Field (String name, String value, boolean hidden) {
    this.name = name;
    this.value = value;
    this.hidden = hidden;
  }

  public Field (String coded) throws UnsupportedEncodingException {
    int i = coded.indexOf('=');
    name = URLDecoder.decode(coded.substring(1, i), "UTF-8");
    hidden = coded.charAt(0) == 'h';
    value = coded.charAt(0) == 'n' ? null : URLDecoder.decode(coded.substring(i + 1), "UTF-8");
  }

  public String toCoded () throws UnsupportedEncodingException {
    return (hidden ? "h" : value == null ? "n" : "v") + URLEncoder.encode(name, "UTF-8") + "=" +
      (value == null ? "" : URLEncoder.encode(value, "UTF-8"));
  }

  public String getName () {
    return name;
  }

  public String getValue () {
    return value;
  }

  public boolean isHidden () {
    return hidden;
  }

  public String toString () {
    return name + "=" + value;
  }
}
