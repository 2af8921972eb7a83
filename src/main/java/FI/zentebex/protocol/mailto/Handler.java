package FI.zentebex.protocol.mailto;

/**
 * <code>Handler</code> for MAILTO-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.smtp.Handler {
}
