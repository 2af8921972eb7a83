package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Client-side wrapper for a remote connection consumer, which hands the messages of its
 * destination to the server sessions of its pool.
 */
public class Peer2PeerConnectionConsumer implements ConnectionConsumer {

  RemotePeer2PeerConnectionConsumer rp2pcc;

  public Peer2PeerConnectionConsumer(RemotePeer2PeerConnectionConsumer rp2pcc) {
    this.rp2pcc = rp2pcc;
  }

  public ServerSessionPool getServerSessionPool() throws JMSException {
    try {
      return new Peer2PeerServerSessionPool(rp2pcc.getServerSessionPool());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void close() throws JMSException {
    try {
      rp2pcc.close();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
