/*
 * Holds the thread pool that cache filling threads are released back to.
 */
package FI.zentebex;

class CachePool {

    ThreadPool threadPool;
    PoolThread poolThread;

}
