/*
 * Runs on a pooled thread and copies a connection's entity body into a pipe for a local reader
 * and, when caching, into a cache file, or into the file alone in fill-only mode. A resumable
 * incomplete file first has its cached bytes from the requested offset sent to the pipe, and new
 * network bytes are then appended. Socket failures reconnect with a Range request under the same
 * retry rule as the stream class. With autoCaches, a failed pipe write switches the job to
 * fill-only. setup must bind a connection before run, and after each job the thread offers itself
 * back to the cache pool.
 */
package FI.zentebex;

import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;

class CacheFillingThread
  extends PoolThread {

    OwnURLConnection uc;
    HeaderList headerList;
    HeaderList requestHeaderFields;
    InputStream source;
    OwnFile cacheFile;
    /**
     * Reading end of the pipe. On failure it is closed and notified under its own monitor, so a
     * thread waiting on it wakes.
     */
    PipedInputStream in;
    /**
     * Written only by this thread and closed after a complete transfer, so the reader sees end of
     * stream.
     */
    PipedOutputStream out;
    boolean cacheHeaders;
    /**
     * When true nothing goes to the pipe and the body only fills the cache file. It can be
     * switched on in the middle of a transfer.
     */
    boolean fillCaches;
    boolean useCaches;
    int contentLength;
    long lastModified;

    CacheFillingThread(OwnURLConnection uc){

        // Joins the cache thread group and takes the name of the thread that creates it.
        super(OwnURLConnection.cacheGroup, currentThread().getName());

        if (uc != null){
            setup(uc);
        }
    }

    /**
     * Returns a new thread with no connection bound, ready to be prepared with setup.
     */
    public Object clone(){

        return new CacheFillingThread(null);
    }

    /**
     * For a connection that is not connected yet, contentLength and lastModified are not read and
     * keep their current values, which are zero on a new thread.
     */
    public void setup(OwnURLConnection uc){

        this.uc = uc;
        headerList = uc.getHeaderList();
        requestHeaderFields = uc.getRequestHeaderFields();
        source = uc.in;
        cacheFile = uc.cacheFile;
        cacheHeaders = OwnURLConnection.cacheHeaders;
        fillCaches = uc.fillCaches;
        useCaches = uc.getUseCaches();

        if (!uc.isConnected()) return;

        contentLength = uc.getContentLength();
        lastModified = uc.getLastModified();
        if (lastModified == 0){
            lastModified = System.currentTimeMillis();
        }
    }

    public void run(){

        byte[] buffer = new byte[Support.bufferLength];

        // Each pass handles one job. The loop repeats only when the pool's release returns false,
        // and stops on interruption.
        while (!isInterrupted()) {

          try {

            boolean multiple = (uc instanceof OwnHttpURLConnection)
                   || (uc instanceof OwnFtpURLConnection)
                   ||  uc.usingProxy();

            boolean append = multiple
                             && useCaches
                             && cacheFile.isOffline();

            long length = 0;

            if (append){
                length = uc.getCacheLength();
                // In fill-only mode nobody reads the pipe, so cached bytes are not replayed.
                if (!fillCaches){
                /**
                 * Writing the bytes from cache file to out stream
                 */
                    BufferedInputStream fin = new BufferedInputStream(new FileInputStream(cacheFile));

                    // skipping the header block and the bytes before the range
                    long toSkip = Math.min(uc.rangeStart, length) + cacheFile.length() - length;

                    int count;

                    try {

                        // getCacheLength counts body bytes, so cacheFile.length() minus it is the
                        // header block. Example: a 10500-byte file with 10000 body bytes and
                        // rangeStart 3000 skips 3500 bytes, then copies the remaining 7000 to the
                        // pipe. A rangeStart of 10000 or more copies nothing.
                        while (toSkip > 0 &&
                                (count = fin.read(buffer, 0,
                                            toSkip<buffer.length
                                            ? (int)toSkip : buffer.length)) > 0){
                            toSkip -= count;
                        }
                        // writing bytes to connection
                        if (uc.rangeStart < length){

                            while((count = fin.read(buffer)) > 0){

                                out.write(buffer, 0, count);
                            }
                        }

                    } finally {

                        // closing stream to unlock the file
                        fin.close();
                    }
                }
            } else {
                length = uc.rangeStart;
            }

            int repeats = 0;
            BufferedOutputStream fout = null;
            if (useCaches){

                // In append mode the partial file is written after its last byte. Otherwise it is
                // truncated, marked offline until completion and, with cacheHeaders, begins with
                // the reply's header block.
                fout = new BufferedOutputStream(new FileOutputStream(cacheFile.getPath(), append));

                if (!append){

                    cacheFile.setOffline();
                    // the header block of the reply, without the coding of the transfer
                    if (cacheHeaders){
                        headerList.remove("Transfer-Encoding");
                        Support.sendMessage(fout, headerList);
                    }
                }

            }

            long lastLength = length;
            int count;
            boolean repeat = false;

            while(true){

                try {

                  // Reset at each connection attempt, so progress is judged for the current
                  // connection only.
                  lastLength = length;

                  if (repeat){
                  // initializing to retry

                      if (uc.verbose) uc.log("Retrying to get entity");
                      if (!uc.mayKeepAlive){
                      // connection is unexpectedly closed
                         uc.close();
                      }
                      uc.clear();
                      uc.rangeStart = length;
                      if (uc.rangeStart > 0){
                          uc.setRequestProperty("Range", "bytes=" + uc.rangeStart + "-");
                      }
                      uc.unsetRequestProperty("if-modified-since");
                      uc.unsetRequestProperty("if-none-match");
                      source = uc.getInput(true);
                  }

                  /** skipping bytes */
                  // Discards leading bytes the server sent before the requested offset.
                  if (uc.rangeStartReceived < uc.rangeStart){
                      // skipping buffered bytes
                      long rangeStartRemaining
                              = uc.rangeStart - uc.rangeStartReceived;

                      while (rangeStartRemaining > 0 &&
                              (count = source.read(buffer, 0,
                                          rangeStartRemaining < buffer.length
                                          ? (int)rangeStartRemaining
                                                  : buffer.length)) > 0){
                          rangeStartRemaining -= count;
                      }
                  }

                  boolean retryOutput = false;

                  do {

                    retryOutput = false;

                    if (fillCaches){

                        // Fill-only copying drains the rest of the body straight into the file.
                        while((count = source.read(buffer)) > 0){

                            fout.write(buffer, 0, count);
                            length += count;
                        }

                    } else {

                        while((count = source.read(buffer)) > 0){
                        /**
                         * Writing read bytes to output stream
                         */

                            try {

                                out.write(buffer, 0, count);

                            } catch (IOException ioExc){

                                if (uc.verbose) uc.log(ioExc.toString(), ioExc);

                                // With autoCaches and caching on, a failed pipe write turns the
                                // job into fill-only. The pipe's reading end is closed and
                                // notified, break leaves the copy loop, and the do-while runs
                                // again to finish the file without the pipe.
                                if (uc.autoCaches
                                        && useCaches){
                                  // switching to fill caches only
                                  retryOutput = true;
                                  fillCaches = true;
                                  // closing the pipes so excetpion will be thrown in thread
                                  // to which the pipes are connected
                                  try {
                                      if (in != null){
                                          synchronized (in){
                                              in.close();
                                              in.notifyAll();
                                          }
                                      }
                                  } catch (IOException closeExc){
                                  }

                                  break;

                                } else {

                                    // no retrying after a failed local output
                                    multiple = false;
                                    throw ioExc;
                                }

                            } finally {

                                // This runs after a break or throw as well, so the chunk that
                                // failed to reach the pipe is still stored and counted in length.
                                if (useCaches){
                                    fout.write(buffer, 0, count);
                                }

                                // increasing the counted read length with read bytes' count
                                length += count;
                            }
                        }
                    }
                  } while (retryOutput);

                  // checking if whole chunks have been read if chunked
                  // transfer encoding is being used
                  if (uc.chunkedIn != null && uc.chunkedIn.hasLeft() ||
                  // ... or whole content if content-lenght is used
                      uc.limitIn != null && uc.limitIn.getRemaining() > 0
                     ){
                      // A short end on a chunked or length-limited body is treated as a dropped
                      // connection, so the catch may resume it.
                      throw new SocketException(
                                    "Unexpected end of stream");
                  }

                } catch (Exception exc){

                  if (uc.verbose) uc.log(exc.toString(), exc);

                  // Same rule as the stream variant. An unknown length, or a known one while
                  // short, retries unlimited with progress and up to numberOfRepeats times without.
                  if (exc instanceof SocketException && multiple){
                      boolean startRange;

                      // A failure after new bytes reconnects at once. Failures without progress
                      // are counted in repeats, which is reset only at the start of each job.
                      if (contentLength == -1 || length < contentLength){

                        if (length > lastLength){
                          // trying with range request
                          startRange = true;

                        } else {

                          if (++repeats <= uc.numberOfRepeats){

                            // trying to repeat the request
                            startRange = true;

                          } else {

                            startRange = false;
                          }
                        }
                      } else {

                        startRange = false;
                      }

                      if (startRange){
                          repeat = true;
                          continue;
                      }
                  }

                  if (uc.verbose) uc.log("Interrupting cache fill");

                  if (useCaches){
                    /**
                     * Exception occurred so closing and
                     * deleting interrupted cache file
                     */
                      fout.close();

                      // A non-empty partial file is kept read-only for later resuming. Otherwise
                      // the file is deleted.
                      if (length > 0 &&
                        cacheFile.setOffline()){

                        cacheFile.setLastTimes(System.currentTimeMillis(),
                                               lastModified);
                        cacheFile.setReadOnly();

                      } else {

                        cacheFile.delete();
                      }
                  }

                  // The rethrow reaches the outer catch, which closes the pipe's reading end and
                  // logs the cause.
                  throw exc;
                }

                if (useCaches
                    && fout != null){
                // specific cache related module
                    fout.close();

                    cacheFile.setLastTimes(System.currentTimeMillis(),
                                           lastModified);

                    // Example: contentLength 10000 with 8000 bytes reached leaves the file
                    // offline. An unknown length of -1, or a full count, marks it online.
                    if (contentLength != -1 &&
                        length < contentLength) {

                        cacheFile.setOffline();
                    } else {
                        cacheFile.setOnline();
                    }
                    cacheFile.setReadOnly();
                }

                if (!fillCaches){

                    // Closing the writing end gives the reader end of stream after the last byte
                    // it has not yet read.
                    out.close();
                }

                break;

              } // end of while
          } catch (Exception connExc){
            // Any failure of the job closes the pipe's reading end under its monitor and notifies
            // it, so a reader blocked there wakes, and then the cause is logged.
            try {

                if (in != null){
                    synchronized (in){
                        in.close();
                        in.notifyAll();
                    }
                }

            } catch (IOException closeExc){

            } finally {

                uc.log(this.getClass().getName(), connExc);
            }
          } finally {
          /**
           * Needs to be disconnected if only automatic cache filling in progress
           * as there is no data being transferred locally --> the connection
           * in connection keep alive pool cannot be reused before it is closed
           */
            if (fillCaches){
                uc.disconnect();
            }

            // With a pool, a true result from release or an InterruptedException ends the thread,
            // and false loops for another job. Without a pool the thread stops after one job.
            if (OwnURLConnection.cachePool != null) {

              try {
                // the thread ends when the pool has taken it back
                if (OwnURLConnection.cachePool.threadPool.release(this)) {

                  break;
                }
              } catch (InterruptedException exc) {
                break;
              }
            } else {

              break;
            }
          }
        }
    }

    /**
     * Writes a string into the pipe through Support.writeBytes with the connection's charsetName,
     * so out and uc must already be set.
     */
    public final void writeBytes(String str)
            throws IOException {

        Support.writeBytes(out, str, uc.charsetName);
    }
}
