/*
 * Returns the text itself as the Types.VARCHAR value.
 */
package FI.zentebex.sqlbean;

class SqlVarCharConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.VARCHAR; }
    public Object convert(String string) { return string; }
}
