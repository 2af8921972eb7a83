/*
 * Checked exception that only carries a message; complete wraps it in an IOException.
 */
package FI.zentebex.cellular;

public class EncodingException extends Exception {

    static final long serialVersionUID = 0L;

    public EncodingException(String s) {
        super(s);
    }

}
