/*
 * Pairs a java.sql.Types code with a parser that turns text into that type's value.
 */
package FI.zentebex.sqlbean;

interface SqlConversion
{
    abstract int getType();
    abstract Object convert(String string);
}
