/*
 * OutputStream that passes writes and flushes straight to OwnSocketImpl and throws SocketException
 * once the impl reports closed. close shuts down only the output side, so the socket can still be
 * read.
 */
package FI.zentebex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class OwnSocketOutputStream extends OutputStream {

  private OwnSocketImpl impl;
  private byte[] temp = new byte[1];

  OwnSocketOutputStream(OwnSocketImpl i) throws IOException {

    impl = i;
  }

  public final void write(int b) throws IOException {

    if (impl.isClosed()) throw new SocketException("Socket is closed");

    // Only the low 8 bits are sent; 0x141 sends 0x41.
    temp[0] = (byte) b;
    impl.write(temp, 0, 1);
  }

  public final void write(byte[] b) throws IOException {

    write(b, 0, b.length);
  }

  public final void write(byte[] b, int offset, int length) throws IOException {

    if (impl.isClosed()) throw new SocketException("Socket is closed");

    impl.write(b, offset, length);
  }

  public final void flush() throws IOException {

    if (impl.isClosed()) throw new SocketException("Socket is closed");

    impl.flush();
  }

  public final void close() throws IOException {

    impl.shutdownOutput();
  }

}
