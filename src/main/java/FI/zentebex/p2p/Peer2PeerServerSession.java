/*
 * Forwards the two ServerSession calls to a remote server session over RMI, wrapping the remote
 * session it returns in a Peer2PeerSession and turning any RemoteException into a JMSException
 * that carries the exception's text.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.Session;

/**
 * Client-side wrapper for a remote server session.
 */
public class Peer2PeerServerSession implements ServerSession {

  RemotePeer2PeerServerSession rp2pss;

  public Peer2PeerServerSession(RemotePeer2PeerServerSession rp2pss) {
    this.rp2pss = rp2pss;
  }

  public Session getSession() throws JMSException {
    try {
      return new Peer2PeerSession(rp2pss.getSession());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void start() throws JMSException {
    try {
      rp2pss.start();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
