/*
 * HashMap from string keys to LogRecord values, with a fixed serial id.
 */
package FI.zentebex.server;

import java.util.HashMap;

class LogMap extends HashMap<String, LogRecord> {
  static final long serialVersionUID = 0;
}
