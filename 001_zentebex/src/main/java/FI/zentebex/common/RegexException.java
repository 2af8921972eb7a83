package FI.zentebex.common;

/**
 * A pattern could not be used.
 */
public class RegexException extends Exception {

    public RegexException() {
        throw new UnsupportedOperationException();
    }

    public RegexException(String message) {
        throw new UnsupportedOperationException();
    }

}
