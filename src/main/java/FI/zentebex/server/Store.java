package FI.zentebex.server;

import FI.zentebex.common.HeaderList;

/**
 * Parsed request: the request line and the header fields.
 * The request line is stored also as a header with an empty name.
 */
public class Store {

  public String request;
  public String method;
  public String requestURI;
  public HeaderList headerList;

  public Store() {
  }

}
