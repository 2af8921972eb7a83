package FI.zentebex.server;

//
// Represents one security-role of web.xml
//

class SecurityRole
{
  String description;
  String name;
}
