/*
 * Passes the text through unchanged as the Types.LONGVARCHAR value.
 */
package FI.zentebex.sqlbean;

class SqlLongVarCharConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.LONGVARCHAR; }
    public Object convert(String string) { return string; }
}
