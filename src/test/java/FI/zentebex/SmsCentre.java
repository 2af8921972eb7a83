package FI.zentebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * Runs the stand-in SMS centre stubs/smsc.py on a free loopback port for a test, and points
 * the native SMS transports at it through the property sms.centre.
 */
public class SmsCentre {
  public Process process;
  public File spool;
  public InetAddress host = InetAddress.getLoopbackAddress();
  public int port;

  public SmsCentre(String... options) throws Exception {
    DatagramSocket probe = new DatagramSocket(0, host);
    port = probe.getLocalPort();
    probe.close();
    spool = Files.createTempDirectory("smsc").toFile();
    Vector<String> command = new Vector<String>(Arrays.asList("python3", "stubs/smsc.py",
      host.getHostAddress() + ":" + port, spool.getPath()));
    command.addAll(Arrays.asList(options));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    System.setProperty("sms.centre", host.getHostAddress() + ":" + port);
  }

  /** Sends a text to number to as a phone with number from would. */
  public void send(String from, String to, int toPort, String text) throws Exception {
    byte[] b = ("MO " + from + " " + to + " " + toPort + "\n" + text).getBytes("ISO-8859-1");
    DatagramSocket s = new DatagramSocket();
    s.send(new DatagramPacket(b, b.length, host, port));
    s.close();
  }

  /** The messages the centre has received, in order, each with its header lines. */
  public Vector<String> messages(int count) throws Exception {
    Vector<String> messages = new Vector<String>();
    for (int tries = 0; tries < 100; tries++) {
      String[] names = spool.list((dir, name) -> name.endsWith(".sms"));
      if (names.length >= count) {
        Arrays.sort(names);
        for (String name : names)
          messages.add(new String(Files.readAllBytes(new File(spool, name).toPath()), "ISO-8859-1"));
        break;
      }
      Thread.sleep(50);
    }
    return messages;
  }

  public void stop() {
    process.destroy();
  }
}
