package FI.zentebex.protocol.https;

/**
 * <code>Handler</code> for HTTPS-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.http.Handler {
}
