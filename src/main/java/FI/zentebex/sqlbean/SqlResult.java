/*
 * Holds one statement outcome, either a JDBC ResultSet or another value, and reads columns of the
 * ResultSet's current row back as strings. Readers come in two families, by column label and by
 * zero-based index, and each returns null when result is not a ResultSet. No method here moves the
 * cursor, so reads see whatever row the ResultSet is positioned on. Index reads are also bounded
 * by columnCount, which starts at 0, so they yield null until package code sets it. Only the int
 * and generic readers fall back to returning result itself, cast to String, for the empty label or
 * index 0.
 */
package FI.zentebex.sqlbean;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlResult {

  /**
   * Only a ResultSet feeds the typed readers; the fallback readers cast any other value to String.
   */
  Object result = null;
  PreparedStatement statement = null;
  /**
   * Count of readable columns; with 3 columns, index 2 reads JDBC column 3 and index 3 yields
   * null.
   */
  int columnCount = 0;

  public String toString() {
    // Delegates to the held value, so a ResultSet prints its own toString rather than row data.
    return (result!=null ? result.toString() : "<empty>");
  }

  /**
   * Null-safe rendering for object getters: SQL NULL becomes an empty string rather than null.
   */
  final String toString(Object o) { return (o!=null ? o.toString() : ""); }
  /**
   * Decodes with the platform default charset; a NULL column gives an empty string.
   */
  final String toString(byte[] b) { return (b!=null ? new String(b) : ""); }


  public String getStringByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? ((ResultSet)result).getString(columnLabel) : null); }
  /**
   * Primitive getters report SQL NULL as false or 0, so NULL and a real zero read alike.
   */
  public String getBooleanByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getBoolean(columnLabel)) : null); }
  public String getByteByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getByte(columnLabel)) : null); }
  public String getShortByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getShort(columnLabel)) : null); }
  /**
   * For a non-ResultSet result, an empty label returns result cast to String; any other label
   * gives null.
   */
  public String getIntByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getInt(columnLabel)) : (columnLabel.equals("") ? (String)result : null)); }
  public String getLongByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getLong(columnLabel)) : null); }

  public String getFloatByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getFloat(columnLabel)) : null); }
  public String getDoubleByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getDouble(columnLabel)) : null); }
  /**
   * String.valueOf renders a NULL decimal as the text "null", unlike the bytes and date readers,
   * which give an empty string.
   */
  public String getBigDecimalByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? String.valueOf(((ResultSet)result).getBigDecimal(columnLabel)) : null); }

  public String getBytesByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? toString(((ResultSet)result).getBytes(columnLabel)) : null); }

  /**
   * Date, time and timestamp values render through their own toString, e.g. a DATE as yyyy-mm-dd.
   */
  public String getDateByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? toString(((ResultSet)result).getDate(columnLabel)) : null); }
  public String getTimeByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? toString(((ResultSet)result).getTime(columnLabel)) : null); }
  public String getTimestampByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? toString(((ResultSet)result).getTimestamp(columnLabel)) : null); }

  /**
   * Same empty-label fallback as getIntByName; otherwise getObject's value goes through
   * toString(Object).
   */
  public String getColumnByName(String columnLabel) throws SQLException { return (result instanceof ResultSet ? toString(((ResultSet)result).getObject(columnLabel)) : (columnLabel.equals("") ? (String)result : null)); }

  /**
   * Adds one to map the zero-based index onto JDBC's one-based columns, so index 0 reads column 1;
   * a negative index passes the bound check and reaches the driver.
   */
  public String getStringColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? ((ResultSet)result).getString(columnIndex+1) : null); }
  public String getBooleanColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getBoolean(columnIndex+1)) : null); }
  public String getByteColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getByte(columnIndex+1)) : null); }
  public String getShortColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getShort(columnIndex+1)) : null); }
  /**
   * When the ResultSet branch is not taken, index 0 returns result cast to String, mirroring
   * getIntByName's empty label.
   */
  public String getIntColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getInt(columnIndex+1)) : (columnIndex == 0 ? (String)result : null)); }
  public String getLongColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getLong(columnIndex+1)) : null); }

  public String getFloatColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getFloat(columnIndex+1)) : null); }
  public String getDoubleColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getDouble(columnIndex+1)) : null); }
  public String getBigDecimalColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? String.valueOf(((ResultSet)result).getBigDecimal(columnIndex+1)) : null); }

  public String getBytesColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? toString(((ResultSet)result).getBytes(columnIndex+1)) : null); }

  public String getDateColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? toString(((ResultSet)result).getDate(columnIndex+1)) : null); }
  public String getTimeColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? toString(((ResultSet)result).getTime(columnIndex+1)) : null); }
  public String getTimestampColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? toString(((ResultSet)result).getTimestamp(columnIndex+1)) : null); }

  /**
   * Renders getObject's value via toString(Object), with the same index-0 fallback as
   * getIntColumns.
   */
  public String getColumns(int columnIndex) throws SQLException { return (result instanceof ResultSet && columnIndex < columnCount ? toString(((ResultSet)result).getObject(columnIndex+1)) : (columnIndex == 0 ? (String)result : null)); }
}
