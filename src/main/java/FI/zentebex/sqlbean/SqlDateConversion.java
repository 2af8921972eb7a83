/*
 * Parses yyyy-[m]m-[d]d text into a java.sql.Date for Types.DATE.
 */
package FI.zentebex.sqlbean;

class SqlDateConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.DATE; }
    public Object convert(String string) { return java.sql.Date.valueOf(string); }
}
