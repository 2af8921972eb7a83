/*
 * Holds a partly given date and time as ten short values indexed DAY_OF_YEAR through SECOND, where
 * -1 means unset and matches anything. parseStamp fills them from whitespace-separated tokens
 * using the non-lenient patterns in fieldFormats, and toString writes them back with the first
 * pattern of each field. checkCal tests a Calendar against the set values, and changeCal moves a
 * Calendar forward to a later moment that matches them. The pattern and weekday tables are built
 * once, when the class loads.
 */
package FI.zentebex.server;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

//
// Represents date and time, which can be supplied partially. For example
// you can specify something like 10:30 or Tuesday. Missing values match
// anything.
// 

public class Stamp implements Serializable
{
  static final long serialVersionUID = 0; // For serialization only
  
  //
  // Constants for identifying parsed fields
  // 

  public static final int DAY_OF_YEAR = 0;
  public static final int DAY_OF_WEEK = 1;
  public static final int WEEK_OF_MONTH = 2;
  public static final int WEEK_OF_YEAR = 3;
  public static final int YEAR = 4;
  public static final int MONTH = 5;
  public static final int DAY = 6;
  public static final int HOUR = 7;
  public static final int MINUTE = 8;
  public static final int SECOND = 9;
  public static final int LONG_TIME = 10;
  public static final int SHORT_TIME = 11;
  public static final int NUM_OF_FORMATS = 12;
  public static final int NUM_OF_VALUES = 10;

  //
  // Calendar fields matching value indices
  //
  
  static int[] calFields = {
    Calendar.DAY_OF_YEAR,
    Calendar.DAY_OF_WEEK,
    Calendar.WEEK_OF_MONTH,
    Calendar.WEEK_OF_YEAR,
    Calendar.YEAR,
    Calendar.MONTH,
    Calendar.DAY_OF_MONTH,
    Calendar.HOUR_OF_DAY,
    Calendar.MINUTE,
    Calendar.SECOND,
  };
  /**
   * Row i lists the patterns for field i; literal punctuation keeps numeric fields apart, so 15.
   * is a day, 10; an hour, ;30 a minute, ;;45 a second, (45) a day of year, {7} a week of year,
   * [2] a week of month and -03 a month.
   */
  static SimpleDateFormat fieldFormats[][];
  static String[] weekdays, shortWeekdays;
  static {
    try {
      fieldFormats = new SimpleDateFormat[NUM_OF_FORMATS][];

      //
      // This table contains format for each matched format
      //

      fieldFormats[YEAR] = new SimpleDateFormat[] { new SimpleDateFormat("yyyy"), };
      fieldFormats[MONTH] = new SimpleDateFormat[] {
        new SimpleDateFormat("MMM"),
        new SimpleDateFormat("MMMM"),
        new SimpleDateFormat("-MM")
      };
      fieldFormats[DAY] = new SimpleDateFormat[] {
        new SimpleDateFormat("d."),
      };
      fieldFormats[HOUR] = new SimpleDateFormat[] {
        new SimpleDateFormat("HH;"),
      };
      fieldFormats[MINUTE] = new SimpleDateFormat[] {
        new SimpleDateFormat(";mm"),
      };
      fieldFormats[SECOND] = new SimpleDateFormat[] {
        new SimpleDateFormat(";;ss"),
      };
      fieldFormats[DAY_OF_YEAR] = new SimpleDateFormat[] {
        new SimpleDateFormat("(D)"),
      };
      fieldFormats[DAY_OF_WEEK] = new SimpleDateFormat[] {
        new SimpleDateFormat("EEE"),
        new SimpleDateFormat("EEEE")
      };
      fieldFormats[WEEK_OF_YEAR] = new SimpleDateFormat[] {
        new SimpleDateFormat("{w}"),
      };
      fieldFormats[WEEK_OF_MONTH] = new SimpleDateFormat[] {
        new SimpleDateFormat("[W]"),
      };
      fieldFormats[LONG_TIME] = new SimpleDateFormat[] {
        new SimpleDateFormat("HH:mm:ss"),
      };
      fieldFormats[SHORT_TIME] = new SimpleDateFormat[] {
        new SimpleDateFormat("HH:mm"),
      };
      // Non-lenient parsing rejects out-of-range numbers such as 32. instead of rolling them into
      // a later date.
      for (int i = 0; i < NUM_OF_FORMATS; i++) {
        for (int j = 0; j < fieldFormats[i].length; j++)
          fieldFormats[i][j].setLenient(false);
      }
      // The weekday arrays are indexed by the Calendar.DAY_OF_WEEK constants, so a matching index
      // can be stored directly as the weekday value.
      DateFormatSymbols dfs = fieldFormats[DAY_OF_WEEK][0].getDateFormatSymbols();
      weekdays = dfs.getWeekdays();
      shortWeekdays = dfs.getShortWeekdays();
    } catch (Exception e) {
      throw new Error(e.toString());
    }
  }

  //
  // Utility methods
  //

  public static void reset(Stamp stamp) {
    for (int i = 0; i < NUM_OF_VALUES; i++)
      stamp.values[i] = -1;
  }
  
  //
  // This function parses partial date and time given as whitespace
  // separated fields and modifies stamp accordingly
  //

  public static Stamp parseStamp(String source, Stamp stamp) 
       throws ParseException {
    int i, j;
    
    reset(stamp);
    // A lone dot means now plus one second: year through second are all set, while the weekday and
    // week fields stay unset.
    if (source.equals(".")) {

      //
      // Current time
      //

      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, 1);
      stamp.setValue(YEAR, cal.get(Calendar.YEAR));
      stamp.setValue(MONTH, cal.get(Calendar.MONTH));
      stamp.setValue(DAY, cal.get(Calendar.DAY_OF_MONTH));
      stamp.setValue(HOUR, cal.get(Calendar.HOUR_OF_DAY));
      stamp.setValue(MINUTE, cal.get(Calendar.MINUTE));
      stamp.setValue(SECOND, cal.get(Calendar.SECOND));
      return stamp;
    }
    
    Calendar cal = Calendar.getInstance();
    StringTokenizer st = new StringTokenizer(source);
    ParsePosition pos = new ParsePosition(0);
    // Counts tokens from 1, so ParseException reports the token position rather than a character
    // offset; 10:30 foo fails with 2.
    int errorIndex = 1;
    while (st.hasMoreElements()) {
      String text = st.nextToken();
      boolean matched = false;

      //
      // Test all formats
      //

      for (i = 0; i < NUM_OF_FORMATS; i++) {
        for (j = 0; j < fieldFormats[i].length; j++) {
          // Every pattern that consumes the whole token is applied, not just the first; pos is
          // reused, so it is rewound before each attempt, and 10:30:15 tried as HH:mm stops short
          // of the end and is skipped.
          pos.setIndex(0);
          Date date = fieldFormats[i][j].parse(text, pos);
          if (date == null || pos.getIndex() < text.length())
            continue;
          matched = true;
          cal.setTime(date);
          switch (i) {
          case DAY_OF_WEEK:
            // Compares the token, ignoring case, with the short names and then once with the full
            // names (usefull marks that second pass, k = -1 restarts at index 0); if neither
            // matches, DAY_OF_WEEK stays unset although the token counts as matched.
            boolean usefull = false;
            String[] table = shortWeekdays;
            for (int k = 0; ; k++) {
              if (k >= table.length) {
                if (usefull)
                  break;
                usefull = true;
                table = weekdays;
                k = -1;
                continue;
              }
              if (text.equalsIgnoreCase(table[k])) {
                stamp.setValue(DAY_OF_WEEK, k);
                break;
              }
            }
            break;
          case SHORT_TIME:
            // 10:30 sets HOUR 10 and MINUTE 30 and leaves SECOND unset.
            stamp.setValue(HOUR, cal.get(Calendar.HOUR_OF_DAY));
            stamp.setValue(MINUTE, cal.get(Calendar.MINUTE));
            break;
          case LONG_TIME:
            stamp.setValue(HOUR, cal.get(Calendar.HOUR_OF_DAY));
            stamp.setValue(MINUTE, cal.get(Calendar.MINUTE));
            stamp.setValue(SECOND, cal.get(Calendar.SECOND));
            break;
          case MONTH:
            stamp.setValue(MONTH, cal.get(Calendar.MONTH));
            break;
          default:
            // Other single fields are read through calFields, so (45) stores 45 under DAY_OF_YEAR.
            stamp.setValue(i, cal.get(calFields[i]));
          }
        }
      }
      if (!matched)
        throw new ParseException("Invalid field " + text, errorIndex);
      errorIndex++;
    }
    return stamp;
  }

  //
  // Value fields
  //

  public short[] values = new short[NUM_OF_VALUES];;

  //
  // Constructors:
  //   String            - Create and parse string
  //

  public Stamp() {
    // A new short array holds zeros, which are real field values, so every value is marked unset
    // first.
    reset(this);
  }

  public Stamp(String str) throws ParseException {
    parseStamp(str, this);
  }

	public short[] getValues() {
		return values;
	}
  
  //
  // Access routine
  //

  public int getValue(int ind) {
    return values[ind];
  }

  public void setValue(int ind, int val) {
    values[ind] = (short) val;
  }

  /**
   * Compares only indices 0 through HOUR, so minute and second are not checked: a stamp for 10:30
   * accepts any time from 10:00 to 10:59.
   */
  public boolean checkCal(Calendar cal) {
    for (int i = 0; i <= HOUR; i++) {
      if (getValue(i) != -1 && cal.get(calFields[i]) != getValue(i))
	      return false;
    }
    return true;
  }

  /**
   * Sets the stamp's fields on cal in place, rolls it to the requested weekday and week of month,
   * and returns true if it then matches and lies after cal's original time; otherwise it takes one
   * step, chosen below, and checks again. For 10:30 with cal at 12:00, 10:30 today is earlier, so
   * one day is added and 10:30 tomorrow gives true.
   */
  public boolean changeCal(Calendar cal) {
    long current = cal.getTime().getTime();
    for (int i = 0; i <= SECOND; i++) {
      if (getValue(i) != -1)
	      cal.set(calFields[i], getValue(i));
    }
    if (getValue(DAY_OF_WEEK) != -1) {
      for (int i = 0; cal.get(Calendar.DAY_OF_WEEK) != getValue(DAY_OF_WEEK)
	       && i < 7; i++)
	      cal.add(Calendar.DAY_OF_YEAR, 1);
    }
    if (getValue(WEEK_OF_MONTH) != -1) {
      for (int i = 0; cal.get(Calendar.WEEK_OF_MONTH) != getValue(WEEK_OF_MONTH)
	       && i < 4; i++)
	      cal.add(Calendar.WEEK_OF_YEAR, 1);
    }
    if (checkCal(cal) && cal.getTime().getTime() > current)
      return true;
    // Step order: a set day or week of year steps a year, a weekday a week, a week of month a
    // month; otherwise a missing day steps a day, a missing month a month, a missing year a year.
    if (getValue(DAY_OF_YEAR) != -1 || getValue(WEEK_OF_YEAR) != -1)
      cal.add(Calendar.YEAR, 1);
    else if (getValue(DAY_OF_WEEK) != -1)
      cal.add(Calendar.WEEK_OF_YEAR, 1);
    else if (getValue(WEEK_OF_MONTH) != -1)
      cal.add(Calendar.MONTH, 1);
    else if (getValue(DAY) == -1)
      cal.add(Calendar.DAY_OF_YEAR, 1);
    else if (getValue(MONTH) == -1)
      cal.add(Calendar.MONTH, 1);
    else if (getValue(YEAR) == -1)
      cal.add(Calendar.YEAR, 1);
    return checkCal(cal) && cal.getTime().getTime() > current;
  }
  
  //
  // Comparison and display routines
  //

  public boolean equals(Object o) {
    for (int i = 0; i < NUM_OF_VALUES; i++) {
      if (values[i] != ((Stamp) o).values[i])
	      return false;
    }
    return true;
  }

  /**
   * Writes each set value in index order, space-separated, with its field's first pattern or the
   * short weekday name; HOUR 10 and MINUTE 30 give 10; ;30, which parseStamp reads back.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    for (int i = 0; i < NUM_OF_VALUES; i++) {
      int value = getValue(i);
      if (value != -1) {
	      if (sb.length() > 0)
	        sb.append(' ');
	      switch (i) {
	      case DAY_OF_WEEK:
	        sb.append(shortWeekdays[value]);
	        break;
	      default:
	        cal.set(calFields[i], value);
	        sb.append(fieldFormats[i][0].format(cal.getTime()));
	      }
      }
    }
    return sb.toString();
  }
}
