/*
 * Converts text to default-charset bytes, reported as JDBC BINARY type.
 */
package FI.zentebex.sqlbean;

import java.sql.Types;

class SqlBinaryConversion implements SqlConversion
{
  public int getType()
  { return Types.BINARY; }

  public Object convert(String s)
  {
    return s.getBytes();
  }
}
