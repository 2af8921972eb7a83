/*
 * Keeps idle PoolThread objects in a weak map used as a set, and every access synchronizes on that
 * map. reserve starts or unlocks the thread passed in, then returns an idle thread or, when none
 * is idle, a clone bound to this pool. release parks a thread as idle and waits on it with the
 * timeout.
 */
package FI.zentebex;

import java.util.NoSuchElementException;
import java.util.WeakHashMap;

public class ThreadPool
{
  long timeout;
  WeakHashMap<PoolThread, Boolean> pool;

  public ThreadPool()
  {
    timeout = 0;
    pool = new WeakHashMap<>();
  }
  
  public ThreadPool(long timeout)
  {
    this.timeout = timeout;
    pool = new WeakHashMap<>();
  }
  
  public int poolCount()
  {
    return pool.size();
  }
  
  public PoolThread reserve(PoolThread thread)
  {
    if(thread.isAlive())
      thread.unlock();
    else
      thread.start();

    try
    {
      synchronized(pool)
      {
        thread = pool.keySet().iterator().next();
        pool.remove(thread);
        thread.released = false;
      }
    }
    catch(NoSuchElementException e)
    {
      // no idle thread available, make a new one
      thread = (PoolThread)thread.clone();
      thread.pool = this;
    }
    
    return thread;
  }
  
  public boolean release(PoolThread thread) throws InterruptedException
  {
    thread.released = true;
    synchronized(pool)
    {
      pool.put(thread, Boolean.TRUE);
    }
    
    while(true)
    {
      if(thread.lock(timeout))
        return false;
      
      // Here lock returned false: if reserve has meanwhile cleared released, the thread waits
      // again; otherwise it leaves the pool and release returns true.
      synchronized(pool)
      {
        if(!thread.released)
          continue;
        pool.remove(thread);
      }
      return true;
    }
  }
}
