package FI.zentebex;

/**
 * This interface callback allows custom action before going to a 
 * new page, handling e.g. redirecting actions.
 *
 * @see OwnURLConnection
 */

public interface Checking {

    /**
     * A callback invoked when a connection is being redirected.
     *
     * @param connection Connection being redirected.
     */

    public void redirecting(OwnURLConnection connection);

}

// EOF
