package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

/**
 * Client-side wrapper for a remote server session pool. An application makes one around a
 * RemotePeer2PeerServerSessionPoolImpl of its sessions and passes it to createConnectionConsumer.
 */
public class Peer2PeerServerSessionPool implements ServerSessionPool {

  RemotePeer2PeerServerSessionPool rp2pssp;

  public Peer2PeerServerSessionPool(RemotePeer2PeerServerSessionPool rp2pssp) {
    this.rp2pssp = rp2pssp;
  }

  public ServerSession getServerSession() throws JMSException {
    try {
      return new Peer2PeerServerSession(rp2pssp.getServerSession());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
