/*
 * Tests CellularSocket and MultiSocketImpl: datagram round trips on loopback, how datagrams from
 * one phone become separate requests, text messages through an SmsCentre, reference-number
 * wraparound, descriptor handling after a failed create, connect timeouts, and a modem on a serial
 * port path. Each test has a 20 s limit. Tests that start a centre store it in the field, so the
 * @After method can stop it even when the test fails.
 */
package FI.zentebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** CellularSocket over the native library: UDP datagrams on loopback, SMS through the stand-in centre. */
public class CellularSocketTest {
  SmsCentre centre;

  @After
  public void stop() {
    if (centre != null) centre.stop();
  }

  /**
   * Reads until length bytes have arrived. If the stream ends first, it returns only the bytes
   * read so far, so a short input shows up as a shorter array, not as zero padding.
   */
  static byte[] readAll(InputStream in, int length) throws IOException {
    byte[] b = new byte[length];
    for (int n = 0, m; n < length; n += m)
      if ((m = in.read(b, n, length - n)) == -1) return Arrays.copyOf(b, n);
    return b;
  }

  @Test(timeout = 20000)
  public void udpDatagramRoundTrip() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the system choose a free port; getLocalPort() gives the one it chose, and the
    // phone sends to that port.
    CellularSocket server = new CellularSocket(loopback.getAddress(), 0, CellularSocket.UDP);
    DatagramSocket phone = new DatagramSocket(0, loopback);
    // A 5 s receive timeout makes a missing reply fail well inside the 20 s test limit, not hang.
    phone.setSoTimeout(5000);
    byte[] get = { 1, 0x40, 3, '/', 'a', 'b' };
    // A second round checks that the server accepts again after a request has been answered and
    // closed.
    for (int round = 0; round < 2; round++) {
      phone.send(new DatagramPacket(get, get.length, loopback, server.getLocalPort()));
      CellularSocket request = server.acceptDatagram();
      assertTrue(request.isWap());
      assertEquals(loopback.getHostAddress(), request.toString());
      assertArrayEquals(get, readAll(request.getInputStream(), get.length));
      OutputStream out = request.getOutputStream();
      out.write(new byte[] { 1, 4, 0x20 });
      // The phone receives the reply only after this close, which is when the reply datagram goes
      // out.
      out.close();
      DatagramPacket reply = new DatagramPacket(new byte[16], 16);
      phone.receive(reply);
      // The reply leaves from the server's port, and closing the request leaves the server open.
      assertEquals(server.getLocalPort(), reply.getPort());
      assertArrayEquals(new byte[] { 1, 4, 0x20 }, Arrays.copyOf(reply.getData(), reply.getLength()));
      request.close();
    }
    server.close();
    phone.close();
  }

  /** Sends each datagram from the phone to the server and returns the requests accepted, their data read. */
  static String[] accept(CellularSocket server, DatagramSocket phone, byte[]... datagrams) throws Exception {
    // All datagrams are accepted before any is read, so every request is open at the same time.
    // Each read asks for 10 bytes, and readAll returns shorter data as it is, so "wsp" comes back
    // as three characters.
    CellularSocket[] requests = new CellularSocket[datagrams.length];
    String[] data = new String[datagrams.length];
    for (int i = 0; i < datagrams.length; i++) {
      phone.send(new DatagramPacket(datagrams[i], datagrams[i].length, phone.getLocalAddress(), server.getLocalPort()));
      requests[i] = server.acceptDatagram();
    }
    for (int i = 0; i < datagrams.length; i++) {
      // ISO-8859-1 maps each byte to one char, so the byte 1 at the start of a datagram shows as
      // "\1" in the expected strings.
      data[i] = new String(readAll(requests[i].getInputStream(), 10), "ISO-8859-1");
      requests[i].close();
    }
    return data;
  }

  @Test(timeout = 20000)
  public void wtpInvokesAndDatagramsOfOnePhoneAreRequestsOfTheirOwn() throws Exception {
    DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    CellularSocket server = new CellularSocket(phone.getLocalAddress().getAddress(), 0, CellularSocket.UDP);
    // Invokes: without transport information items, then with two of them (an option and a packet sequence number)
    assertArrayEquals(new String[] { "wsp", "xyz" }, accept(server, phone, new byte[] { 0x0E, 0, 1, 0x12, 'w', 's', 'p' },
      new byte[] { (byte) 0x8E, 0, 2, 0x12, (byte) 0x91, 1, 0x19, 0, 'x', 'y', 'z' }));
    // The transaction id 0x0180 names the message
    accept(server, phone, new byte[] { 0x0E, 1, (byte) 0x80, 0x12, 'a' });
    // 0x0180 is 384 in decimal; the message is passed so a failure shows the actual key.
    assertTrue(server.key, server.key.endsWith("/384"));
    // Connectionless datagrams, the first request still open
    assertArrayEquals(new String[] { "\1a", "\2b" }, accept(server, phone, new byte[] { 1, 'a' }, new byte[] { 2, 'b' }));
    server.close();
    phone.close();
  }

  @Test(timeout = 20000)
  public void boundToTheWildcardAddress() throws Exception {
    CellularSocket s = new CellularSocket(null, 0, CellularSocket.UDP);
    assertTrue(s.getLocalAddress().isAnyLocalAddress());
    s.close();
  }

  @Test(timeout = 20000)
  public void textPastTheMaximumNumberOfMessagesIsCut() throws Exception {
    centre = new SmsCentre();
    // The maximum is static and shared by every socket, so the finally block sets it back to 10
    // for the other tests.
    CellularSocket.setMaxPlainMsgs(2);
    try {
      CellularSocket s = new CellularSocket("5550100".getBytes(), 10, "5550199".getBytes(), 10, 1, false, CellularSocket.CIMD);
      OutputStream out = s.getOutputStream();
      try {
        // 400 bytes are more than two messages can hold, so the write must throw; close still
        // sends what fits.
        out.write(new byte[400]);
        fail("wrote past the maximum");
      } catch (IOException e) {
        assertEquals("Maximum count exceeded", e.getMessage());
      }
      out.close();
      s.close();
      Vector<String> messages = centre.messages(2);
      // The pause lets the centre finish writing its spool files before they are counted.
      Thread.sleep(200);
      assertEquals(2, centre.spool.list().length);
      assertTrue(messages.get(0).contains("\n><000-002-001\n"));
      // The second message must end with 143 NUL characters from the zero-filled input, followed
      // by "...".
      assertTrue(messages.get(1).endsWith(new String(new byte[143]) + "..."));
    } finally {
      CellularSocket.setMaxPlainMsgs(10);
    }
  }

  @Test(timeout = 20000)
  public void messageToNoNumberFails() throws Exception {
    centre = new SmsCentre();
    // The destination number is empty, so the send must fail with a SocketException.
    CellularSocket s = new CellularSocket("5550100".getBytes(), 5505, new byte[0], 5505, 0, true, CellularSocket.NBS);
    try {
      s.send(new MultiDatagramPacket(new byte[] { 2 }, 1, new byte[0], 5505));
      fail("sent to no number");
    } catch (SocketException e) {
    }
    s.close();
    // A text, sent as its socket closes
    CellularSocket text = new CellularSocket("5550100".getBytes(), 10, new byte[0], 10, 1, false, CellularSocket.CIMD);
    text.getOutputStream().write('x');
    // A CIMD text is sent when its socket closes, so the missing number is reported by close(),
    // not by the write.
    assertThrows(SocketException.class, () -> text.close());
  }

  @Test(timeout = 20000)
  public void textsToOneNumberTakeReferenceNumbersOfTheirOwn() throws Exception {
    centre = new SmsCentre();
    CellularSocket first = new CellularSocket("5550100".getBytes(), 10, "5550199".getBytes(), 10, 1, false, CellularSocket.CIMD);
    CellularSocket second = new CellularSocket("5550100".getBytes(), 10, "5550199".getBytes(), 10, 1, false, CellularSocket.CIMD);
    first.getOutputStream().write('1');
    first.close();
    second.getOutputStream().write('2');
    second.close();
    Vector<String> messages = centre.messages(2);
    String a = messages.get(0), b = messages.get(1);
    // The five characters starting at "><" must differ between the two messages sent to the same
    // number.
    assertNotEquals(a.substring(a.indexOf("><"), a.indexOf("><") + 5), b.substring(b.indexOf("><"), b.indexOf("><") + 5));
  }

  @Test(timeout = 20000)
  public void referenceNumbersRunFrom0To255AndAgain() throws Exception {
    CellularSocket s = new CellularSocket(InetAddress.getLoopbackAddress().getAddress(), 0, CellularSocket.UDP);
    // 258 calls check the sequence 0 to 255 and then its wraparound to 0 and 1.
    for (int i = 0; i < 258; i++)
      assertEquals(i % 256, s.getRefNumOut());
    s.close();
  }

  @Test(timeout = 20000)
  public void aHeaderWithoutPortsAnswersToTheTextPort() throws Exception {
    centre = new SmsCentre();
    CellularSocket server = new CellularSocket("5550100".getBytes(), 5580, CellularSocket.CIMD);
    centre.send("5550199", "5550100", 5580, "//SCKL15B415B4010101 a");
    CellularSocket request = server.acceptDatagram();
    // The port of this request must equal 0x15B4, which appears in the header text.
    assertEquals(0x15B4, request.getPort());
    request.close();
    centre.send("5550199", "5550100", 5580, "><002-001-001\nb");
    request = server.acceptDatagram();
    // The second header gives no ports, so the request is answered on TEXT_PORT.
    assertEquals(CellularSocket.TEXT_PORT, request.getPort());
    request.close();
    server.close();
  }

  @Test(timeout = 20000)
  public void aSocketThatWasNotCreatedClosesNoDescriptor() throws Exception {
    // Records where descriptor 0 (stdin) points. If closing an impl that was never created closed
    // descriptor 0, this link would change or disappear. The check depends on Linux /proc.
    Path in = Paths.get("/proc/self/fd/0"), stdin = Files.readSymbolicLink(in);
    // Socket type 99 makes create(true) fail, so the impl never gets a descriptor.
    MultiSocketImpl impl = new MultiSocketImpl(MultiSocketImpl.AF_INET, 99, 0, 0, 0);
    assertThrows(SocketException.class, () -> impl.create(true));
    impl.close();
    assertEquals(stdin, Files.readSymbolicLink(in));
  }

  @Test(timeout = 20000)
  public void aConnectTimeoutLimitsTheConnectAlone() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ServerSocket listener = new ServerSocket(0, 1, loopback);
    InetSocketAddress address = new InetSocketAddress(loopback, listener.getLocalPort());
    new Thread(() -> {
      try (Socket s = listener.accept()) {
        Thread.sleep(500);
        s.getOutputStream().write(7);
      } catch (Exception e) {
      }
    }).start();
    MultiSocketImpl impl = new MultiSocketImpl(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0);
    impl.create(true);
    // The 200 ms limit covers only the connect. The peer writes 500 ms after accepting, so the
    // read below waits past 200 ms and must still get the byte 7.
    impl.connect(address, 200);
    assertEquals(7, impl.getInputStream().read());
    impl.close();
    // With its queue full the listener answers no more connects
    Vector<Socket> queued = new Vector<Socket>();
    try {
      // Connects up to 10 more sockets and stops at the first timeout, which shows the backlog of
      // 1 is full.
      while (queued.size() < 10) {
        queued.add(new Socket());
        queued.lastElement().connect(address, 200);
      }
    } catch (SocketTimeoutException e) {
    }
    impl = new MultiSocketImpl(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0);
    impl.create(true);
    try {
      // With the backlog full, this connect must time out after 200 ms.
      impl.connect(address, 200);
      fail("connected to a full queue");
    } catch (SocketTimeoutException e) {
    }
    impl.close();
    for (Socket s : queued) s.close();
    listener.close();
  }

  @Test(timeout = 20000)
  public void modemSendsAndReceives() throws Exception {
    // Adding the process id to the name keeps runs that share the temp directory from using the
    // same port path.
    String port = new File(System.getProperty("java.io.tmpdir"), "zentebex-gsm-" + ProcessHandle.current().pid()).getPath();
    centre = new SmsCentre("--modem", port, "5550100");
    // Both properties are set before the MOBILE socket is made, so the socket finds the centre's
    // port path.
    System.setProperty("sms.serialport", port);
    System.setProperty("gnu.io.rxtx.SerialPorts", port);
    CellularSocket s = new CellularSocket("5550100".getBytes(), 10, "5550199".getBytes(), 10, 1, false, CellularSocket.MOBILE);
    char[] text = new char[200];
    Arrays.fill(text, 'm');
    OutputStream out = s.getOutputStream();
    out.write(new String(text).getBytes());
    out.close();
    s.close();
    Vector<String> messages = centre.messages(2);
    // 200 characters are sent as two messages: the first 160, then the remaining 40.
    assertEquals("To: 5550199\nFrom: 5550100\nPort: 0\nTransport: mobile\n\n" + new String(text, 0, 160), messages.get(0));
    assertTrue(messages.get(1).endsWith("\n\n" + new String(text, 0, 40)));
    centre.send("5550199", "5550100", 10, "hello\nthere");
    CellularSocket server = new CellularSocket("5550100".getBytes(), 10, CellularSocket.MOBILE);
    // The text the centre sent to 5550100 on port 10 arrives as one request, whose toString() is
    // the sender's number.
    CellularSocket request = server.acceptDatagram();
    assertEquals("5550199", request.toString());
    assertEquals("hello\nthere", new String(readAll(request.getInputStream(), 11)));
    request.close();
    server.close();
  }
}
