/*
 * Checked exception that carries only a message string.
 */
package FI.zentebex.cellular;

public class InitializationException extends java.lang.Exception {
    
    static final long serialVersionUID = 0L;
    
    public InitializationException(String msg) {
        super(msg);
    }
}
