package FI.zentebex.protocol.imap4s;

/**
 * <code>Handler</code> for IMAP4S-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.imap4.Handler {
}
