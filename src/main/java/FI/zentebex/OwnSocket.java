/*
 * Socket subclass that sends its calls to an OwnSocketImpl when Socket's private impl field holds
 * one, and otherwise acts as an ordinary java.net.Socket. The impl field is reached by reflection,
 * set up once when the class loads. Every connecting constructor ends in setup. setup either binds
 * and connects through the superclass or drives the custom impl through create, bind and connect.
 * The type bit flags turn on secure mode and raw deflate compression of the impl's streams. Most
 * other methods test impl for null and delegate to Socket or to the impl.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.UnknownHostException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class OwnSocket extends Socket {

  /**
   * Flags are combined with bitwise OR; SECURE|COMPRESSED is 3.
   */
  public static final int NORMAL = 0x0000;
  public static final int SECURE = 0x0001;
  public static final int COMPRESSED = 0x0002;

  /**
   * If the field cannot be found or made accessible, class initialization fails with an Error and
   * no OwnSocket can be made.
   */
  static Field implField;

  static {
    try {
      implField = Socket.class.getDeclaredField("impl");
      implField.setAccessible(true);
    } catch (Exception e) {
      throw new Error(e.toString());
    }
  }

  public int type = NORMAL;
  protected InputStream in = null;
  protected OutputStream out = null;
  /**
   * Null means plain-socket mode; set in setup or in the SocketImpl constructor.
   */
  protected OwnSocketImpl impl = null;

  /**
   * Leaves the socket unconnected; impl stays null until setup, so methods go to Socket.
   */
  protected OwnSocket() throws SocketException {

  }

  protected OwnSocket(SocketImpl impl) throws SocketException {

    super(impl);
    // Read back by reflection; stays null if the given impl is not an OwnSocketImpl.
    this.impl = getSocketImpl();
  }

  public OwnSocket(String host, int port) throws UnknownHostException, IOException {

    // The shorter constructors fill in defaults: no local address, local port 0, a stream socket
    // and type NORMAL.
    this(host, port, null, 0, true, NORMAL);
  }

  public OwnSocket(InetAddress add, int port) throws IOException {

    this(add, port, null, 0, true, NORMAL);
  }

  public OwnSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {

    this(host, port, localAddr, localPort, true, NORMAL);
  }

  public OwnSocket(InetAddress add, int port, InetAddress localAddr, int localPort) throws IOException {

    this(add, port, localAddr, localPort, true, NORMAL);
  }

  public OwnSocket(String host, int port, boolean stream) throws IOException {

    this(host, port, null, 0, stream, NORMAL);
  }

  public OwnSocket(InetAddress add, int port, boolean stream) throws IOException {

    this(add, port, null, 0, stream, NORMAL);
  }

  public OwnSocket(String host, int port, int type) throws UnknownHostException, IOException {

    this(host, port, null, 0, true, type);
  }

  public OwnSocket(InetAddress add, int port, int type) throws IOException {

    this(add, port, null, 0, true, type);
  }

  public OwnSocket(String host, int port, InetAddress localAddr, int localPort, int type) throws IOException {

    this(host, port, localAddr, localPort, true, type);
  }

  public OwnSocket(InetAddress add, int port, InetAddress localAddr, int localPort, int type) throws IOException {

    this(add, port, localAddr, localPort, true, type);
  }

  public OwnSocket(String host, int port, boolean stream, int type) throws IOException {

    this(host, port, null, 0, stream, type);
  }

  public OwnSocket(InetAddress add, int port, boolean stream, int type) throws IOException {

    this(add, port, null, 0, stream, type);
  }

  public OwnSocket(String host, int port, InetAddress localAddr, int localPort, boolean stream, int type)
      throws IOException {

    this();
    setup(host, port, localAddr, localPort, stream, type);
  }

  public OwnSocket(InetAddress add, int port, InetAddress localAddr, int localPort, boolean stream, int type)
      throws IOException {

    this();
    // The address is turned into its literal text form, so setup only ever handles a string host.
    setup(add.getHostAddress(), port, localAddr, localPort, stream, type);
  }

  public OwnSocketImpl getSocketImpl() {

    try {
      SocketImpl impl = (SocketImpl) implField.get(this);
      // Any other SocketImpl yields null, which puts this instance into plain-socket mode.
      return (impl instanceof OwnSocketImpl) ? (OwnSocketImpl) impl : null;
    } catch(IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  protected void setup(String host, int port, InetAddress localAddr, int localPort,
      boolean stream, int type) throws IOException {

    SecurityManager security;

    // In plain mode the type flags are ignored. It binds only if a local address or a positive
    // local port was given, then connects with timeout 0, meaning no connect timeout.
    impl = getSocketImpl();
    if (impl == null) {
      if (localAddr != null || localPort > 0)
          super.bind(new InetSocketAddress(localAddr, localPort));
      super.connect(new InetSocketAddress(host, port), 0);
      return;
    }
    this.type = type;
    // Set before create and connect so the impl connects in secure mode.
    if ((type & SECURE) != 0) impl.secure = true;
    // These range checks run only on the custom path; on the plain path InetSocketAddress rejects
    // bad ports.
    if (port < 0 || port > 65535)
        throw new IllegalArgumentException("port out range: " + port);
    if (localPort < 0 || localPort > 65535)
        throw new IllegalArgumentException("port out range: " + localPort);
    if ((security = System.getSecurityManager()) != null) security.checkConnect(host, port);
    try {
      impl.create(stream);
      if (localAddr != null || localPort > 0) impl.bind(localAddr, localPort);
      impl.connect(host, port);
    } catch (IOException e) {
      // An impl that fails during create, bind or connect is closed before the exception is
      // rethrown, so no half-open impl is left.
      impl.close();
      throw e;
    }
  }

  public byte[] getAddress() {

    return (impl == null) ? null : impl.getAddress();
  }

  public byte[] getLocalByteAddress() {

    return (impl == null) ? null : impl.getLocalByteAddress();
  }

  public InetAddress getInetAddress() {

    return (impl == null) ? super.getInetAddress() : impl.getInetAddress();
  }

  public InetAddress getLocalAddress() {

    InetAddress result = null;

    if (impl == null) return super.getLocalAddress();

    try {
      // If reading SO_BINDADDR throws, the local host address is used; if that lookup fails too,
      // the result is null.
      result = (InetAddress) impl.getOption(SocketOptions.SO_BINDADDR);
    } catch (Exception e) {
      try {
        result = InetAddress.getLocalHost();
      } catch (UnknownHostException ue) {
        ;
      }
    }
    return result;
  }

  public int getPort() {

    return (impl == null) ? super.getPort() : impl.getPort();
  }

  public int getLocalPort() {

    return (impl == null) ? super.getLocalPort() : impl.getLocalPort();
  }

  protected InputStream getInputStream(InputStream istream) throws IOException {

    if (istream == null) istream = impl.getInputStream();
    // The Inflater is in raw mode (nowrap true) to match the raw Deflater on output, so both peers
    // must use COMPRESSED.
    if ((type & COMPRESSED) != 0) istream = new InflaterFillInputStream(istream, new Inflater(true));
    return istream;
  }

  public InputStream getInputStream() throws IOException {

    if (impl == null) return super.getInputStream();
    // The stream is built once and cached; passing the still-null field makes the helper fetch the
    // impl's stream.
    if (in != null) return in;
    return in = getInputStream(in);
  }

  protected OutputStream getOutputStream(OutputStream ostream) throws IOException {

    if (ostream == null) ostream = impl.getOutputStream();
    // Raw deflate at BEST_SPEED, the counterpart of the Inflater used for input.
    if ((type & COMPRESSED) != 0) ostream = new DeflaterFlushOutputStream(ostream, new Deflater(Deflater.BEST_SPEED, true));
    return ostream;
  }

  public OutputStream getOutputStream() throws IOException {

    if (impl == null) return super.getOutputStream();
    if (out != null) return out;
    return out = getOutputStream(out);
  }

  public synchronized void receive(MultiDatagramPacket p) throws IOException {

    // Datagram calls work only with a custom impl; plain mode throws SocketException.
    if (impl == null) throw new SocketException("Not supported");

    impl.receive(p);
  }

  public void send(MultiDatagramPacket p) throws IOException {

    if (impl == null) throw new SocketException("Not supported");

    impl.send(p);
  }

  public void setTcpNoDelay(boolean on) throws SocketException {

    if (impl == null) {
      super.setTcpNoDelay(on);
      return;
    }
    impl.setOption(SocketOptions.TCP_NODELAY, new Boolean(on));
  }

  public boolean getTcpNoDelay() throws SocketException {

    if (impl == null) return super.getTcpNoDelay();
    return ((Boolean) impl.getOption(SocketOptions.TCP_NODELAY)).booleanValue();
  }

  public void setSoLinger(boolean on, int timeout) throws SocketException {

    if (impl == null) {
      super.setSoLinger(on, timeout);
      return;
    }
    // Turning linger off stores Boolean false; turning it on stores the timeout as an Integer.
    if (!on) {
      impl.setOption(SocketOptions.SO_LINGER, new Boolean(on));
    } else {
      impl.setOption(SocketOptions.SO_LINGER, new Integer(timeout));
    }
  }

  public int getSoLinger() throws SocketException {

    Object o;

    if (impl == null) return super.getSoLinger();
    // A non-Integer option value, such as linger turned off, is reported as -1.
    if ((o = impl.getOption(SocketOptions.SO_LINGER)) instanceof Integer) return ((Integer) o).intValue();
    return -1;
  }

  public synchronized void setSoTimeout(int timeout) throws SocketException {

    if (impl == null) {
      super.setSoTimeout(timeout);
      return;
    }
    impl.setOption(SocketOptions.SO_TIMEOUT, new Integer(timeout));
  }

  public synchronized int getSoTimeout() throws SocketException {

    Object o;

    if (impl == null) return super.getSoTimeout();
    // A non-Integer value is reported as 0.
    if ((o = impl.getOption(SocketOptions.SO_TIMEOUT)) instanceof Integer) return ((Integer) o).intValue();
    return 0;
  }

  public synchronized void setIOControl(int optID, int arg) throws SocketException {

    if (impl == null) throw new SocketException("Not supported");

    impl.setIOControl(optID, arg);
  }

  public synchronized int getIOControl(int optID) throws SocketException {

    // Returns -1 in plain mode, whereas setIOControl throws there.
    return (impl == null) ? -1 : impl.getIOControl(optID);
  }

  public synchronized void close() throws IOException {

    if (impl == null) {
      super.close();
      return;
    }
    impl.close();
  }

  public boolean isConnected() {

    return (impl == null) ? super.isConnected() : impl.isConnected();
  }

  public boolean isClosed() {

    return (impl == null) ? super.isClosed() : impl.isClosed();
  }

  public String toString() {

    if (impl == null) return super.toString();
    // The remote address is shown as hex of the impl's raw address bytes.
    return "OwnSocket[address="+Support.toHexString(impl.getAddress())+", port="+impl.getPort()+", localport="+impl.getLocalPort()+"]";
  }

  protected void finalize() throws Throwable {

    // With a custom impl, finalize closes it and ignores IOException; the superclass finalize runs
    // only in plain mode.
    if (impl == null) {
      super.finalize();
    } else {
      try {
        close();
      } catch (IOException e) {
        ;
      }
    }
  }

}
