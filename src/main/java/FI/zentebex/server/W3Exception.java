package FI.zentebex.server;

/**
 * Request failure answered with an HTTP status.
 * Statuses 301 and 302 mean an external redirect to the message.
 */
public class W3Exception extends Exception {

  static final long serialVersionUID = 0L;

  public transient W3Request request;
  int status;

  public W3Exception(W3Request request, int status, String message) {
    super(message);
    this.request = request;
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

}
