/*
 * Parses text into a boxed Float for Types.REAL columns.
 */
package FI.zentebex.sqlbean;

class SqlRealConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.REAL; }
    public Object convert(String string) { return new Float(string); }
}
