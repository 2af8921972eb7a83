/*
 * Serves a URL through the FTP superclass when it names a host, and from the local file system
 * when the host is empty. A local read builds HTTP-style status and entity headers in headerFields
 * and copies them into headerList. It then returns either a buffered file stream or the read end
 * of a pipe that a FilePipingThread fills for directories. getOutputStream marks the connection
 * for output and opens the path for writing, after which a later getInputStream reports 204 and
 * returns null.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.Date;

public class OwnFileURLConnection extends OwnFtpURLConnection
{
   public OwnFileURLConnection( URL url )
   {
      super( url );
   }

   /**
    * Left empty: local access opens the file only when a stream is requested.
    */
   public void connect(){}


   public InputStream getInputStream() throws IOException
   {
      if( !url.getHost().equals( "" ))
         return super.getInputStream();

      // The stream is made once; later calls return the same stream, or null after an output
      // request.
      if( inputDone )
         return in;

      // Both flags are set before any file check, so a second call after a FileNotFoundException
      // returns in without retrying.
      mayKeepAlive =
      inputDone =
         true;
      if( doOutput ){
         headerFields = new HeaderList();
         headerFields.append( new Header( "", "HTTP/1.1 204" ));
         in = null;
         return( null );
      }
      else{
         // A leading colon is dropped; the rest of the path is used as given.
         File file = new File( path.startsWith( ":" ) ? path.substring( 1 ): path );
         if( !file.exists() )
            throw new FileNotFoundException( file.getPath() );

         headerFields = new HeaderList();
         headerFields.append( new Header( "", "HTTP/1.1 200 OK" ));
         // Regular files get type, size and modification-time headers; anything else that exists
         // is listed as a directory.
         if( file.isFile() ){
            String contentType = guessContentType( file.getName() );
            if( contentType == null )
               contentType = "content/unknown";
            headerFields.append( new Header( "Content-Type", contentType));
            headerFields.append( new Header( "Content-Length", String.valueOf( file.length() )));
            headerFields.append( new Header( "Last-Modified", Support.format( new Date( file.lastModified() ))));
            Support.copyHeaderList( headerFields, headerList = new HeaderList() );
            BufferedInputStream bin = new BufferedInputStream( new FileInputStream( file ));
            origin = in = bin;
            return( bin );
         }
         else{
            // Directory listing is produced as HTML by FilePipingThread
            if( !path.endsWith( "/" ))
               path += "/";
            headerFields.append( new Header( "Content-Type", "text/html" ));
            headerFields.append( new Header( "Cache-Control", "no-cache" ));
            headerFields.append( new Header( "Pragma", "no-cache" ));

            Support.copyHeaderList( headerFields, headerList = new HeaderList() );
            // The filler thread gets its fields and connected pipe before start, because it writes
            // the HTML listing into fill.out while the caller reads the buffered pipe end.
            FilePipingThread fill = ( FilePipingThread ) ( filling = new FilePipingThread( this ));
            if( params != null )
               fill.target = params.get( "target" );
            fill.file = file;
            fill.list = file.list();
            fill.path = path;
            fill.setup( this );
            BufferedInputStream bin = new BufferedInputStream
            (
               fill.in = new PipedInputStream( fill.out = new PipedOutputStream() )
            );
            origin = bin;
            in = bin;
            fill.start();
            return( in );
         }
      }
   }



   public OutputStream getOutputStream() throws IOException
   {
      if( !url.getHost().equals( "" ))
         return( super.getOutputStream() );

      doOutput = true;
      return sink = new FileOutputStream( path );
   }
}
