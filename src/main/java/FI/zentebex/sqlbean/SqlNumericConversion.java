/*
 * Parses text into a BigDecimal for Types.NUMERIC, like the DECIMAL case.
 */
package FI.zentebex.sqlbean;

class SqlNumericConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.NUMERIC; }
    public Object convert(String string) { return new java.math.BigDecimal(string); }
}
