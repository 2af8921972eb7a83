/*
 * Parses text into a Byte; values outside -128..127 throw.
 */
package FI.zentebex.sqlbean;

class SqlTinyIntConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.TINYINT; }
    public Object convert(String string) { return new Byte(string); }
}
