package FI.zentebex.server;

//
// Class maintaining taglib uri and its location during web.xml taglib-mapping
//

class Taglib
{
  String uri;
  String location;
}
