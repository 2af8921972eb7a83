/*
 * A pool thread for one request, named by a counter bumped on each construction and holding its
 * socket.
 */
package FI.zentebex;

import java.net.Socket;

public abstract class Request
  extends PoolThread {

  static volatile long number = 0;

  public Socket socket = null;

  public Request(
    ThreadGroup group) {

    super(group, String.valueOf(number++));
  } // Request

} // Request
