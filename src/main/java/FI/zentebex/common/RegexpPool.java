package FI.zentebex.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A pool of patterns, each mapped to a value. In a pattern '*' stands for any run of
 * characters and everything else for itself; a pattern matches a whole string.
 */
public class RegexpPool {

    /** Pattern to its compiled form and value, in the order added. */
    private final Map<String, Object[]> pool;

    public RegexpPool() {
        pool = new LinkedHashMap<String, Object[]>();
    }

    /**
     * @exception REException when the pattern is already in the pool
     */
    public synchronized void add(String pattern, Object value) throws REException {
        if (pool.containsKey(pattern)) throw new REException("Pattern " + pattern + " already in pool");
        StringBuilder regex = new StringBuilder();
        int i = 0, j;
        while ((j = pattern.indexOf('*', i)) != -1) {
            if (j > i) regex.append(Pattern.quote(pattern.substring(i, j)));
            regex.append(".*");
            i = j + 1;
        }
        if (i < pattern.length()) regex.append(Pattern.quote(pattern.substring(i)));
        pool.put(pattern, new Object[] {Pattern.compile(regex.toString(), Pattern.DOTALL), value});
    }

    /**
     * The value of the matching pattern with the most literal characters, or null.
     */
    public synchronized Object match(String s) {
        Object value = null;
        int best = -1;
        for (Iterator<Map.Entry<String, Object[]>> i = pool.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Object[]> e = i.next();
            int literal = e.getKey().replace("*", "").length();
            if (literal > best && ((Pattern)e.getValue()[0]).matcher(s).matches()) {
                best = literal;
                value = e.getValue()[1];
            }
        }
        return value;
    }

    public synchronized Object delete(String pattern) {
        Object[] entry = pool.remove(pattern);
        return entry != null ? entry[1] : null;
    }

}
