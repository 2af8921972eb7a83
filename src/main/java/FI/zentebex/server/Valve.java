package FI.zentebex.server;

import java.util.Hashtable;

//
// Holds attributes of a valve
//

class Valve
{
  Hashtable<String, String> attributes;
	
  public Valve() {
    attributes = new Hashtable<String, String>();
  }
}
