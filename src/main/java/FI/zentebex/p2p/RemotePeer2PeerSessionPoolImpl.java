/*
 * Exported RMI object implementing the pool interface. Extending UnicastRemoteObject exports it
 * during construction, so the otherwise empty constructor can still throw RemoteException.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;

public class RemotePeer2PeerSessionPoolImpl extends UnicastRemoteObject implements RemotePeer2PeerSessionPool {
    
    static final long serialVersionUID = 0L;
    
  public RemotePeer2PeerSessionPoolImpl() throws RemoteException {
  }

  public RemotePeer2PeerServerSession getServerSession() throws RemoteException, JMSException {
    return null;
  }
  
}
