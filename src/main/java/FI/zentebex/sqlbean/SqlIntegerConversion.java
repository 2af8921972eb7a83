/*
 * Parses decimal text into an Integer; overflowing values throw NumberFormatException.
 */
package FI.zentebex.sqlbean;

class SqlIntegerConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.INTEGER; }
    public Object convert(String string) { return new Integer(string); }
}
