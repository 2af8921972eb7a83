/*
 * Abstract SocketImpl that custom transports extend. It leaves stream, datagram, option and state
 * operations abstract and gives accessors over SocketImpl's inherited fields plus raw byte
 * addresses. OwnSocket sets secure before calling create and connect, and wraps the streams from
 * getInputStream and getOutputStream. The setters let code update the port, local port and address
 * fields that the getters return.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public abstract class OwnSocketImpl extends SocketImpl {

  /**
   * OwnSocket.setup sets this when the SECURE flag is present, before create and connect.
   */
  boolean secure = false;
  /**
   * Raw address bytes, returned as they are by getAddress and getLocalByteAddress; nothing in this
   * class assigns them.
   */
  byte[] addr = null;
  byte[] localAddr = null;

  public abstract void create(boolean stream) throws IOException;
  public abstract void connect(String host, int port) throws IOException;
  public abstract void connect(InetAddress address, int port) throws IOException;
  public abstract void connect(SocketAddress socketAddress, int timeout) throws IOException;
  public abstract void connect(byte[] address, int port) throws IOException;
  public abstract void bind(InetAddress host, int port) throws IOException;
  public abstract void bind(byte[] address, int port) throws IOException;
  public abstract void listen(int backlog) throws IOException;
  public abstract void accept(SocketImpl s) throws IOException;
  public abstract InputStream getInputStream() throws IOException;
  public abstract OutputStream getOutputStream() throws IOException;
  public abstract int read(byte[] b, int off, int len) throws IOException;
  public abstract void write(byte[] b, int off, int len) throws IOException;
  /**
   * Reached through OwnSocket.send and receive, which throw SocketException when no custom impl is
   * present.
   */
  public abstract void receive(MultiDatagramPacket p) throws IOException;
  public abstract void send(MultiDatagramPacket p) throws IOException;
  public abstract int available() throws IOException;
  public abstract void flush() throws IOException;
  public abstract void close() throws IOException;
  public abstract void shutdownInput() throws SocketException;
  public abstract void shutdownOutput() throws SocketException;

  public FileDescriptor getFileDescriptor() {

    return fd;
  }

  public InetAddress getInetAddress() {

    return address;
  }

  public byte[] getAddress() {

    return addr;
  }

  public byte[] getLocalByteAddress() {

    return localAddr;
  }

  public int getPort() {

    return port;
  }

  public boolean supportsUrgentData() {

    return super.supportsUrgentData();
  }

  public abstract void sendUrgentData(int data) throws IOException;

  public int getLocalPort() {

    return localport;
  }

  public String toString() {

    return "OwnSocketImpl[address="+Support.toHexString(getAddress())+", port="+getPort()+", localport="+getLocalPort()+"]";
  }

  public abstract void setOption(int optID, Object value) throws SocketException;
  public abstract Object getOption(int optID) throws SocketException;

  /**
   * By default set calls are ignored and get returns 0, so OwnSocket.getIOControl yields 0 unless
   * a subclass overrides these.
   */
  public void setIOControl(int optID, int arg) throws SocketException {

  }

  public int getIOControl(int optID) throws SocketException {

    return 0;
  }

  /**
   * These setters write the protected SocketImpl fields that getPort, getLocalPort and
   * getInetAddress read.
   */
  public void setPort(int port) {

    this.port = port;
  }

  public void setLocalPort(int localport) {

    this.localport = localport;
  }

  public void setAddress(InetAddress address) {

    this.address = address;
  }

  public abstract boolean isClosed();
  public abstract boolean isConnected();
}
