/*
 * Speaks FTP over a control connection inherited from OwnTransferProtocolClient: issueCommand
 * sends commands and readReply classifies replies by first digit. Each transfer opens a data
 * connection, trying PASV first and switching permanently to active PORT mode once PASV fails. The
 * stream is wrapped in the MODE B block codec when the server accepted block mode, and in a telnet
 * text codec unless binary type is set. Because a transfer's completion reply follows its data,
 * replyPending makes the next command read it first. Restart markers received in block mode let
 * restart resume from the last marked position.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

public class OwnFtpClient extends OwnTransferProtocolClient
{
   public static final boolean DEBUG = false;

   public static final int FTP_PORT = 21;
   static final int FTP_SUCCESS = 1;
   static final int FTP_TRY_AGAIN = 2;
   static final int FTP_ERROR = 3;

   static final int DESCRIPTOR_EOR = 128; // End of record
   static final int DESCRIPTOR_EOF = 64; // End of file
   static final int DESCRIPTOR_SUSPECT = 32; // Suspected errors in data blocks
   static final int DESCRIPTOR_MARKER = 16; // Data field is a restart marker

   /**
    * Decodes MODE B framing, where each block is a descriptor byte, a two-byte big-endian count
    * and that many data bytes. It advances the outer filePos per data byte and shares eof, marker
    * and markerPos with the client.
    */
   class BlockInputStream extends FilterInputStream
   {
      /**
       * Data bytes left in the current block; it drops to -1 once the block is used up, which
       * makes read fetch the next header.
       */
      int byteCount = 0;

      BlockInputStream( InputStream in )
      {
         super( in );
      }

      public int read() throws IOException
      {
         // Loops so marker blocks and empty blocks, which yield no file data, are passed over
         // until a data byte or the end of file is reached.
         while(true ){
            if( --byteCount >= 0 ){
               int dataByte = in.read();
               if( dataByte == -1 )
                  throw new EOFException();
               filePos++;
               return dataByte;
            }
            // Only after the block flagged end of file is fully consumed does the stream report
            // -1.
            if( eof )
               return -1;
            int descriptor = in.read();
            if( descriptor == -1 )
               throw new EOFException();
            int countHigh = in.read();
            if( countHigh == -1 )
               throw new EOFException();
            byteCount = in.read();
            if( byteCount == -1 )
               throw new EOFException();
            // Example: header bytes 0x40, 0x01, 0x02 give count 0x0102 = 258 and set eof, so 258
            // data bytes follow before -1.
            byteCount |= (countHigh << 8);
            if( ( descriptor & DESCRIPTOR_EOF ) != 0 )
               eof = true;
            // A marker block's payload is the restart token, stored with the file position reached
            // so far; byteCount is zeroed so the loop reads the next header instead of returning
            // those bytes as data.
            if( ( descriptor & DESCRIPTOR_MARKER ) != 0 ){
               markerPos = filePos;
               marker = new byte[byteCount];
               for( int i = 0; i < marker.length; i++ ){
                  int markerByte = in.read();
                  if( markerByte == -1 )
                     throw new EOFException();
                  marker[i] = ( byte ) markerByte;
               }
               byteCount = 0;
            }
         }
      }

      public int read( byte[] b, int off, int len ) throws IOException
      {
         // The headers are read by read(), the data bytes in bulk up to the end of the block
         if( len == 0 )
            return 0;
         int dataByte = read();
         if( dataByte == -1 )
            return -1;
         b[off] = ( byte ) dataByte;
         // The bulk read stops at the block end, so a following header is never returned as data;
         // with len 100 and 10 bytes left after the first byte, at most 11 bytes come back.
         int count = in.read( b, off + 1, Math.min( len - 1, byteCount ));
         if( count == -1 )
            throw new EOFException();
         byteCount -= count;
         filePos += count;
         return count + 1;
      }
   }

   
   /**
    * Encodes MODE B output: bytes collect in a buffer and each flush emits one block header
    * followed by the buffered data. Array writes reach write(int) byte by byte through
    * FilterOutputStream.
    */
   class BlockOutputStream extends FilterOutputStream
   {
      byte[] buffer = new byte[Support.bufferLength];
      int byteCount = 0;

      BlockOutputStream( OutputStream out )
      {
         super( out );
      }

      /**
       * The header is written even for an empty buffer, so a plain flush sends a zero-length block
       * and close always ends with an end-of-file block.
       */
      public void flush( int descriptor ) throws IOException
      {
         out.write( descriptor );
         // The count goes high byte first, the order BlockInputStream reads it back in.
         out.write( byteCount >>> 8 );
         out.write( byteCount & 0xff );
         if( byteCount > 0 ){
            out.write( buffer, 0, byteCount );
            byteCount = 0;
         }
         out.flush();
      }

      public void flush() throws IOException
      {
         flush( 0 );
      }

      public void write( int b ) throws IOException
      {
         // A full buffer is sent as an ordinary block before the byte is stored, so no block
         // carries more than Support.bufferLength data bytes.
         if( byteCount == buffer.length )
            flush( 0 );
         
         buffer[byteCount++] = ( byte ) b;
      }

      public void close() throws IOException
      {
         flush( DESCRIPTOR_EOF );
         out.close();
      }
   }

   /**
    * Set once PASV fails, after which every data connection uses PORT.
    */
   private boolean active = false;
   private boolean binaryMode = false;
   private boolean blockMode = false;
   private boolean eof = false;
   /**
    * True while the server still owes a reply, after a 1xx preliminary reply or once a transfer
    * stream has been handed out.
    */
   private boolean replyPending = false;
   private byte[] marker = null;
   /**
    * Count of data bytes delivered by BlockInputStream; markerPos holds its value when the last
    * restart marker arrived.
    */
   private long filePos = 0L;
   private long markerPos = 0;
   String user = null;
   String password = null;
   String command = null;
   public String welcomeMsg;


   public OwnFtpClient( String server ) throws IOException
   {
      openServer( server );
   }

   public OwnFtpClient( String server, int port )throws IOException
   {
      openServer( server, port );
   }

   public OwnFtpClient( String server, int port, InetAddress localAddress, int localPort )
      throws IOException
   {
      openServer( server, port, localAddress, localPort );
   }

   public OwnFtpClient(){}


   /**
    * copy fills a fresh client made by the no-argument constructor, which opens no server; login
    * data and welcome text are then set on it directly.
    */
   public Object clone()
   {
      OwnFtpClient rval = ( OwnFtpClient ) copy( new OwnFtpClient() );
      rval.welcomeMsg = welcomeMsg;
      rval.user = user;
      rval.password = password;
      return rval;
   }


   /**
    * An owed reply is drained first, so the new command's reply is not taken for the end of an
    * earlier transfer. Any result other than success raises LoginException with a realm when
    * userPasswd is set, otherwise an IOException carrying the command text.
    */
   protected int issueCommand( String command, boolean userPasswd ) throws IOException
   {
      this.command = command;
      if( replyPending )
         readReply();
      int result;
      do {
         sendServer( command + "\r\n" );
         result = readReply();
      }
      while( result == FTP_TRY_AGAIN );
      if( result != FTP_SUCCESS )
         throw( userPasswd ? new LoginException( command, makeRealm() ): new IOException( command ));
      return result;
   }


   protected final void issueCommand( String command ) throws IOException
   {
      issueCommand( command, false );
   }



   /**
    * Example: 150 gives 1, so it succeeds and leaves replyPending set for the final reply; 226 and
    * 331 succeed; 550 and, while no user is set, 530 throw; other codes, 4xx included, give
    * FTP_ERROR.
    */
   protected int readReply() throws IOException
   {
      readServerResponse();
      replyPending = false;
      switch( lastReplyCode / 100 ){ // First digit of the reply code
         case 1:
            replyPending = true;
            // Pass to the next successful case:
         case 2: // Positive completion
            // Pass to the next successful case:
         case 3:
            return( FTP_SUCCESS );
         case 5:
            if( lastReplyCode == 550 )
               throw new FileNotFoundException( command + ": " + lastReplyCode + " " + getServerResponse() );
            if( lastReplyCode == 530 && user == null )
               throw new LoginException( "Not logged in: " + lastReplyCode + " " + getServerResponse(), makeRealm() );
                // Pass to the next operation:
         default: // Something unexpected happenned
            return( FTP_ERROR );
      }
   }


   /**
    * Clears the block decoder state, then returns a connected data socket after sending
    * restCommand and command on the control connection in that order, since REST has to precede
    * RETR or STOR.
    */
   protected Socket openDataConnection( String restCommand, String command ) throws IOException
   {
      eof = false;
      marker = null;
      if( !active ){
         try {
            issueCommand( "PASV" );
            String
            response = getServerResponse().trim();
            int
            begin = 0;
            // Keeps the text between the first and last digit; for 227 Entering Passive Mode
            // (10,0,0,1,19,137) the first token still holds the reply code, but the first four
            // tokens are skipped and the port is 19 << 8 | 137 = 5001.
            while( begin < response.length() && !Character.isDigit( response.charAt( begin )))
               begin++;
            int
            end = response.length();
            while( end > 0 && !Character.isDigit( response.charAt( end - 1 )))
               end--;
            // With no digits nothing is parsed and control falls through to active mode for this
            // call only, since active stays false.
            if( end > begin ){
               StringTokenizer st
                  = new StringTokenizer( response.substring( begin, end ), "," );
               // The data connection goes to the host of the control connection
               for( int i = 0; i < 4; i++ )
                  st.nextToken();
               InetAddress realServerAddress = serverSocket.getInetAddress();
               int realServerPort = Integer.parseInt( st.nextToken().trim() ) << 8 |
                                    Integer.parseInt( st.nextToken().trim() );
               Socket data = null;
               try {
                  data = new Socket( realServerAddress, realServerPort );
                  if( restCommand != null )
                     issueCommand( restCommand );
                  if( command != null )
                     issueCommand( command );
                  return data;
               }
               catch( IOException err ){ // On error close data connection
                  if( data != null )
                     try { data.close(); }
                     catch( IOException ignored ){}
                     // Here an exception can be discarded
                  throw err; // It throws the real source of error
               }
            }
         }
         catch( IOException err ){
            // If PASV failed, use active mode from now on; a failed command after it is thrown
            if( !"PASV".equals( this.command ))
               throw err;
            // The check looks at the last command issued, so a failed connect to the passive port,
            // made while this.command is still PASV, also switches to active mode.
            active = true;
            try {
               issueCommand( "ABOR" );
            }
            catch( IOException ignored ){}
            // Fall out to active connect mode
         }
      }
      ServerSocket server = null;
      try {
         // Listens on an ephemeral port with a backlog of one, bound to the local address of the
         // control connection.
         server = new ServerSocket( 0, 1, serverSocket.getLocalAddress() );
         byte addr[] = server.getInetAddress().getAddress();
         StringBuffer port = new StringBuffer( "PORT " );
         for( int i = 0; i < addr.length; i++ )
            port.append( addr[i] & 0xff ).append( ',' );
         // The port goes out as two decimal bytes, high then low: port 5001 is sent as 19,137
         // after the address bytes.
         port.append( ( ( server.getLocalPort() >>> 8 ) & 0xff ) ).append( ',' );
         port.append( ( server.getLocalPort() & 0xff ));
         issueCommand( port.toString() );
         if( restCommand != null )
            issueCommand( restCommand );
         if( command != null )
            issueCommand( command );
         // Blocks until the server connects; finally closes only the listening socket, while the
         // accepted socket goes to the caller.
         return server.accept();
      }
      finally {
         if( server != null ){
            server.close();
            server = null;
         }
      }
   }


   /**
    * Any failure, FileNotFoundException included, triggers one retry with the argument in double
    * quotes when it contains a space and is not already quoted, so my file.txt is retried quoted.
    */
   protected Socket openDataConnection( String restCommand, String command, String argument ) throws IOException
   {
      if( argument == null )
         return openDataConnection( restCommand, command );
      else {
         try {
            return openDataConnection( restCommand, command + " " + argument );
         }
         catch( IOException err ){
            // Retry with the argument quoted if it contains a space
            if( argument.indexOf( ' ' ) != -1 && !argument.startsWith( "\"" ))
               return openDataConnection( restCommand, command + " \"" + argument + "\"" );
            else
               throw err; // Without quotes, propagate the exception
         }
      }
   }



   /**
    * Port -1 selects 21. A welcome reply classed as an error aborts the open; a refused MODE B is
    * ignored and leaves stream mode, as blockMode is set only when the command succeeds.
    */
   public void openServer( String server, int port, InetAddress localAddress, int localPort )
   throws IOException
   {
      if( port == -1 )
         port = FTP_PORT;
      super.openServer( server, port, OwnSocket.NORMAL, localAddress, localPort );
      int reply = readReply();
      if( reply == FTP_ERROR )
         throw new IOException( "Welcome message" );
      try {
         issueCommand( "MODE B" );
         blockMode = true;
      }
      catch( IOException ignored ){}
   }



   public void openServer( String server, int port ) throws IOException
   {
      openServer( server, port, null, 0 );
   }


   public void openServer( String server ) throws IOException
   {
      openServer( server, FTP_PORT );
   }



   /**
    * Sends quit without reading its reply; the base connection is closed even if the send throws.
    */
   public void closeServer() throws IOException
   {
      if( serverIsOpen() ){
         try {
            sendServer( "quit\r\n" );
         }
         finally {
            super.closeServer();
         }
      }
   }




   /**
    * User and password are stored before the commands run, which matters to readReply's 530 check.
    * Either may be null to skip its command; welcomeMsg takes the response left by the last
    * command.
    */
   public void login( String user, String password ) throws IOException
   {
      if( !serverIsOpen() )
         throw new IOException( "Not connected to host" );
      this.user = user;
      this.password = password;
      if( user != null )
         issueCommand( "USER " + user, true );
      if( password != null )
         issueCommand( "PASS " + password, true );
      welcomeMsg = getServerResponse();
   }



   /**
    * replyPending is set because the final transfer reply follows the data and must be read before
    * the next command. In text mode the telnet decoder sits on top of the block decoder.
    */
   public InputStream get( String file, String restCommand ) throws IOException
   {
      InputStream in = openDataConnection( restCommand, "RETR", file ).getInputStream();
      if( blockMode )
         in = new BlockInputStream( in );
      replyPending = true;
      return( new BufferedInputStream(( binaryMode ? in: Support.getTelnetInputStream( in ))));
   }



   public InputStream get( String file ) throws IOException
   {
      return get( file, null );
   }


   public InputStream get( String file, long restart ) throws IOException
   {
      return get( file, "REST " + restart );
   }



   public OutputStream put( String file, String restCommand ) throws IOException
   {
      OutputStream out = openDataConnection( restCommand, "STOR", file ).getOutputStream();
      if( blockMode )
         out = new BlockOutputStream( out );
      replyPending = true;
      return new BufferedOutputStream( binaryMode ? out: Support.getTelnetOutputStream( out ));
   }



   public OutputStream put( String file ) throws IOException
   {
      return put( file, null );
   }


   public OutputStream put( String file, long restart ) throws IOException
   {
      return put( file, "REST " + restart );
   }


   public InputStream list() throws IOException
   {
      return list( null );
   }


   /**
    * Listings are always read through the telnet text decoder, whatever binaryMode says.
    */
   public InputStream list( String dirname ) throws IOException
   {
      InputStream in = openDataConnection( null, "LIST", dirname ).getInputStream();
      replyPending = true;
      return new BufferedInputStream( Support.getTelnetInputStream( in ));
   }



   public void cd( String dirname ) throws IOException
   {
      issueCommand( "CWD " + dirname );
   }


   public String pwd() throws IOException
   {
      issueCommand( "PWD" );
      return getServerResponse();
   }


   public void binary() throws IOException
   {
      issueCommand( "TYPE I" );
      binaryMode = true;
   }


   public void ascii() throws IOException
   {
      issueCommand( "TYPE A" );
      binaryMode = false;
   }


   public void delete( String filename ) throws IOException
   {
      issueCommand( "DELE " + filename );
   }


   /**
    * RNFR must succeed before RNTO; a failed RNFR throws and RNTO is never sent.
    */
   public void rename( String oldFilename, String newFilename ) throws IOException
   {
      issueCommand( "RNFR " + oldFilename );
      issueCommand( "RNTO " + newFilename );
   }



   /**
    * Sends REST with the last restart marker's bytes as text and rewinds filePos to where that
    * marker arrived. Returns -1 when no marker has arrived since the last data connection was
    * opened.
    */
   public long restart() throws IOException
   {
      if( marker == null )
         return -1L;
      issueCommand( "REST " + new String( marker ));
      return( filePos = markerPos );
   }


   public boolean hasBlockMode()
   {
      return blockMode;
   }


   /**
    * The timeout, in milliseconds, applies to reads on the control connection socket; data sockets
    * are separate and keep their own settings.
    */
   public void setTimeout( int timeout ) throws SocketException
   {
      serverSocket.setSoTimeout( timeout );
   }
}
