/*
 * Encodes text as bytes in the platform default charset for LONGVARBINARY.
 */
package FI.zentebex.sqlbean;

class SqlLongVarBinaryConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.LONGVARBINARY; }
    public Object convert(String string) { return string.getBytes(); }
}
