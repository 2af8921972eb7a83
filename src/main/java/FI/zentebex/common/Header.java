package FI.zentebex.common;

/**
 * An immutable header field: a name and its value. The name "" holds a status or request line.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Header(String name, int value) {
        this(name, String.valueOf(value));
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Names are compared ignoring case, values exactly.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Header)) return false;
        Header h = (Header) o;
        return this.name.equalsIgnoreCase(h.name) &&
            (this.value == null ? h.value == null : this.value.equals(h.value));
    }

    public int hashCode() {
        return this.name.toLowerCase().hashCode() * 31 + (this.value == null ? 0 : this.value.hashCode());
    }

}
