/*
 * Serves class-path resources for URLs without a host and leaves URLs with a host to the FTP
 * connection it extends. connect does nothing, and getInputStream does the lookup on its first
 * call and returns the same stream after that. Calling getOutputStream first makes the exchange a
 * write with no sink, and the input side then reports status 204 and returns null.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class OwnResourceURLConnection extends OwnFtpURLConnection {

     public OwnResourceURLConnection(URL url) {
          super(url);
     }

    /**
     * Nothing is opened here; the lookup waits for getInputStream.
     */
    public void connect() {
    }

    public InputStream getInputStream() throws IOException {
         if (url.getHost().equals("")) {
              // Later calls return the stream from the first call, or null after a write.
              if (inputDone) {
                   return in;
              } else {
                   inputDone = true;
                   mayKeepAlive = true;

                   if (doOutput) {
                        headerFields = new HeaderList();
                        // The status line is stored as a header with an empty name.
                        headerFields.append(new Header("", "HTTP/1.1 204"));

                        in = null;

                        return null;
                   } else {
                        String
                             name = url.getFile()
                        ;

                        ClassLoader
                             classLoader = Thread.currentThread().getContextClassLoader()
                        ;

                        // The context class loader is tried first, then this class, for which a
                        // name without a leading slash is relative to its package.
                        if (classLoader != null) {
                             in = classLoader.getResourceAsStream(name);
                        }

                        if (in == null) {
                             in = getClass().getResourceAsStream(name);
                        }

                        if (in == null) {
                             throw new IOException("Resource " + name + " not found");
                        } else {
                             return in;
                        }
                   }
              }
         } else {
              return super.getInputStream();
         }
    }

    public OutputStream getOutputStream() throws IOException {
         if (url.getHost().equals("")) {
              doOutput = true;
              // No sink is kept, and the null return means the caller gets no stream to write to.
              sink = null;

              return null;
         } else {
              return super.getOutputStream();
         }
    }
}
