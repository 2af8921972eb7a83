package FI.zentebex;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

abstract public class OwnURLStreamHandler
  extends URLStreamHandler {

  /**
   * Subclasses implement the real opening; proxy-taking calls also end up here.
   */
  abstract public URLConnection openConnection(URL u);

  // The proxy is ignored; connections are always opened directly.
  public URLConnection openConnection(URL u, Proxy proxy)
    { return openConnection(u); }

}
