package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;

public class RemotePeer2PeerServerSessionImpl extends UnicastRemoteObject implements RemotePeer2PeerServerSession
{
  static final long serialVersionUID = 0L;
  
  /**
   * The inherited constructor exports this object for remote calls, hence the declared
   * RemoteException.
   */
  public RemotePeer2PeerServerSessionImpl()
  throws RemoteException
  {
  }

  public RemotePeer2PeerSession getSession() throws RemoteException, JMSException
  {
    return(null);
  }

  public void start() throws RemoteException, JMSException
  {
  }

}
