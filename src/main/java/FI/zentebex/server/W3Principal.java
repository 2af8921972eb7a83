/*
 * Authenticated user identified by name alone. Two principals are equal when their names are
 * equal, and hashCode and toString both come from the name.
 */
package FI.zentebex.server;

import java.security.Principal;

/**
 * Authenticated user.
 */
public class W3Principal implements Principal {

  String name;

  public W3Principal(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object object) {
    return object instanceof W3Principal && name.equals(((W3Principal)object).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return name;
  }

}
