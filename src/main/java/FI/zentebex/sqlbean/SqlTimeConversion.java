/*
 * Parses hh:mm:ss text into a java.sql.Time for Types.TIME.
 */
package FI.zentebex.sqlbean;

class SqlTimeConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.TIME; }
    public Object convert(String string) { return java.sql.Time.valueOf(string); }
}
