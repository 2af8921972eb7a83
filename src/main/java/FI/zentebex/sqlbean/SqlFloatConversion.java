/*
 * Parses text into a boxed Float, tagged as Types.FLOAT.
 */
package FI.zentebex.sqlbean;

class SqlFloatConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.FLOAT; }
    public Object convert(String string) { return new Float(string); }
}
