/*
 * Remote interface of a server session: getSession returns its remote session, and start sets it
 * running.
 */
package FI.zentebex.p2p;

public interface RemotePeer2PeerServerSession extends java.rmi.Remote
{
  public FI.zentebex.p2p.RemotePeer2PeerSession getSession() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void start() throws java.rmi.RemoteException, javax.jms.JMSException;

}
