/*
 * Remote pool from which server sessions are obtained, one per getServerSession call.
 */
package FI.zentebex.p2p;

public interface RemotePeer2PeerServerSessionPool extends java.rmi.Remote
{
  public FI.zentebex.p2p.RemotePeer2PeerServerSession getServerSession() throws java.rmi.RemoteException, javax.jms.JMSException;

}
