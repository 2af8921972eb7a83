package FI.zentebex.server;

//
// Represents what <user-data-constraint> of web.xml says
//

class UserDataConstraint 
{
  String description;
  String transportGuarantee;
}
