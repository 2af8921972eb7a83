package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;

public class RemotePeer2PeerServerSessionPoolImpl extends UnicastRemoteObject implements RemotePeer2PeerServerSessionPool
{
  static final long serialVersionUID = 0L;
  
  /**
   * The inherited UnicastRemoteObject constructor exports this object, hence the declared
   * RemoteException.
   */
  public RemotePeer2PeerServerSessionPoolImpl()
  throws RemoteException
  {
  }

  public RemotePeer2PeerServerSession getServerSession() throws JMSException
  {
    return(null);
  }

}
