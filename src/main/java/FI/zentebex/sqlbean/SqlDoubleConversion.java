/*
 * Parses text into a boxed Double for Types.DOUBLE columns.
 */
package FI.zentebex.sqlbean;

class SqlDoubleConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.DOUBLE; }
    public Object convert(String string) { return new Double(string); }
}
