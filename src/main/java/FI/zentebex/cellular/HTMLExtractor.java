package FI.zentebex.cellular;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * This class extracts links from HTML documents provided as an input stream.
 * It also extracts relations from images to their source.
 * </p>
 *
 */
public class HTMLExtractor extends LinkExtractor
{
  /**
   * Maps each tag name to the attribute holding its link: "a" to "href" and "img" to "src".
   */
  static Hashtable<String, String> names  = new Hashtable<>();
  static {names.put("a", "href");
          names.put("img", "src");}

  /**
   * Constructor constructs a HTML link extractor.
   */
  public HTMLExtractor() { }

  /**
   * This method extracts links and relations from an HTML entity stream.
   *
   * @param  entity            the HTML entity stream.
   * @param  base              the base URL.
   * @param  links             the resulting vector of extracted links.
   * @param  relations         the table of entity relations.
   *
   * @exception  IOException            an error situation.
   */
  public static void extract(InputStream             entity,
                             URL                     base,
                             Vector<URL>             links,
                             Hashtable<URL, Boolean> relations)
                     throws IOException
  {
    // Tags not in the names table are not examined for links.
    LinkExtractor.extract(entity, base, links, relations, names);
  }
}
