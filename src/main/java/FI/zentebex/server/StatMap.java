/*
 * Sorts LogRecord statistics by their String keys using the shared Support.stringComparator
 * ordering.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.util.TreeMap;

//
// TreeMap, which contains statistics records
//

class StatMap extends TreeMap<String, LogRecord>
{
  static final long serialVersionUID = 0;

  StatMap() {
    super(Support.stringComparator);
  }
}
