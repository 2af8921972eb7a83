/*
 * Passes text through unchanged and reports the JDBC CHAR type.
 */
package FI.zentebex.sqlbean;

import java.sql.Types;

class SqlCharConversion implements SqlConversion
{
  public int getType()
  { return Types.CHAR; }

  public Object convert(String s)
  {
    return s;
  }
}
