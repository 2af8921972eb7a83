/*
 * Remote interface with a single call that hands out a server session across RMI.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface RemotePeer2PeerSessionPool extends Remote {

  RemotePeer2PeerServerSession getServerSession() throws RemoteException, JMSException;
  
}
