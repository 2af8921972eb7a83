/*
 * Sends three CIMD fragments to number 5550100, port 5580, out of order through SmsCentre. It
 * expects CellularServerSocket to join them into one request from 5550199 whose stream reads
 * "hello world!" and then supports mark and reset.
 */
package FI.zentebex.cellular;

import static org.junit.Assert.assertEquals;

import FI.zentebex.CellularSocket;
import FI.zentebex.SmsCentre;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

/** The gateway's server socket on the CIMD transport, fed by the stand-in SMS centre. */
public class CellularServerSocketTest {

  @Test(timeout = 20000)
  public void fragmentsOutOfOrderMakeOneMessage() throws Exception {
    SmsCentre centre = new SmsCentre();
    CellularServerSocket server = new CellularServerSocket("5550100".getBytes(), 5580, CellularSocket.CIMD);
    try {
      // The fragment whose header ends in 003 is sent first, and its text "!" must still come
      // last.
      centre.send("5550199", "5550100", 5580, "><007-003-003\n!");
      centre.send("5550199", "5550100", 5580, "><007-003-001\nhello ");
      centre.send("5550199", "5550100", 5580, "><007-003-002\nworld");
      Socket request = server.accept();
      assertEquals("5550199", request.toString());
      InputStream in = request.getInputStream();
      // The mark set before reading lets reset return to the start, where all 12 bytes are
      // available again.
      in.mark(100);
      byte[] b = new byte[12];
      int n = 0;
      for (int m; n < b.length && (m = in.read(b, n, b.length - n)) != -1; n += m);
      assertEquals("hello world!", new String(b, 0, n));
      assertEquals(-1, in.read());
      in.reset();
      assertEquals(12, in.available());
      assertEquals('h', in.read());
      request.close();
    } finally {
      server.close();
      centre.stop();
    }
  }
}
