package FI.zentebex.sqlbean;

import java.util.Vector;

import javax.servlet.ServletException;

/**
 * A named statement. Its parameters are written in the text as
 * ${name[:Type][=default][!checkStatement]}, where Type is a java.sql.Types name in the case of
 * the Sql*Conversion classes (Integer, VarChar, Date ...; VarChar when left out). Each becomes a
 * JDBC ? marker, so for example
 * "select title from books where id = ${id:Integer=2}" runs as
 * "select title from books where id = ?" with the request parameter id.
 */
class SqlStatement
{
  String statement;
  Vector parameters = new Vector();

  SqlStatement(String text)
  throws ServletException
  {
    StringBuffer sb = new StringBuffer();
    int start = 0, index;

    while ((index = text.indexOf("${", start)) != -1)
    {
      int end = text.indexOf('}', index);

      if (end == -1)
        throw new ServletException("Invalid parameter in statement " + text);

      sb.append(text.substring(start, index)).append('?');
      String declaration = text.substring(index + 2, end);
      SqlParameter sqlParameter = new SqlParameter();
      int mark = declaration.lastIndexOf('!');

      if (mark != -1)
      {
        sqlParameter.checkStatement = declaration.substring(mark + 1).trim();
        declaration = declaration.substring(0, mark);
      }

      if ((mark = declaration.indexOf('=')) != -1)
      {
        sqlParameter.defaultValue = declaration.substring(mark + 1);
        declaration = declaration.substring(0, mark);
      }

      String type = "VarChar";

      if ((mark = declaration.indexOf(':')) != -1)
      {
        type = declaration.substring(mark + 1).trim();
        declaration = declaration.substring(0, mark);
      }

      sqlParameter.name = declaration.trim();

      try
      {
        sqlParameter.conversion = (SqlConversion)Class.forName(
          "FI.zentebex.sqlbean.Sql" + type + "Conversion").newInstance();
      }
      catch (Exception ex)
      {
        throw new ServletException("Unknown type " + type + " in statement " + text);
      }

      parameters.addElement(sqlParameter);
      start = end + 1;
    }

    sb.append(text.substring(start));
    statement = sb.toString();
  }
}
