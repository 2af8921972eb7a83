package FI.zentebex.cellular;

/**
 * <p>
 * A class storing a field name coded for a header list encoding.
 * </p>
 *
 */
class HeaderField
{
  /**
   * Only the name is set on construction. Code, code page and encoder must be filled in
   * afterwards.
   */
  String name;
  int code, codePage;
  Encoder encoder;

  HeaderField(String name) { this.name = name; }
}

//end of HeaderField.java
