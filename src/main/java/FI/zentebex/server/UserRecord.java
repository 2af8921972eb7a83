package FI.zentebex.server;

import java.util.StringTokenizer;
import java.util.Vector;

//
// Represents a user with password and served domains
//

public class UserRecord
{
  String password;       // To validate user
  
  //
  // List of vhosts served by user
  //

  Vector<String> domains;
  String name;

  public UserRecord(String password, String domains, String name) {
    this.password = password;
    this.domains = new Vector<String>();
    StringTokenizer st = new StringTokenizer(domains, ",");
    while (st.hasMoreTokens())
      this.domains.addElement(st.nextToken().trim());
    this.name = name;
  }
}
