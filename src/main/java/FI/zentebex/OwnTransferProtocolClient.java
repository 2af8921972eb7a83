/*
 * Client for line-based numbered replies read from serverInput. readServerResponse keeps the text
 * in serverResponse and the code in lastReplyCode, which getServerResponse and subclasses read
 * later. clone copies state into a fresh instance through copy.
 */
package FI.zentebex;

import java.io.EOFException;
import java.io.IOException;

public class OwnTransferProtocolClient extends OwnNetworkClient implements Cloneable {

  protected String serverResponse = null;
  protected int lastReplyCode;

  public Object clone() {

    return this.copy(new OwnTransferProtocolClient());
  }

  /**
   * Bytes are cast to chars and lines split at CRLF. The '\r' stays in each line because it is
   * appended before the '\n' is seen. The first three digits are the code and text after the
   * fourth char is kept. The reply ends at a line whose code matches the first and whose fourth
   * char is not '-'. Example: "250-a", "250 b" returns 250 with serverResponse "a\r\nb\r". Lines
   * without a parsable code are appended whole. EOF before the end throws EOFException.
   */
  public int readServerResponse() throws IOException {

    int chari = -1;
    int lastChari = -1;
    int replyi;
    int prevReplyi = -1;
    StringBuffer lineBuffer = new StringBuffer();
    StringBuffer replyBuffer = new StringBuffer();
    String lineStr;

    while ((chari = serverInput.read()) != -1) {
      if (lastChari == '\r' && chari == '\n') {
        if (replyBuffer.length() > 0) replyBuffer.append('\n');
        lineStr = lineBuffer.toString();
        lineBuffer.setLength(0);
        if (lineStr.length() > 3 && Character.isDigit(lineStr.charAt(0))) {
          try {
            replyi = Integer.parseInt(lineStr.substring(0, 3));
            replyBuffer.append(lineStr.substring(4));
            if ((prevReplyi == -1 || replyi == prevReplyi) &&
                lineStr.charAt(3) != '-') {
              serverResponse = replyBuffer.toString();
              lastReplyCode = replyi;
              return lastReplyCode;
            }
            if (prevReplyi == -1) prevReplyi = replyi;
          } catch (NumberFormatException e) {
             replyBuffer.append(lineStr);
          }
        } else {
          replyBuffer.append(lineStr);
        }
      } else {
        lineBuffer.append((char) chari);
      }
      lastChari = chari;
    }
    throw new EOFException();
  }

  public String getServerResponse() {

    return serverResponse;
  }

  public OwnTransferProtocolClient(String remoteHost, int remotePort) throws IOException {

    super(remoteHost, remotePort);
  }

  public OwnTransferProtocolClient() {

    super();
  }

}
