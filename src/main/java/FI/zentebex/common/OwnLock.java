package FI.zentebex.common;

/**
 * A binary lock that one thread can release for another.
 */
public class OwnLock {

    private boolean locked;

    public OwnLock(boolean locked) {
        this.locked = locked;
    }

    /**
     * Waits until the lock is free, then takes it.
     */
    public synchronized void lock() throws InterruptedException {
        while (locked) wait();
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

}
