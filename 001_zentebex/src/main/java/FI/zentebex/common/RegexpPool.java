package FI.zentebex.common;

/**
 * A pool of patterns, each mapped to a value.
 */
public class RegexpPool {

    public RegexpPool() {
        throw new UnsupportedOperationException();
    }

    public void add(String pattern, Object value) throws REException {
        throw new UnsupportedOperationException();
    }

    public Object match(String s) {
        return null;
    }

    public Object delete(String pattern) {
        return null;
    }

}
