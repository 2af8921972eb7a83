/*
 * Accepts connections on a non-blocking ServerSocketChannel through one Selector and hands each
 * one to a worker Request from a ThreadPool that is built when run starts. The request field holds
 * the idle Request to fill next: its socket is set, then pool.reserve starts or unlocks it and
 * returns another Request to keep. Each accepted channel is registered for reads with its
 * ChannelSocket attached, and later readiness signals that socket's in or out side. Workers call
 * release to go back to the pool, so release needs run to have created it.
 */
package FI.zentebex;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

public class SocketChannelServer extends Thread
{
  public ServerSocketChannel serverSocketChannel;
  public Request request;
  public long timeout;
  public SelectorProvider selectorProvider;
  public ThreadPool pool;
  
  public SocketChannelServer()
  {
  }
  
  public SocketChannelServer(ServerSocketChannel serverSocketChannel,
  Request request, long timeout)
  {
    this.serverSocketChannel = serverSocketChannel;
    this.request = request;
    this.timeout = timeout;
    selectorProvider = SelectorProvider.provider();
  }
  
  public void handle(Throwable e)
  {
    e.printStackTrace();
  }
  
  public void run()
  {
    Selector selector;
    try
    {
      selector = selectorProvider.openSelector();
      serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
    }
    catch(Exception e)
    {
      handle(e);
      return;
    }
    
    pool = new ThreadPool(timeout);
    request.pool = pool;
    
    while(!isInterrupted())
      try
      {
        if(selector.select() > 0)
        for(Iterator i = selector.selectedKeys().iterator(); i.hasNext(); )
        {
          SelectionKey key = (SelectionKey)i.next();
          i.remove();

          if(key.isAcceptable())
          {
            serverSocketChannel = (ServerSocketChannel)key.channel();
            SocketChannel socketChannel = serverSocketChannel.accept();
            socketChannel.configureBlocking(false);
            request.socket = new ChannelSocket(selector, socketChannel);
            // The key now belongs to the new channel and has no ready operations yet, so the read
            // and write tests below fail and the else branch hands the connection to a worker.
            key = socketChannel.register(selector, SelectionKey.OP_READ);
            key.attach(request.socket);
          }

          if(key.isReadable())
          {
            ChannelSocket socket = (ChannelSocket)key.attachment();
            socket.in.signal();
            // A socket whose worker is not suspended only needs the signal, while a suspended one
            // is put back into request so the reserve below passes it to a worker.
            if(!socket.suspended)
              continue;
              
            socket.suspended = false;
            request.socket = socket;
          }

          if(key.isWritable())
            ((ChannelSocket)key.attachment()).out.signal();
          else
            request = (Request)pool.reserve(request);
        }
      }
      catch(Exception e)
      {
        // Interruption ends the loop; other exceptions are reported and the loop goes on, while an
        // Error is reported and rethrown, which ends the thread.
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
