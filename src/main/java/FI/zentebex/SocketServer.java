/*
 * Runs a blocking accept loop: each socket from serverSocket is stored in the held Request,
 * pool.reserve starts or unlocks that Request, and the Request it returns is kept for the next
 * connection.
 */
package FI.zentebex;

import java.net.ServerSocket;

public class SocketServer extends Thread
{
  public ServerSocket serverSocket;
  public Request request;
  public long timeout;
  public ThreadPool pool;

  public SocketServer()
  {
  }
  
  public SocketServer(ServerSocket serverSocket, Request request, long timeout)
  {
    this.serverSocket = serverSocket;
    this.request = request;
    this.timeout = timeout;
  }
  
  public void handle(Throwable e)
  {
    e.printStackTrace();
  }
  
  public void run()
  {
    pool = new ThreadPool(timeout);
    request.pool = pool;
    
    while(!isInterrupted())
      try
      {
        request.socket = serverSocket.accept();
        request = (Request)pool.reserve(request);
      }
      catch(Exception e)
      {
        // Interruption stops the loop, other exceptions are reported and accepting continues, and
        // Errors are reported and rethrown.
        if(e instanceof InterruptedException)
          break;
        handle(e);
      }
      catch(Error e)
      {
        handle(e);
        throw e;
      }
  }
  
  public final boolean release(Request request) throws InterruptedException
  {
    return pool.release(request);
  }
}
