/*
 * Parses text into a Short; values outside -32768..32767 throw.
 */
package FI.zentebex.sqlbean;

class SqlSmallIntConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.SMALLINT; }
    public Object convert(String string) { return new Short(string); }
}
