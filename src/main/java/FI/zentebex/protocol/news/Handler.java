package FI.zentebex.protocol.news;

/**
 * <code>Handler</code> for NEWS-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.nntp.Handler {
}
