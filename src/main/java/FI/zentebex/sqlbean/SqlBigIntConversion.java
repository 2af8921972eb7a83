/*
 * Converts text to a Long and reports the JDBC BIGINT type.
 */
package FI.zentebex.sqlbean;

import java.sql.Types;

class SqlBigIntConversion implements SqlConversion
{
  public int getType()
  { return Types.BIGINT; }

  public Object convert(String s)
  {
    return new Long(s);
  }
}
