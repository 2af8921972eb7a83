package FI.zentebex.protocol.smailto;

/**
 * <code>Handler</code> for SMAILTO-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.smtp.Handler {
}
