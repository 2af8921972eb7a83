package FI.zentebex.common;

/**
 * A binary lock that one thread can release for another.
 */
public class OwnLock {

    public OwnLock(boolean locked) {
        throw new UnsupportedOperationException();
    }

    public void lock() throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public void unlock() {
        throw new UnsupportedOperationException();
    }

}
