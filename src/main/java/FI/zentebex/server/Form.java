package FI.zentebex.server;

import java.net.URL;
import java.util.Vector;

/**
 * A form kept in the link store: its action as the link, its method, its encoding and its fields.
 * An element of fields is a Field with a value to post, or the name of a field the user fills.
 */
public class Form extends Link {
  public static final byte URL_ENCODED = 0;
  public static final byte FORM_DATA = 1;
  public Vector fields = new Vector();
  public String method;
  public byte encTypeCode = URL_ENCODED;

  public Form () {
  }

  public Form (URL url, String method, String encType) {
    super(url);
    this.method = method.toUpperCase();
    if (encType != null && encType.trim().equalsIgnoreCase("multipart/form-data")) encTypeCode = FORM_DATA;
  }

  public Vector getFields () {
    return fields;
  }

  public void addField (Field field) {
    fields.addElement(field);
  }

  public String getMethod () {
    return method;
  }

  public byte getEncTypeCode () {
    return encTypeCode;
  }

  public String getEncType () {
    return encTypeCode == FORM_DATA ? "multipart/form-data" : "application/x-www-form-urlencoded";
  }
}
