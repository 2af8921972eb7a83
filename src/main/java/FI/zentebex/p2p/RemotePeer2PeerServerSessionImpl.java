package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.JMSException;

/**
 * Made and exported by the application (the application server of JMS) around one of its own
 * sessions, whose MessageListener is set. A connection consumer loads messages by adding them to
 * this server session, which is a queue of its own, and starting it; the session's run hands them
 * to its listener.
 */
public class RemotePeer2PeerServerSessionImpl extends RemotePeer2PeerQueueTopicImpl implements RemotePeer2PeerServerSession
{
  static final long serialVersionUID = 0L;
  
  Peer2PeerSession session;

  /**
   * The inherited constructor exports this object for remote calls, hence the declared
   * RemoteException.
   */
  public RemotePeer2PeerServerSessionImpl(Peer2PeerSession session)
  throws RemoteException
  {
    super(null);
    this.session = session;
    session.loaded = new RemotePeer2PeerReceiverSubscriberImpl(this,null);
  }

  public RemotePeer2PeerSession getSession() throws RemoteException, JMSException
  {
    return(session.rp2ps);
  }

  public void start() throws RemoteException, JMSException
  {
    new Thread(session).start();
  }

}
