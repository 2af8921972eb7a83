package FI.zentebex.server;

import java.io.IOException;

/**
 * Base class for custom log field providers.
 */
class LogFieldAdapter {
/**
 * Returns the value of a log field for the request; null by default.
 */
  public String getField (W3Request request) throws IOException {
    return null;
  }

/**
 * Returns the value of a log field for the request and the given argument; null by default.
 */
  public String getField (W3Request request, String message) throws IOException {
    return null;
  }

} // class
