package FI.zentebex.cellular;

/**
 * Used to store parameter information for encoder software objects.
 */
class Parameter {
  int code;
  Encoder encoder;
  boolean obligatory;
  String name;
   
  /**
   * Only the name is set here; code stays 0, encoder null and obligatory false.
   */
  Parameter(String set_name)
  {
    name = set_name;
  }
}
