/*
 * Exchanges text messages with a GSM modem that every instance of this class shares. The first
 * create opens the port under the class lock, turns echo off and selects text mode; later creates
 * return at once. Each modem exchange goes through command, which is synchronized on the class so
 * that replies of different threads do not interleave on the shared streams. send cuts a packet
 * into chunks of CellularSocket.SMS_MSG_SIZE bytes, one AT+CMGS each, and receive polls once a
 * second until an unread message is found, then deletes it on the modem. The connect and bind
 * methods only record addresses.
 */
package FI.zentebex;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Socket implementation for text messages through a GSM modem on the serial port named by the
 * system property sms.serialport, opened through RXTX (a port that RXTX does not find itself, such
 * as a pseudo terminal, is also named by gnu.io.rxtx.SerialPorts). The modem is driven with AT
 * commands in text mode: a message is sent with AT+CMGS, and received ones are polled with AT+CMGL
 * and then deleted. All sockets share the one port, which MobileSocketShutdownHook closes.
 */
public class MobileSocketImpl extends OwnSocketImpl {

  /**
   * Stays null until a create has opened the port; it and both streams are used by all sockets.
   */
  static SerialPort serialPort = null;
  static InputStream modemIn;
  static OutputStream modemOut;

  boolean closed = false;

  public void create(boolean stream) throws IOException {

    synchronized (MobileSocketImpl.class) {
      // If opening fails, serialPort stays null, so the next create tries again.
      if (serialPort != null) return;
      String name = System.getProperty("sms.serialport");
      if (name == null) throw new SocketException("Serial port is not specified");
      try {
        serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(name).open("zentebex", 2000);
      } catch (NoSuchPortException e) {
        throw new SocketException("No serial port " + name);
      } catch (PortInUseException e) {
        throw new SocketException("Serial port " + name + " is in use");
      }
      // Reached only when the port was just opened, so the hook is added once.
      Runtime.getRuntime().addShutdownHook(new MobileSocketShutdownHook());
      modemIn = serialPort.getInputStream();
      modemOut = serialPort.getOutputStream();
      // Without echo, the reply lines hold no copy of the command.
      command("ATE0", null);
      command("AT+CMGF=1", null);
    }
  }

  /**
   * Sends a command, and the text after the modem's prompt when given. Returns the reply lines
   * before OK.
   */
  static synchronized Vector<String> command(String command, byte[] text) throws IOException {

    Vector<String> lines = new Vector<String>();
    modemOut.write((command + "\r").getBytes("ISO-8859-1"));
    modemOut.flush();
    if (text != null) {
      int c;
      // Bytes before the '>' prompt are discarded.
      while ((c = modemIn.read()) != '>')
        if (c == -1) throw new SocketException("Modem closed");
      modemOut.write(text);
      // Ctrl-Z (0x1A) ends the message text in text mode.
      modemOut.write(0x1A);
      modemOut.flush();
    }
    StringBuffer line = new StringBuffer();
    for (;;) {
      int c = modemIn.read();
      if (c == -1) throw new SocketException("Modem closed");
      // Lines end at '\n' and each '\r' is dropped, so blank lines are kept as empty elements.
      if (c != '\n') {
        if (c != '\r') line.append((char) c);
        continue;
      }
      String s = line.toString();
      line.setLength(0);
      if (s.equals("OK")) return lines;
      // An error reply ends the exchange with an exception naming the command.
      if (s.equals("ERROR") || s.startsWith("+CMS ERROR")) throw new SocketException(command + ": " + s);
      lines.addElement(s);
    }
  }

  public void send(MultiDatagramPacket p) throws IOException {

    // The packet's address is used, else the one given to connect.
    String to = "AT+CMGS=\"" + new String(p.address != null ? p.address : addr).trim() + "\"";
    // For a length of twice SMS_MSG_SIZE plus one, three commands are sent and the last carries
    // one byte; a length of zero sends nothing.
    for (int off = 0; off < p.length; off += CellularSocket.SMS_MSG_SIZE) {
      byte[] text = new byte[Math.min(CellularSocket.SMS_MSG_SIZE, p.length - off)];
      System.arraycopy(p.buf, off, text, 0, text.length);
      command(to, text);
    }
  }

  public void receive(MultiDatagramPacket p) throws IOException {

    for (;;) {
      Vector<String> lines = command("AT+CMGL=\"REC UNREAD\"", null);
      int i = 0;
      while (i < lines.size() && !lines.elementAt(i).startsWith("+CMGL:")) i++;
      if (i < lines.size()) {
        // substring(6) drops "+CMGL:". The first field is the index, the status field is skipped,
        // and in the sender field the quotes become spaces that trim removes.
        StringTokenizer st = new StringTokenizer(lines.elementAt(i).substring(6), ",");
        String index = st.nextToken().trim();
        st.nextToken();
        p.address = st.nextToken().replace('"', ' ').trim().getBytes();
        StringBuffer text = new StringBuffer();
        // Only the first listed message is taken; its text is the lines up to the next +CMGL
        // header, joined with '\n'.
        while (++i < lines.size() && !lines.elementAt(i).startsWith("+CMGL:"))
          text.append(lines.elementAt(i)).append('\n');
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') text.setLength(text.length() - 1);
        // The message is deleted before it is copied, so text beyond p.buf is lost.
        command("AT+CMGD=" + index, null);
        byte[] data = text.toString().getBytes("ISO-8859-1");
        p.length = Math.min(data.length, p.buf.length);
        System.arraycopy(data, 0, p.buf, 0, p.length);
        p.port = CellularSocket.TEXT_PORT;
        return;
      }
      try {
        // An interrupt while waiting is reported as InterruptedIOException.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }
  }

  public void connect(String host, int port) throws IOException {

    connect(host.getBytes(), port);
  }

  public void connect(InetAddress address, int port) throws IOException {

    throw new SocketException("Not supported");
  }

  public void connect(SocketAddress socketAddress, int timeout) throws IOException {

    throw new SocketException("Not supported");
  }

  public void connect(byte[] address, int port) throws IOException {

    // Nothing is sent to the modem; the address becomes the default destination of send.
    addr = address;
    this.port = port;
  }

  public void bind(InetAddress host, int port) throws IOException {

    throw new SocketException("Not supported");
  }

  public void bind(byte[] address, int port) throws IOException {

    localAddr = address;
    localport = port;
  }

  public void listen(int backlog) throws IOException {

    throw new SocketException("Not supported");
  }

  public void accept(SocketImpl s) throws IOException {

    throw new SocketException("Not supported");
  }

  public InputStream getInputStream() throws IOException {

    throw new SocketException("Not supported");
  }

  public OutputStream getOutputStream() throws IOException {

    throw new SocketException("Not supported");
  }

  public int read(byte[] b, int off, int len) throws IOException {

    throw new SocketException("Not supported");
  }

  public void write(byte[] b, int off, int len) throws IOException {

    throw new SocketException("Not supported");
  }

  public int available() {

    return 0;
  }

  public void flush() {

  }

  public void close() {

    // Only this socket is marked closed; the shared port stays open.
    closed = true;
  }

  public void shutdownInput() {

  }

  public void shutdownOutput() {

  }

  public void sendUrgentData(int data) throws IOException {

    throw new SocketException("Not supported");
  }

  public void setOption(int optID, Object value) {

  }

  public Object getOption(int optID) {

    return null;
  }

  public boolean isClosed() {

    return closed;
  }

  public boolean isConnected() {

    return addr != null;
  }
}
