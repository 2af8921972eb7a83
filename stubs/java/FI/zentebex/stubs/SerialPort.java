package FI.zentebex.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a serial port library: the named terminal device (for a run, the pseudo terminal
 * of the modem that stubs/smsc.py --modem makes) opened for reading and writing, with its line
 * settings left as they are.
 */
public class SerialPort {
  InputStream in;
  OutputStream out;

  public SerialPort(String name) throws IOException {
    in = new FileInputStream(name);
    out = new FileOutputStream(name);
  }

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  public void close() {
    try {
      in.close();
      out.close();
    } catch (IOException e) {}
  }
}
