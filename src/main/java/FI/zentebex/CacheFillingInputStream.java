/*
 * Serves a connection's entity body to a reader and copies every byte that arrives from the
 * network into a cache file. When the file holds an incomplete earlier copy and the connection can
 * be resumed, setup reopens it, read returns the cached bytes from the requested offset first, and
 * later network bytes are appended. A SocketException while reading leads to a reconnect with a
 * Range request from the offset reached, as the retry rule in read allows. close marks the file
 * complete or incomplete by comparing bytes reached with the content length, and a read that gives
 * up keeps a non-empty partial file or deletes it.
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
import java.net.SocketException;

class CacheFillingInputStream extends InputStream {

    OwnURLConnection uc;
    HeaderList headerList;
    HeaderList requestHeaderFields;
    InputStream source;
    OwnFile cacheFile;

    BufferedInputStream fin = null;
    BufferedOutputStream fout = null;
    /**
     * True when reading resumes a partial cache file, so bytes are appended to it and, while
     * toSkip is positive, served from it first.
     */
    boolean append;
    boolean cacheHeaders;
    boolean multiple;
    boolean eof = false;
    boolean useCaches;
    int contentLength;
    int repeats;
    long lastModified;
    /**
     * Offset reached in the entity. It starts at the cache length or at rangeStart, grows with
     * each network chunk, and becomes the Range start on a reconnect.
     */
    long length;
    /**
     * In setup it first counts file bytes to pass over, then the cached bytes still to be served
     * by read.
     */
    long toSkip;
    /**
     * Value of length when the current connection began, used to tell whether a failed connection
     * made progress.
     */
    long lastLength;
    /**
     * Scratch space for discarding bytes; temp holds the single byte for read().
     */
    byte[] buffer = new byte[Support.bufferLength];
    byte[] temp = new byte[1];

    /**
     * A null connection leaves the stream unbound until setup is called.
     */
    CacheFillingInputStream(OwnURLConnection uc) throws IOException {

        if (uc != null){
            setup(uc);
        }
    }

    /**
     * Binds the stream to a connection and prepares the cache file, and it must run before any
     * read. A lastModified of zero is replaced with the current time, so the file's timestamps get
     * a real value.
     */
    public void setup(OwnURLConnection uc) throws IOException {

        this.uc = uc;
        headerList = uc.getHeaderList();
        requestHeaderFields = uc.getRequestHeaderFields();
        source = uc.in;
        cacheFile = uc.cacheFile;
        cacheHeaders = OwnURLConnection.cacheHeaders;
        useCaches = uc.getUseCaches();
        contentLength = uc.getContentLength();
        lastModified = uc.getLastModified();
        if (lastModified == 0){
            lastModified = System.currentTimeMillis();
        }

        // Only these kinds of connection, HTTP, FTP or any using a proxy, may be resumed from a
        // partial file or reconnected after a socket failure.
        multiple = (uc instanceof OwnHttpURLConnection)
                   || (uc instanceof OwnFtpURLConnection)
                   ||  uc.usingProxy();

        append = multiple
                 && useCaches
                 && cacheFile.isOffline();

        length = 0;

        // Example: with 10000 cached bytes and rangeStart 4000, the loop skips 4000 file bytes and
        // toSkip becomes 6000, which read serves before the network. A rangeStart past the end
        // skips the whole file and leaves toSkip negative, so nothing is served from it.
        if (append){
            length = cacheFile.length();
            fin = new BufferedInputStream(new FileInputStream(cacheFile));
            // skipping bytes
            toSkip = Math.min(uc.rangeStart, length);

            int count;

            while (toSkip > 0 &&
                    (count = fin.read(buffer, 0,
                                toSkip<buffer.length
                                ? (int)toSkip : buffer.length)) > 0){
                toSkip -= count;
            }
            // the cached bytes from the range start on are read first
            toSkip = length - uc.rangeStart;
        } else {
            length = uc.rangeStart;
        }

        repeats = 0;
        fout = null;
        if (useCaches){

            // In append mode the partial file is kept and written after its last byte. Otherwise
            // it is truncated and marked offline at once, so it counts as incomplete until close
            // decides.
            fout = new BufferedOutputStream(new FileOutputStream(cacheFile.getPath(), append));

            if (!append){

                cacheFile.setOffline();
            }

        }

        lastLength = length;

    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns up to len bytes, cached ones while any remain and then network ones, each network
     * chunk also written to the cache file. It returns the source's end value when the body is
     * complete and throws IOException once retries are used up.
     */
    public final int read(byte[] buf, int off, int len) throws IOException {

        if (append){
        /**
         * Read bytes from cache
         */

            try {

                int count = 0;
                if (uc.rangeStart<length && toSkip>0){
                    // skipping buffered bytes
                    count = fin.read(buf, off,
                            toSkip < len
                            ? (int)toSkip : len);

                    off += count;
                    len -= count;
                    toSkip -= count;

                    if( count > 0 ){

                        return count;
                    }
                }
            } finally {

                // The cache file is closed as soon as no cached bytes are left to serve, including
                // when there were none.
                if (toSkip <= 0 && fin != null){

                    fin.close();
                }
            }
        }

        /**
         * Read bytes from connection
         */
        boolean repeat = false;
        while(true){

            try {

                if (repeat){
                // initializing to retry

                    // Snapshot at each new connection, so the catch can tell whether it made
                    // progress.
                    lastLength = length;

                    if (uc.verbose){
                         uc.log("Retrying to get entity");
                    }
                    if (!uc.mayKeepAlive){
                    // connection is unexpectedly closed
                       uc.close();
                    }
                    uc.clear();
                    // Resuming at length asks for the first byte not yet stored. With length 0 no
                    // Range header is sent and the whole entity is requested.
                    uc.rangeStart = length;
                    if (uc.rangeStart > 0){
                        uc.setRequestProperty("Range", "bytes=" + uc.rangeStart + "-");
                    }
                    // Conditional headers are dropped so the server answers with the entity
                    // instead of a not-modified status.
                    uc.unsetRequestProperty("if-modified-since");
                    uc.unsetRequestProperty("if-none-match");
                    source = uc.getInput(true);
                }

                /** skipping bytes */
                // If the reply starts before the requested offset, the surplus leading bytes are
                // read and discarded. For example, a reply from 0 against rangeStart 4096 drops
                // 4096 bytes.
                if (uc.rangeStartReceived < uc.rangeStart){
                    // skipping buffered bytes
                    long rangeStartRemaining
                            = uc.rangeStart - uc.rangeStartReceived;

                    int count;

                    while (rangeStartRemaining > 0 &&
                            (count = source.read(buffer, 0,
                                        rangeStartRemaining < buffer.length
                                        ? (int)rangeStartRemaining
                                                : buffer.length)) > 0){
                        rangeStartRemaining -= count;
                    }
                }

                int count = source.read(buf, off, len);

                if (count > 0){
                /**
                 * Writing read bytes to output stream
                 */

                    if (useCaches){
                        fout.write(buf, off, count);
                    }

                    // increasing the counted read length with read bytes' count
                    length += count;

                } else {


                    // checking if whole chunks have been read if chunked
                    // transfer encoding is being used
                    if (uc.chunkedIn != null && uc.chunkedIn.hasLeft() ||
                    // ... or whole content if content-lenght is used
                        uc.limitIn != null && uc.limitIn.getRemaining() > 0
                       ){
                        // A short end on a chunked or length-limited body becomes a
                        // SocketException, so the catch treats it like a dropped connection and
                        // may resume.
                        throw new SocketException(
                                      "Unexpected end of stream");
                    }
                    eof = true;

                }

                return count;

            } catch (Exception exc){

                if (uc.verbose) uc.log(exc.toString(), exc);

                // An unknown length retries, and a known length only while bytes are missing: at
                // once if the last connection progressed, otherwise at most numberOfRepeats times.
                if (exc instanceof SocketException && multiple){

                    boolean startRange = false;

                    if (contentLength == -1 || length < contentLength){

                        // A connection that delivered bytes before failing is retried without
                        // using up numberOfRepeats. For example, one started at 5000 that fails at
                        // 8000 reconnects at 8000 at once.
                        if (length > lastLength){

                            // trying with range request
                            append = startRange = true;

                        } else {

                            // repeats is never reset here, so with numberOfRepeats 3 the fourth
                            // failure without progress during the stream's life gives up.
                            if (++repeats <= uc.numberOfRepeats){

                                // trying to repeat the request
                                append = startRange = true;
                            }
                        }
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
                 * NOTE: the exception is rethrown to caller (handler)
                 */
                    fout.close();

                    // Clearing fout keeps a later close from overriding the file state chosen
                    // below.
                    fout = null;

                    // A non-empty partial file is kept read-only with its times set, so a later
                    // request can resume it. An empty one, or one that setOffline rejects, is
                    // deleted.
                    if (length > 0 &&
                        cacheFile.setOffline()){

                        cacheFile.setLastTimes(System.currentTimeMillis(),
                                               lastModified);
                        cacheFile.setReadOnly();

                    } else {

                        cacheFile.delete();
                    }
                }

                // The cause is wrapped, so callers get an IOException even when a SocketException
                // ended the retries.
                throw new IOException(exc);


            }
        }
    }

    public final int read() throws IOException {

        if (eof) return -1;

        if (read(temp, 0, 1) > 0) {
            // Masking gives 0 to 255, so a byte of 0xFF is not mistaken for end of stream.
            return temp[0] & 0xFF;
        } else {
            eof = true;
            return -1;
        }
    }

    /**
     * Skips by reading, so skipped bytes still reach the cache file and count toward length. For n
     * of 5000 it reads in chunks of at most 1024 and returns fewer than n if the data ends first.
     * An n of zero or less is returned unchanged.
     */
    public final long skip(long n) throws IOException {

        if (n <= 0) return n;

        int count;
        byte[] skipBuffer = new byte[(int)Math.min(1024, n)];

        long remaining = n;
        while (remaining > 0) {

          count = read(skipBuffer, 0, (int) Math.min(remaining,
              skipBuffer.length));

          if (count < 1) break;
          remaining -= count;
        }
        return n - remaining;
    }

    /**
     * Counts only what the connection source has ready, not cached bytes still waiting to be
     * served from the file.
     */
    public final int available() throws IOException {

        return source.available();
    }

    /**
     * Example: with contentLength 10000 and 8000 bytes reached, the file stays offline for later
     * resuming. An unknown length of -1, or a full count, marks it online. Either way the access
     * time becomes now, the modification time becomes lastModified, and the file is made
     * read-only.
     */
    public final void close() throws IOException {

        if (useCaches
            && fout != null){
            // specific cache related module
            fout.close();

            cacheFile.setLastTimes(System.currentTimeMillis(),
                                   lastModified);

            if (contentLength != -1 &&
                length < contentLength) {

                cacheFile.setOffline();
            } else {
                cacheFile.setOnline();
            }
            cacheFile.setReadOnly();
        }

        eof = true;
    }

}
