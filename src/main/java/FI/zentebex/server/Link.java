package FI.zentebex.server;

import java.net.URL;

/**
 * A link kept in the link store under its number.
 */
public class Link {
  public String url;
  public long number = 0;
  public long time = System.currentTimeMillis();

  public Link () {
  }

  public Link (URL url) {
    this.url = url.toString();
  }

  public String getUrl () {
    return url;
  }

  public long getNumber () {
    return number;
  }
}
