package FI.zentebex.server;

/**
 * Virtual path: a name pattern ("/docs" or "/docs/*") and the path it stands for.
 * The part of the request path matched by the asterisk is appended to the value.
 */
class VirtualPathTarget {

  String name;
  String value;

  VirtualPathTarget(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Path standing for the request path.
   * @param remainder part matched by the asterisk of the name, or null
   */
  public Object found(String remainder) {
    if (remainder == null) return value;
    return (value.endsWith("*") ? value.substring(0, value.length() - 1) : value) + remainder;
  }

}
