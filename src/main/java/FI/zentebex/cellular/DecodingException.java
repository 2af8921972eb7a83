/*
 * Checked exception that only carries a message, declared by the value-decoding methods.
 */
package FI.zentebex.cellular;

public class DecodingException extends Exception {

    static final long serialVersionUID = 0L;

    public DecodingException(String s) {
        super(s);
    }

}
