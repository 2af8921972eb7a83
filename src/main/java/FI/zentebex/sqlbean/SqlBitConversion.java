/*
 * Parses text as Boolean, true only for "true" ignoring case.
 */
package FI.zentebex.sqlbean;

import java.sql.Types;

class SqlBitConversion implements SqlConversion
{
  public int getType()
  { return Types.BIT; }

  public Object convert(String s)
  {
    return new Boolean(s);
  }
}
