/*
 * Hands out OwnSocket instances through the javax.net SocketFactory API. prepare must run before
 * getDefault, which returns null until then. prepare is synchronized, so Support.prepare runs and
 * the shared instance is created only once. Each createSocket overload maps to the matching
 * OwnSocket constructor, so sockets get type NORMAL.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class OwnSocketFactory extends SocketFactory {

  public static OwnSocketFactory instance = null;

  public static synchronized void prepare() {

    if (instance != null) return;
    Support.prepare();
    instance = new OwnSocketFactory();
  }

  /**
   * Hides SocketFactory.getDefault; returns null before prepare.
   */
  public static SocketFactory getDefault() {

    return instance;
  }

  public Socket createSocket() throws IOException {

    // Returns an unconnected socket whose impl field stays null.
    return new OwnSocket();
  }

  public Socket createSocket(String host, int port) throws IOException {

    return new OwnSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localAddr, int localPort)
      throws IOException {

    return new OwnSocket(host, port, localAddr, localPort);
  }

  public Socket createSocket(InetAddress add, int port) throws IOException {

    return new OwnSocket(add, port);
  }

  public Socket createSocket(InetAddress add, int port, InetAddress localAddr, int localPort)
      throws IOException {

    return new OwnSocket(add, port, localAddr, localPort);
  }

}
