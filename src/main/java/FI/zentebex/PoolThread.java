/*
 * Base for threads handed out by a pool through a lock flag: lock waits for unlock and then claims
 * the flag, while subclasses supply run and clone.
 */
package FI.zentebex;

abstract public class PoolThread
  extends Thread
  implements Cloneable {

  ThreadPool pool;
  /**
   * locked starts true, so lock blocks until the first unlock.
   */
  volatile boolean locked = true, released = false;

  /**
   * Waits only once: if the timeout passes, or another waiter claims the flag first, it returns
   * false; a timeout of zero or less waits without limit.
   */
  synchronized boolean lock(
    long timeout)

    throws InterruptedException {

    if (locked) {
      if (timeout > 0)
        wait(timeout);
      else
        wait();
    } // if

    if (locked)
      return false;
    else {
      locked = true;
      return true;
    } // else

  } // lock

  synchronized void unlock() {
    locked = false;
    notifyAll();
  } // unlock

  public PoolThread() {
    super();
  } // PoolThread

  public PoolThread(
    Runnable target) {

    super(target);
  } // PoolThread

  public PoolThread(
    ThreadGroup group,
    Runnable target) {

    super(group, target);
  } // PoolThread

  public PoolThread(
    String name) {

    super(name);
  } // PoolThread

  public PoolThread(
    ThreadGroup group,
    String name) {

    super(group, name);
  } // PoolThread

  public PoolThread(
    ThreadGroup group,
    Runnable target,
    String name) {

    super(group, target, name);
  } // PoolThread

  abstract public Object clone();
  abstract public void run();

  @Override
  protected void finalize()
    { interrupt(); }

} // PoolThread
