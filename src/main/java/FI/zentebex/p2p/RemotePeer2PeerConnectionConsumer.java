/*
 * RMI interface for a remote connection consumer, giving its server session pool as a remote stub
 * and a close call.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface RemotePeer2PeerConnectionConsumer extends Remote {
  public RemotePeer2PeerServerSessionPool getServerSessionPool() throws RemoteException,JMSException;
  public void close() throws RemoteException,JMSException;
}
