package FI.zentebex.server;

import java.util.ArrayList;
import java.util.List;

//
// Represents one security-constraint of web.xml
//

/**
 * This class is used by ValveFilter class.
 */
class SecurityConstraint 
{
  String displayName;
  List<WebResourceCollection> webResourceCollections;
  AuthConstraint authConstraint;
  UserDataConstraint userDataConstraint;
	
  public SecurityConstraint() {
    displayName = null;
    webResourceCollections = new ArrayList<WebResourceCollection>();
    authConstraint = null;
    userDataConstraint = null;
  }
}
