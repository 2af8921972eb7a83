package FI.zentebex.common;

/**
 * An immutable header field: a name and its value. The name "" holds a status or request line.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public Header(String name, int value) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public boolean equals(Object o) {
        throw new UnsupportedOperationException();
    }

    public int hashCode() {
        throw new UnsupportedOperationException();
    }

}
