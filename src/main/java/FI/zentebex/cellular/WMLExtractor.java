/*
 * Delegates WBXML link extraction to LinkExtractor, supplying a name table that is filled once
 * when the class loads.
 */
package FI.zentebex.cellular;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class WMLExtractor extends LinkExtractor {

  static Hashtable<String, String> names = new Hashtable<>();
  static {

    // This is the only entry, pairing the key "do" with "url", and every call shares this static
    // table.
    names.put("do", "url");

  }

  public static void extract(InputStream wbxml, URL base, Vector<URL> toRetrieve, Hashtable<URL, Boolean> visited)
    throws IOException
  {
    LinkExtractor.extract(wbxml, base, toRetrieve, visited, names);
  }

}
