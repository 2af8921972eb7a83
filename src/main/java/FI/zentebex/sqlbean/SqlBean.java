/*
 * Runs named SQL statements over JDBC for a servlet and returns row columns as strings. Settings
 * come from servlet init parameters: setServletConfig builds one shared parent bean per
 * ServletConfig, and each getter here falls back to that parent when its own value is null.
 * processRequest must run before any getResults call. It stores the request whose parameters feed
 * statement bindings, opens the connection and runs the database init script the first time a
 * database name is seen. getResults executes a statement, caches it under a result name and moves
 * its cursor on later calls; close releases every cached statement, result set and the connection.
 */
package FI.zentebex.sqlbean;

import FI.zentebex.common.Support;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class SqlBean
{
  /**
   * Parent beans keyed by ServletConfig and shared by all instances, so a config's init parameters
   * are parsed only once.
   */
  static Hashtable             sqlBeans   = new Hashtable();
  /**
   * Database names whose init script has already been started; static, so the script runs at most
   * once per name across all beans.
   */
  static Hashtable             databases  = new Hashtable();
  /**
   * Named SqlStatement objects in a static table, so a statement set through any bean is visible
   * to every bean, the parent included.
   */
  static Hashtable             statements = new Hashtable();
  Connection                   connection = null;
  /**
   * Maps a list name to a Vector of trimmed, comma-separated items.
   */
  HashMap                      customLists = new HashMap();
  /**
   * Executed results keyed by result name; an entry stays until its cursor runs past the last row
   * or until close runs.
   */
  HashMap                      results     = new HashMap();
  /**
   * Set by processRequest; setParameters reads bind values from it, so no statement can run before
   * a request is processed.
   */
  HttpServletRequest           req;
  Properties                   info        = new Properties();
  ServletConfig                servletConfig = null;
  ServletContext               servletContext = null;
  /**
   * Parent bean from sqlBeans; getDatabase, getUrl, getInfo, getDbInitFilename and getCustomList
   * fall back to it.
   */
  SqlBean                      sqlBean = null;
  String                       action, database, dbInitFilename;
  String                       url;
  String                       view = "";
  boolean                      returnEmpty = false, update, verbose = false;
  /**
   * A maxRows of -1 leaves the driver's row limit untouched.
   */
  int                          loopCount = 0, maxRows = -1;

  public void setAction(String value) { action = value; }
  public String getAction() { return action; }

  /**
   * StringTokenizer skips empty tokens, so "a, b,,c" stores three items: a, b, c. A later call
   * with the same name replaces the whole list.
   */
  public void setCustomList(String name, String value)
  {
    Vector vector = new Vector();
    StringTokenizer st = new StringTokenizer(value, ",");

    while (st.hasMoreTokens())
      vector.addElement(st.nextToken().trim());

    customLists.put(name, vector);
  }

  /**
   * An index past this bean's list, or a missing list, falls through to the parent's list and then
   * to null.
   */
  public String getCustomList(String name, int i)
  {
    Vector vector = (Vector)customLists.get(name);

    if (vector != null && i < vector.size())
      return (String)vector.elementAt(i);

    if (sqlBean != null)
      return sqlBean.getCustomList(name, i);

    return null;
  }

  public void setDatabase(String value) { database = value; }

  public String getDatabase()
  {
    if (database != null)
      return database;

    if (sqlBean != null)
      return sqlBean.getDatabase();

    return null;
  }

  public void setDbInitFilename(String value) { dbInitFilename = value; }

  public String getDbInitFilename()
  {
    if (dbInitFilename != null)
      return dbInitFilename;

    if (sqlBean != null)
      return sqlBean.getDbInitFilename();

    return null;
  }

  /**
   * Instantiating each class lets the JDBC driver register itself with DriverManager. The first
   * name that fails throws, and the names after it are not loaded.
   */
  public void setDriverClasses(String value)
  throws ClassNotFoundException, InstantiationException,
    IllegalAccessException
  {
    StringTokenizer st = new StringTokenizer(value, ",");

    while (st.hasMoreTokens())
    {
      Class.forName(st.nextToken().trim()).newInstance();
    }
  }

  public void setInfo(String name, String value)
  { info.put(name, value); }

  public String getInfo(String name)
  {
    String value = (String)info.get(name);

    if (value != null)
      return value;

    if (sqlBean != null)
      return sqlBean.getInfo(name);

    return null;
  }

  public void setLoopCount(int value) { loopCount = value; }
  public int getLoopCount() { return loopCount; }
  public void setMaxRows(int value) { maxRows = value; }
  public int getMaxRows() { return maxRows; }
  public void setReturnEmpty(boolean value) { returnEmpty = value; }
  public boolean getReturnEmpty() { return returnEmpty; }

  /**
   * Parsing happens in the SqlStatement constructor; a statement with the same name is replaced
   * for every bean, since the table is static.
   */
  public synchronized void setStatement(String name, String statement)
  throws ServletException
  {
    statements.put(name, new SqlStatement(statement));
  }

  public void setUrl(String value) { url = value; }

  public String getUrl()
  {
    if (url != null)
      return url;

    if (sqlBean != null)
      return sqlBean.getUrl();

    return null;
  }

  /**
   * Turning verbose off does not reset the DriverManager log writer set by an earlier call.
   */
  public void setVerbose(boolean value)
  {
    verbose = value;

    if (verbose)
      DriverManager.setLogWriter(new PrintWriter(new
        OutputStreamWriter(System.out)));
  }

  public boolean getVerbose()
  { return verbose; }

  /**
   * Gives the millisecond time of the first of January of the current year; the current time of
   * day is kept, not reset to midnight.
   */
  long year()
  {
    Calendar calendar = Calendar.getInstance();

    calendar.setTime(new Date());
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, Calendar.JANUARY);
    return calendar.getTime().getTime();
  }

  /**
   * Walks the parameters from last to first, binding vector element k at JDBC index k + 1. A
   * parameter with a checkStatement first runs that statement afresh and fails with a
   * ServletException unless it returns a row. A missing or empty request value uses the
   * parameter's default, or binds SQL NULL of the conversion's type when there is no default.
   */
  void setParameters(PreparedStatement preparedStatement, Vector parameters)
  throws ServletException, SQLException
  {
    for (int i = parameters.size(); i > 0; i--)
    {
      SqlParameter sqlParameter = (SqlParameter)parameters.elementAt(i - 1);

      if (sqlParameter.checkStatement != null)
      {
        SqlResult checkResult = getResults(sqlParameter.checkStatement, 0);
        if (checkResult == null || checkResult.result == null)
          throw new ServletException(sqlParameter.name +
            " must have already entry");
      }

      String[] values = req.getParameterValues(sqlParameter.name);
      String value;

      if (values == null || values.length == 0 || values[0].equals(""))
      {
        if (sqlParameter.defaultValue == null)
        {
          preparedStatement.setNull(i, sqlParameter.conversion.getType());
          if (verbose)
            servletContext.log("Setting parameter " + i + " to null");
          continue;
        }

        value = sqlParameter.defaultValue;
      }
      else
        value = values[0];

      if (verbose)
        servletContext.log("Setting parameter " + i + " to " + value);

      // A type with no case below leaves its parameter unbound.
      switch (sqlParameter.conversion.getType())
      {
      case Types.BIGINT :
        preparedStatement.setLong(i, new Long(value).longValue());
        break;
      case Types.BINARY :
      case Types.LONGVARBINARY :
      case Types.VARBINARY :
        preparedStatement.setBytes(i, value.getBytes());
        break;
      case Types.BIT :
        preparedStatement.setBoolean(i, new Boolean(value).booleanValue());
        break;
      case Types.CHAR :
      case Types.LONGVARCHAR :
      case Types.VARCHAR :
        // For text types, repeated request values are joined with commas, so name=a&name=b binds
        // "a,b"; every other type uses only the first value.
        if (values != null && values.length > 1)
        {
          StringBuffer sb = new StringBuffer();
          for (int index = 0; index < values.length; index++)
          {
            if (sb.length() > 0)
              sb.append(',');
            sb.append(values[index]);
          }
          preparedStatement.setString(i, sb.toString());
        }
        else
          preparedStatement.setString(i, value);
        break;
      case Types.NULL :
        preparedStatement.setNull(i, Types.NULL);
        break;
      case Types.DECIMAL :
      case Types.NUMERIC :
        preparedStatement.setBigDecimal(i, new BigDecimal(value));
        break;
      case Types.INTEGER :
        preparedStatement.setInt(i, new Integer(value).intValue());
        break;
      case Types.SMALLINT :
        preparedStatement.setShort(i, new Short(value).shortValue());
        break;
      case Types.DOUBLE :
        preparedStatement.setDouble(i, new Double(value).doubleValue());
        break;
      case Types.FLOAT :
      case Types.REAL :
        preparedStatement.setFloat(i, new Float(value).floatValue());
        break;
      case Types.DATE :
        // "$now" and "$year" are matched ignoring case; an empty default gives epoch zero, and any
        // other text must suit Date.valueOf, so a malformed value throws IllegalArgumentException.
        preparedStatement.setDate(i, value.equals("") ?
          new java.sql.Date(0) :
          value.equalsIgnoreCase("$now") ?
          new java.sql.Date(System.currentTimeMillis()) :
          value.equalsIgnoreCase("$year") ?
          new java.sql.Date(year()) : java.sql.Date.valueOf(value));
        break;
      case Types.TIME :
        preparedStatement.setTime(i, value.equals("") ? new Time(0) :
        value.equalsIgnoreCase("$now") ?
          new Time(System.currentTimeMillis()) :
          value.equalsIgnoreCase("$year") ?
          new Time(year()) : Time.valueOf(value));
        break;
      case Types.TIMESTAMP :
        // Timestamp.valueOf needs a fractional-seconds part here, so a value with no dot gets nine
        // zero digits appended before parsing.
        preparedStatement.setTimestamp(i, value.equals("") ?
          new Timestamp(0) : value.equalsIgnoreCase("$now") ?
          new Timestamp(System.currentTimeMillis()) :
          value.equalsIgnoreCase("$year") ?
          new Timestamp(year()) :
          Timestamp.valueOf(value.indexOf('.') != -1 ? value :
            value + ".000000000"));
        break;
      }
    }
  }

  /**
   * Finds the statement in the static table, fills in placeholders, prepares it, binds request
   * parameters and executes it into a new SqlResult. The incoming sqlResult argument is only
   * reused as a scratch variable for placeholder lookups.
   */
  SqlResult executeStatement(String name, SqlResult sqlResult)
  throws ServletException, SQLException
  {
    SqlStatement sqlStatement = (SqlStatement)statements.get(name);

    if (sqlStatement == null)
    {
      sqlStatement = sqlBean != null ?
        (SqlStatement)sqlBean.statements.get(name) : null;

      if (sqlStatement == null)
        throw new ServletException("Unknown statement " + name);
    }

    int start = 0, index;
    StringBuffer sb = new StringBuffer();

    // Replace each {result,column} placeholder with the quoted column value of an earlier result
    while ((index = sqlStatement.statement.indexOf('{', start)) != -1)
    {
      try
      {
        // index++ moves past the opening brace, so the token text starts right after it.
        sb.append(sqlStatement.statement.substring(start, index++));

        if ((start = sqlStatement.statement.indexOf('}', index)) == -1)
          throw new ServletException("Invalid statement format " +
            sqlStatement.statement);

        StringTokenizer st = new StringTokenizer(sqlStatement.
          statement.substring(index, start), ",");
        // A placeholder with no comma makes the second nextToken throw NoSuchElementException.
        String tokenSqlResult = st.nextToken().trim();
        String tokenColumn = st.nextToken().trim();

        if ((sqlResult = (SqlResult)results.get(tokenSqlResult)) == null)
          throw new ServletException("No results for " + tokenSqlResult);

        Object object;

        // A column token starting with a digit is read as a column index, anything else as a
        // column name: {users,2} versus {users,email}.
        if (Character.isDigit(tokenColumn.charAt(0)))
          object = sqlResult.getColumns(Integer.parseInt(tokenColumn));
        else
          object = sqlResult.getColumnByName(tokenColumn);

        sb.append("'").append(Support.replace(object.toString(), "'", "''")).append("'");
        // Steps past the closing brace so copying resumes after the placeholder.
        start++;
      }
      catch (SQLException sqle)
      {
        // A failed column read clears the referenced earlier result and returns null instead of
        // throwing.
        if (verbose)
          servletContext.log(sqle.toString(), sqle);
        if (sqlResult != null)
          sqlResult.result = null;
        return null;
      }
    }

    sb.append(sqlStatement.statement.substring(start));

    String statementString = sb.toString();

    if (verbose)
      servletContext.log("Executing statement " + statementString);

    sqlResult = new SqlResult();

    // Only text beginning with lowercase "call " is prepared as a CallableStatement.
    if (statementString.startsWith("call "))
      sqlResult.statement = connection.prepareCall(statementString);
    else
      sqlResult.statement = connection.prepareStatement(statementString);

    if (maxRows > -1)
      sqlResult.statement.setMaxRows(maxRows);

    setParameters(sqlResult.statement, sqlStatement.parameters);
    
    try
    {
      // Text starting with "select" in any case runs as a query and records its column count;
      // anything else runs as an update, and the affected row count is stored as a String, e.g.
      // "3".
      if (sqlStatement.statement.regionMatches(true, 0, "select", 0,
        "select".length()))
      {
        sqlResult.result = sqlResult.statement.executeQuery();
        sqlResult.columnCount = ((ResultSet)sqlResult.result).
          getMetaData().getColumnCount();
      }
      else
        sqlResult.result = String.valueOf(sqlResult.statement.executeUpdate());
        
      return sqlResult;
    }
    catch (SQLException sqle)
    {
      try
      {
        // Close failures, and drivers that do not implement close, are ignored so the original
        // SQLException is the one rethrown.
        sqlResult.statement.close();
      }
      catch (AbstractMethodError ame)
      {}
      catch (UnsupportedOperationException uoe)
      {}
      catch (SQLException sqle2)
      {}
      
      throw sqle;
    }
  }

  /**
   * The index i picks the mode. With 0 the statement runs afresh, replacing any cached result, and
   * the cursor moves to row one. With -1 the cached result comes back without moving. Any other
   * value advances the cached cursor by one row, running the statement first if nothing is cached.
   * A name "stmt/res" caches statement stmt under res, so one statement can feed several cursors;
   * "stmt/" always executes and caches under stmt.
   */
  public SqlResult getResults(String name, int i)
  throws ServletException, SQLException
  {
    // Without a connection, for example after a request with no parameters, only i == 0 with
    // returnEmpty yields an empty SqlResult.
    if (connection == null)
    {
      if (i == 0 && returnEmpty)
        return new SqlResult();

      return null;
    }

    if (verbose)
      servletContext.log("Getting results of " + name);

    int j = name.lastIndexOf('/');
    String sqlResultName;

    if (j != -1)
    {
      sqlResultName = name.substring(j + 1).trim();
      name = name.substring(0, j).trim();
    }
    else
      sqlResultName = name;

    SqlResult sqlResult;

    if (sqlResultName.equals(""))
    {
      sqlResult = null;
      sqlResultName = name;
    }
    else
      sqlResult = (SqlResult)results.get(sqlResultName);

    if (sqlResult != null && i != 0)
    {
      // A cached result whose cursor or column read already failed gives null until it is executed
      // again with i == 0.
      if (sqlResult.result == null)
        return null;

      if (i == -1)
        return sqlResult;
    }
    else
    {
      sqlResult = executeStatement(name, sqlResult);
      results.put(sqlResultName, sqlResult);
    }

    // Update results hold a String and skip the cursor step. For a two-row query, i = 0 gives row
    // one, i = 1 row two, and i = 2 finds no row: the statement and result set are closed, the
    // entry is removed and null is returned.
    if (sqlResult.result instanceof ResultSet)
    {
      if (!((ResultSet)sqlResult.result).next())
      {
        try
        {
          if (sqlResult.statement != null)
          {
            sqlResult.statement.close();
            sqlResult.statement = null;
          }
        }
        catch (AbstractMethodError ame)
        {}
        catch (UnsupportedOperationException uoe)
        {}
        catch (SQLException sqle)
        {}
        finally
        {
          try
          {
            ((ResultSet)sqlResult.result).close();
          }
          catch (AbstractMethodError ame)
          {}
          catch (UnsupportedOperationException uoe)
          {}
          catch (SQLException sqle)
          {}
          finally
          {
            sqlResult.result = null;
            results.remove(sqlResultName);
            sqlResult = null;
          }
        }

        // The empty SqlResult stands in only for the first fetch; later fetches past the end still
        // return null.
        if (i == 0 && returnEmpty)
          sqlResult = new SqlResult();
      }
    }

    if (verbose)
      servletContext.log("Returning result " + sqlResult + " with row " + i);

    return sqlResult;
  }

  public SqlResult getResult(String name, int i)
  throws ServletException, SQLException
  {
    // Any nonzero index becomes -1, so the cached current row is read without advancing; 0 still
    // runs the statement anew.
    return getResults(name, i == 0 ? 0 : -1);
  }

  /**
   * The index does double duty: 0 runs the statement and reads column 0, while any other value
   * reads column i of the cached current row, with -1 meaning column 0. The typed variants below
   * follow the same rule.
   */
  public String getStringResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getStringColumns(i == -1 ? 0 : i) : null;
  }

  public String getBooleanResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getBooleanColumns(i == -1 ? 0 : i) : null;
  }

  public String getByteResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getByteColumns(i == -1 ? 0 : i) : null;
  }

  public String getShortResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getShortColumns(i == -1 ? 0 : i) : null;
  }

  public String getIntResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getIntColumns(i == -1 ? 0 : i) : null;
  }

  public String getLongResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getLongColumns(i == -1 ? 0 : i) : null;
  }

  public String getFloatResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getFloatColumns(i == -1 ? 0 : i) : null;
  }

  public String getDoubleResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getDoubleColumns(i == -1 ? 0 : i) : null;
  }

  public String getBigDecimalResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getBigDecimalColumns(i == -1 ? 0 : i) : null;
  }

  public String getBytesResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getBytesColumns(i == -1 ? 0 : i) : null;
  }

  public String getDateResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getDateColumns(i == -1 ? 0 : i) : null;
  }

  public String getTimeResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getTimeColumns(i == -1 ? 0 : i) : null;
  }

  public String getTimestampResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getTimestampColumns(i == -1 ? 0 : i) :
      null;
  }

  public String getColumnResults(String name, int i)
  throws ServletException, SQLException
  {
    SqlResult result = getResult(name, i);

    return result != null ? result.getColumns(i == -1 ? 0 : i) : null;
  }

  /**
   * The single-argument forms pass -1, reading column 0 of the cached current row without
   * executing or advancing.
   */
  public String getStringResult(String name)
  throws ServletException, SQLException
  { return getStringResults(name, -1); }

  public String getBooleanResult(String name)
  throws ServletException, SQLException
  { return getBooleanResults(name, -1); }

  public String getByteResult(String name)
  throws ServletException, SQLException
  { return getByteResults(name, -1); }

  public String getShortResult(String name)
  throws ServletException, SQLException
  { return getShortResults(name, -1); }

  public String getIntResult(String name)
  throws ServletException, SQLException
  { return getIntResults(name, -1); }

  public String getLongResult(String name)
  throws ServletException, SQLException
  { return getLongResults(name, -1); }

  public String getFloatResult(String name)
  throws ServletException, SQLException
  { return getFloatResults(name, -1); }

  public String getDoubleResult(String name)
  throws ServletException, SQLException
  { return getDoubleResults(name, -1); }

  public String getBigDecimalResult(String name)
  throws ServletException, SQLException
  { return getBigDecimalResults(name, -1); }

  public String getBytesResult(String name)
  throws ServletException, SQLException
  { return getBytesResults(name, -1); }

  public String getDateResult(String name) throws ServletException,
    SQLException
  { return getDateResults(name, -1); }

  public String getTimeResult(String name) throws ServletException,
    SQLException
  { return getTimeResults(name, -1); }

  public String getTimestampResult(String name) throws ServletException,
    SQLException
  { return getTimestampResults(name, -1); }

  public String getColumnResult(String name) throws ServletException,
    SQLException
  { return getColumnResults(name, -1); }

  public void setView(String value) { view = value; }
  public String getView() { return view; }
  
  /**
   * Handles init parameter names shaped "sql:setting[:key]", e.g. "sql:statement:findUser" stores
   * a statement named findUser and "sql:info:user" sets the connection property user. Names with
   * another prefix are ignored; the prefix is matched ignoring case, but the setting name is
   * case-sensitive. customList, info and statement need the third token, or NoSuchElementException
   * is thrown.
   */
  public void setServlet(String name, String value)
  throws ServletException, ClassNotFoundException, InstantiationException,
    IllegalAccessException
  {
    StringTokenizer st = new StringTokenizer(name, ":");

    if (st.hasMoreTokens() && st.nextToken().equalsIgnoreCase("sql"))
    {
      String newValue = Support.decode(value);

      if (verbose)
        servletContext.log("setServlet " + name + " to " + newValue);

      name = st.nextToken().trim();
      if (name.equals("customList"))
        setCustomList(st.nextToken(), newValue);
      else
      if (name.equals("database"))
        setDatabase(newValue);
      else
      if (name.equals("dbInitFilename"))
        setDbInitFilename(newValue);
      else
      if (name.equals("driverClasses"))
        setDriverClasses(newValue);
      else
      if (name.equals("info"))
        setInfo(st.nextToken(), newValue);
      else
      if (name.equals("statement"))
        setStatement(st.nextToken(), newValue);
      else
      if (name.equals("url"))
        setUrl(newValue);
      else
        throw new ServletException("Unknown sql bean servlet parameter " +
          name);
    }
  }

  /**
   * A null config does nothing. Verbose is turned on by the init parameter or by the context
   * attribute; == only matches the Boolean.TRUE instance itself.
   */
  public void setServletConfig(ServletConfig servletConfig)
  throws ServletException, ClassNotFoundException, ParseException,
    InstantiationException, IllegalAccessException
  {
    if (servletConfig == null)
      return;

    this.servletContext = servletConfig.getServletContext();

    if (Support.isTrue(servletConfig.getInitParameter("verbose"), "verbose") ||
      servletContext.getAttribute("FI.zentebex.server.W3Context/verbose") == Boolean.TRUE)
      setVerbose(true);

    // A parent already built for this config is reused as is.
    if ((sqlBean = (SqlBean)sqlBeans.get(servletConfig)) != null)
      return;

    sqlBean = new SqlBean();
    sqlBean.servletContext = servletContext;

    if (getVerbose())
      sqlBean.setVerbose(true);

    for (Enumeration initParameterNames = servletConfig.
      getInitParameterNames(); initParameterNames.hasMoreElements();)
    {
      String initParameterName = (String)initParameterNames.nextElement();

      sqlBean.setServlet(initParameterName, servletConfig.
        getInitParameter(initParameterName));
    }

    // The parent is cached only after every init parameter has been applied; if one throws,
    // nothing is cached and the next call builds the parent again.
    sqlBeans.put(servletConfig, sqlBean);
  }

  /**
   * A request with no parameters returns at once and leaves the connection null. Connection
   * properties come from this bean's info, or from the parent's when this bean has none.
   */
  public void processRequest(HttpServletRequest req) throws IOException,
    ServletException, SQLException, ParseException
  {
    if (!req.getParameterNames().hasMoreElements())
      return;

    this.req = req;
    setAction(req.getParameter("action"));

    String tempValue = req.getParameter("view");

    if (tempValue != null)
      setView(tempValue);

    Properties connectionProperties = info.isEmpty() && sqlBean != null ?
      sqlBean.info : info;

    if (verbose)
      servletContext.log("Getting connection to " + getUrl() +
        " with info " + connectionProperties.keySet());

    // The connection opens before the database check, so close must still be called when the
    // checks below throw.
    connection = DriverManager.getConnection(getUrl(), connectionProperties);

    // The configured database names the init script's run; a request cannot choose it.
    if ((tempValue = getDatabase()) == null)
      throw new ServletException("Database not specified");

    if (databases.containsKey(tempValue))
      return;

    // The name is recorded before the script runs, so a script that fails is not retried for that
    // name.
    databases.put(tempValue, Boolean.TRUE);

    Reader reader = null;

    try
    {
      reader = new BufferedReader(new FileReader(getDbInitFilename()));
      Support.initializeDatabase(connection, reader, getDbInitFilename(), servletContext, null, verbose);
    }
    finally
    {
      if (reader != null)
        reader.close();
    }
  }

  /**
   * Closes every cached statement and result set, ignoring per-item errors and drivers that do not
   * implement close, then closes the connection in the finally block even if the loop throws.
   */
  public void close()
  {
    try
    {
      SqlResult sqlResult;

      for (Iterator it = results.values().iterator(); it.hasNext();)
      {
        sqlResult = (SqlResult)it.next();

        try
        {
          if (sqlResult.statement != null)
            sqlResult.statement.close();
        }
        catch (AbstractMethodError ame)
        {}
        catch (UnsupportedOperationException uoe)
        {}
        catch (SQLException sqle)
        {}
        finally
        {
          try
          {
            if (sqlResult.result instanceof ResultSet)
              ((ResultSet)sqlResult.result).close();
          }
          catch (AbstractMethodError ame)
          {}
          catch (UnsupportedOperationException uoe)
          {}
          catch (SQLException sqle)
          {}
        }
      }
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (SQLException sqle)
        {}
      }
    }
  }

  /**
   * Loads one driver class by name and prints every driver registered with DriverManager.
   */
  public static void main(String[] args) throws Exception
  {
    Class.forName("jdbc.odbc.JdbcOdbcDriver").newInstance();
    for (Enumeration e = DriverManager.getDrivers(); e.hasMoreElements();)
      System.out.println(e.nextElement());
  }
}
