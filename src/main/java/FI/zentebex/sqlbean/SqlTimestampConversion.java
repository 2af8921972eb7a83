package FI.zentebex.sqlbean;

/**
 * Expects yyyy-mm-dd hh:mm:ss text; bad forms throw IllegalArgumentException.
 */
class SqlTimestampConversion implements SqlConversion
{
    public int getType() { return java.sql.Types.TIMESTAMP; }
    // Timestamp.valueOf needs a fractional part, so a missing one is filled with zeros
    public Object convert(String string) { return java.sql.Timestamp.valueOf(string.indexOf('.') != -1 ? string : string+".000000000"); }
}
