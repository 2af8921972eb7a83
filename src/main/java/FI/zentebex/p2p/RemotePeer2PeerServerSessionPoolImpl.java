package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;
import javax.jms.Session;

public class RemotePeer2PeerServerSessionPoolImpl extends UnicastRemoteObject implements RemotePeer2PeerServerSessionPool
{
  static final long serialVersionUID = 0L;
  
  RemotePeer2PeerServerSession serverSessions[];
  int next;

  /**
   * The inherited UnicastRemoteObject constructor exports this object, hence the declared
   * RemoteException. Each of the application's sessions, made by a Peer2PeerConnection and given
   * its MessageListener, becomes one server session.
   */
  public RemotePeer2PeerServerSessionPoolImpl(Session sessions[])
  throws RemoteException
  {
    serverSessions = new RemotePeer2PeerServerSession[sessions.length];
    for (int i = 0; i < sessions.length; i++) serverSessions[i] = new RemotePeer2PeerServerSessionImpl((Peer2PeerSession) sessions[i]);
  }

  /**
   * Server sessions are handed out in turn. One started again while busy runs its new messages
   * after those it has.
   */
  public synchronized RemotePeer2PeerServerSession getServerSession() throws JMSException
  {
    return(serverSessions[next++ % serverSessions.length]);
  }

}
