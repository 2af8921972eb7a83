/*
 * Ignores its input and yields null, tagged as Types.NULL.
 */
package FI.zentebex.sqlbean;

class SqlNullConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.NULL; }
    public Object convert(String string) { return null; }
}
