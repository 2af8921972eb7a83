/*
 * Parses decimal text into a BigDecimal for Types.DECIMAL; malformed text throws.
 */
package FI.zentebex.sqlbean;

class SqlDecimalConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.DECIMAL; }
    public Object convert(String string) { return new java.math.BigDecimal(string); }
}
