/*
 * InputStream over OwnSocketImpl.read, adding a closed-socket check and a sticky end-of-stream
 * flag. Once the impl returns 0 or less, eof is set and later reads return -1 without calling the
 * impl. close sets eof too and shuts down only the input side.
 */
package FI.zentebex;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

public class OwnSocketInputStream extends InputStream {

  private OwnSocketImpl impl;
  private boolean eof = false;
  private byte[] temp = new byte[1];

  OwnSocketInputStream(OwnSocketImpl i) throws IOException {

    impl = i;
  }

  public final int read(byte b[]) throws IOException {

    return read(b, 0, b.length);
  }

  public final int read(byte b[], int off, int len) throws IOException {

    int n;

    if (impl.isClosed()) throw new SocketException("Socket is closed");

    if (eof) return -1;

    // A zero-length read returns before calling the impl, so it cannot set eof.
    if (len == 0) return 0;

    // An impl result of 0 is treated as end of stream, just like -1.
    if ((n = impl.read(b, off, len)) > 0) return n;

    eof = true;
    return -1;
  }

  public final int read() throws IOException {

    if (impl.isClosed()) throw new SocketException("Socket is closed");

    if (eof) return -1;

    // The mask maps the signed byte into 0..255; byte -1 becomes 255.
    if (impl.read(temp, 0, 1) > 0) return ((int) temp[0] & 0xFF);

    eof = true;
    return -1;
  }

  public final long skip(long n) throws IOException {

    int nr;
    byte[] b;
    long remaining;

    if (n <= 0) return n;

    // Discards in chunks of at most 1024 bytes; n=2500 reads 1024, 1024 and 452. It stops early at
    // end of stream and returns the count actually skipped.
    b = new byte[(int)Math.min(1024, n)];
    remaining = n;

    while (remaining > 0) {
      if ((nr = read(b, 0, (int)Math.min(remaining, b.length))) < 1) break;
      remaining -= nr;
    }
    return n - remaining;
  }

  public final int available() throws IOException {

    return impl.available();
  }

  public final void close() throws IOException {

    eof = true;
    impl.shutdownInput();
  }

}
