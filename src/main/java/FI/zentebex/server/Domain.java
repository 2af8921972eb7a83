package FI.zentebex.server;

import java.util.Vector;

/**
 * Protected area of paths, with the servlet authenticating its users.
 */
class Domain {

  String name;
  Vector paths;
  W3Servlet auth;
  String secondName;

  Domain(String name, Vector paths, W3Servlet auth, String secondName) {
    this.name = name;
    this.paths = paths;
    this.auth = auth;
    this.secondName = secondName;
  }

}
