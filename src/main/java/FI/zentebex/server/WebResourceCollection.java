package FI.zentebex.server;

import java.util.ArrayList;
import java.util.Collection;

//
// Represents one web-resource-collection of a security-constraint in web.xml
//

class WebResourceCollection
{
  Collection<String> urlPatterns = new ArrayList<String>();
}
