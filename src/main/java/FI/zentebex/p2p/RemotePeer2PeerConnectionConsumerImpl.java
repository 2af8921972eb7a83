package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Reads its queue or topic on a thread of its own. For each message it takes a server session from
 * the pool, loads it with that message and up to maxMessages-1 more that are pending, and starts it.
 * A server session is loaded through the queue it also is (RemotePeer2PeerServerSessionImpl).
 */
public class RemotePeer2PeerConnectionConsumerImpl extends UnicastRemoteObject implements RemotePeer2PeerConnectionConsumer,Runnable {
  static final long serialVersionUID = 0L;

  RemotePeer2PeerServerSessionPool serverSessionPool;
  RemotePeer2PeerReceiverSubscriber receiver;
  int maxMessages;
  volatile boolean closed;

  /**
   * The durable and topic flags need nothing more here: the destination itself tells a topic.
   */
  public RemotePeer2PeerConnectionConsumerImpl(RemotePeer2PeerQueueTopic queueTopic,String messageSelector,RemotePeer2PeerServerSessionPool serverSessionPool,int maxMessages,boolean durable,boolean topic) throws RemoteException {
    this.serverSessionPool = serverSessionPool;
    this.maxMessages = maxMessages;
    receiver = new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,messageSelector);
    Thread thread = new Thread(this,getClass().getName());
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Waits a second at a time, so that close is seen. Ends when the pool can no longer be reached.
   */
  public void run() {
    try {
      while (!closed) {
        Message message = receiver.receive(1000L);
        if (message == null) continue;
        RemotePeer2PeerServerSession serverSession = serverSessionPool.getServerSession();
        for (int n = 1; message != null; message = n++ < maxMessages ? receiver.receiveNoWait() : null)
          ((RemotePeer2PeerQueueTopic) serverSession).add(message);
        serverSession.start();
      }
    } catch (Exception x) {
      closed = true;
    }
  }

  public RemotePeer2PeerServerSessionPool getServerSessionPool() {
    return serverSessionPool;
  }

  public void close() throws RemoteException,JMSException {
    closed = true;
    receiver.close();
  }

}
