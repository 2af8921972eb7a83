package FI.zentebex.protocol.pop3s;

/**
 * <code>Handler</code> for POP3S-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.pop3.Handler {
}
