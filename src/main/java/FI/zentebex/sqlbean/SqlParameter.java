package FI.zentebex.sqlbean;

/**
 * One parameter of a statement: the request parameter it comes from, its SQL type, the value
 * used when the request has none (null binds SQL NULL) and the name of a statement that must
 * return a row before this one runs.
 */
class SqlParameter
{
  String        name;
  SqlConversion conversion;
  String        defaultValue;
  String        checkStatement;
}
