package FI.zentebex.common;

/**
 * A pattern could not be used.
 */
public class RegexException extends Exception {

    public RegexException(String message) {
        super(message);
    }

}
