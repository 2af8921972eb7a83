package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Implements a network client for TCP/IP.
  */
public class OwnNetworkClient implements Cloneable
{
  /** Holds the TCP/IP socket.
    */
  public Socket serverSocket = null;

  /** Holds the input stream for the server connection.
    */
  public BufferedInputStream serverInput = null;

  /** Holds the output stream for the server connection.
    */
  public BufferedOutputStream serverOutput = null;

  /** Holds the Secure Socket Layer object for the server connection.
    */
  public SecureSocketsLayer ssl = null;

  /** Holds the server host name.
    */
  public String host = null;

  /** Holds the server connect timeout.
    */
  public int connectTimeout = 0;

  /** Holds the server port number.
    */
  public int port = -1;

  /** Creates a network client with the specified parameters.
    */
  public OwnNetworkClient(String serverHost, int serverPort,
                          int type, InetAddress localAddress,
                          int localPort) throws IOException
  {
    openServer(serverHost, serverPort, type, localAddress, localPort);
  }

  /** Creates a network client with the specified parameters.
    */
  public OwnNetworkClient(String serverHost, int serverPort,
                          int type) throws IOException
  {
    openServer(serverHost, serverPort, type);
  }

  /** Creates a network client with the specified parameters.
    */
  public OwnNetworkClient(String serverHost, int serverPort) throws IOException
  {
    openServer(serverHost, serverPort);
  }

  /** Creates an unconnected network client.
    */
  public OwnNetworkClient()
  {
  }

  /** Copies the network client to the parameter.
    * @return the parameter.
    */
  public OwnNetworkClient copy(OwnNetworkClient result)
  {
    // Only the socket, streams and SSL object are shared, so the copy and this client use one
    // connection and closing either closes it for both. host, port and connectTimeout are not
    // copied.
    result.serverSocket = serverSocket;
    result.serverInput = serverInput;
    result.serverOutput = serverOutput;
    result.ssl = ssl;
    return result;
  }

  /** Copies the network client.
    * @return the copy.
    */
  @Override
  public Object clone()
  {
    return copy(new OwnNetworkClient());
  }

  /** Sets the appropriate streams for the server socket after a connection.
    * @param flags contains the protocol switches: 1 for SSL, 2 for deflate.
    */
  public void setStreams(int flags) throws IOException
  {
    // flags is a bit set: bit 1 selects SSL and bit 2 selects deflate. For example, flags 3 runs
    // deflate on top of SSL, so data is compressed before it is encrypted.
    InputStream network_input;
    OutputStream network_output;
    if ((flags & OwnSocket.SECURE) == 0)
    {
      // Existing streams are reused so that bytes already held in their buffers are not lost.
      network_input = serverInput != null ? serverInput :
                                            serverSocket.getInputStream();
      network_output = serverOutput != null ? serverOutput :
                                              serverSocket.getOutputStream();
    }
    else
    {
      try
      {
        if (ssl == null)
        {
          ssl = new SecureSocketsLayer();
        }
        // The handshake runs over the already connected socket. IllegalAccessException is rethrown
        // as an IOException carrying its stack trace.
        ssl.setSocket(serverSocket);
        ssl.connect();
        network_input = ssl.getInputStream();
        network_output = ssl.getOutputStream();
      }
      catch (IllegalAccessException e)
      {
        throw new IOException(Support.stackTrace(e));
      }
    }

    if ((flags & OwnSocket.COMPRESSED) != 0)
    {
      // With nowrap true the streams carry raw deflate data, with no zlib header or checksum. Both
      // ends must agree on this.
      Inflater inflater = new Inflater(true);
      Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
      network_input = new InflaterFillInputStream
        (network_input, inflater);
      network_output = new DeflaterFlushOutputStream
        (network_output, deflater);
    }

    // Buffering is applied last, outside any compression and SSL layers.
    serverInput = new BufferedInputStream(network_input);
    serverOutput = new BufferedOutputStream(network_output);
  }

  /** Returns the TCP/IP socket currently being used by the client.
    */
  public synchronized Socket getServerSocket()
  {
    return serverSocket;
  }

  /** Returns true if connected.
    */
  public synchronized boolean serverIsConnected()
  {
    return serverSocket != null && serverSocket.isConnected();
  }

  /** Returns true if open.
    */
  public synchronized boolean serverIsOpen()
  {
    return serverSocket != null;
  }

  /** Closes the connection to the server.
    */
  public synchronized void closeServer() throws IOException
  {
    if (serverSocket == null)
    {
      return;
    }
    try
    {
      serverSocket.close();
    }
    finally
    {
      // This runs in the finally block, so it happens even if close() throws and serverIsOpen()
      // then reports false. The stream fields are left as they are.
      serverSocket = null;
      if (ssl != null)
      {
        ssl.clear();
      }
    }
  }

  /** Opens a connection to the server.
    */
  public synchronized void openServer
    (String serverHost, int serverPort,
     int type, InetAddress localAddress,
     int localPort) throws IOException
  {
    // Opening again always drops any current connection first.
    if (serverSocket != null)
    {
      closeServer();
    }
    host = serverHost;
    port = serverPort;
    serverSocket = new OwnSocket
      (serverHost, serverPort, localAddress, localPort, type);
    // A linger time of 0 makes close() reset the connection at once, and unsent data is discarded.
    serverSocket.setSoLinger(true, 0);
    serverInput = new BufferedInputStream(serverSocket.getInputStream());
    serverOutput = new BufferedOutputStream(serverSocket.getOutputStream());
    // The flags of a plain socket are served by the streams.
    if (type != OwnSocket.NORMAL && ((OwnSocket)serverSocket).getSocketImpl() == null)
    {
      setStreams(type);
    }
  }

  /** Opens a connection to the server.
    */
  public synchronized void openServer(String serverHost, int serverPort,
                                      int type) throws IOException
  {
    openServer(serverHost, serverPort, type, null, 0);
  }

  /** Opens a connection to the server.
    */
  public synchronized void openServer(String serverHost, int serverPort)
  throws IOException
  {
    openServer(serverHost, serverPort, OwnSocket.NORMAL);
  }

  /** Sends information to the server.
    */
  public void sendServer(String line) throws IOException
  {
    Support.writeBytes(serverOutput, line, null);
    serverOutput.flush();
  }

  /** Sets the connect timeout.
    */
  public void setConnectTimeout(int timeout) throws SocketException
  {
    connectTimeout = timeout;
  }

  /** Returns the connect timeout.
    */
  public int getConnectTimeout() throws SocketException
  {
    return connectTimeout;
  }

  /** Sets the read timeout.
    */
  public void setTimeout(int timeout) throws SocketException
  {
    // The JavaMail clients have no socket of their own.
    if (serverSocket != null)
      serverSocket.setSoTimeout(timeout);
  }

  /** Returns the read timeout.
    */
  public int getTimeout() throws SocketException
  {
    return serverSocket.getSoTimeout();
  }

  public String makeRealm()
  {
    // For example, host "h" with port 119 gives "h:119". With port -1 it gives just "h".
    return host + (port != -1 ? ":" + port : "");
  }
}
