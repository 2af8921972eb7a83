/*
 * Encodes text as bytes in the platform default charset for VARBINARY.
 */
package FI.zentebex.sqlbean;

class SqlVarBinaryConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.VARBINARY; }
    public Object convert(String string) { return string.getBytes(); }
}
