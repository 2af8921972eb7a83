package FI.zentebex.common;

/**
 * A pattern is invalid or already in the pool.
 */
public class REException extends RegexException {

    public REException(String message) {
        super(message);
    }

}
