package FI.zentebex.server;

import java.util.Comparator;

/**
 * Compare servlets according to loadOnStartup class field, secondarily according to servletName.
 * It equals any instance of this class and throws null pointer exception if an argument is null.
 */
class LoadOnStartupComparator implements Comparator<W3Servlet> {
  @Override
  public int compare (W3Servlet servlet1, W3Servlet servlet2) {
    int toReturn = servlet1.loadOnStartup - servlet2.loadOnStartup;
    if (toReturn != 0) return toReturn;
    return servlet1.servletName.compareTo(servlet2.servletName);
  }

  @Override
  public boolean equals (Object object) {
    return object instanceof LoadOnStartupComparator;
  }
}
