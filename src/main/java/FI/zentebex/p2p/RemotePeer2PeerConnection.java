/*
 * RMI interface for a server-side connection that Peer2PeerConnection calls. Sessions, metadata
 * and connection consumers come back as further remote stubs. Destinations and server session
 * pools go in as remote stubs, not as JMS objects.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public interface RemotePeer2PeerConnection extends Remote {

  public RemotePeer2PeerSession createSession(boolean transacted,int acknowledgemode) throws RemoteException,JMSException;

  public String getClientID() throws RemoteException,JMSException;

  public void setClientID(String clientID) throws RemoteException,JMSException;

  public RemotePeer2PeerConnectionMetaData getMetaData() throws RemoteException,JMSException;

  /**
   * The exception listener is a plain JMS type here, not a remote stub, so it crosses as an
   * ordinary RMI result or argument.
   */
  public ExceptionListener getExceptionListener() throws RemoteException,JMSException;

  public void setExceptionListener(ExceptionListener el) throws RemoteException,JMSException;

  public void start() throws RemoteException,JMSException;

  public void stop() throws RemoteException,JMSException;

  public void close() throws RemoteException,JMSException;

  public RemotePeer2PeerSession createQueueSession(boolean transacted,int acknowledgemode) throws RemoteException,JMSException;

  /**
   * One method serves both queue and topic consumers, since the parameter type covers both kinds
   * of destination; Peer2PeerConnection calls it for Destination, Queue and Topic alike.
   */
  public RemotePeer2PeerConnectionConsumer createConnectionConsumer(RemotePeer2PeerQueueTopic queue,String messageselector,RemotePeer2PeerServerSessionPool serversessionpool,int maxmessages)
    throws RemoteException,JMSException;

  public RemotePeer2PeerSession createTopicSession(boolean transacted,int acknowledgemode) throws RemoteException,JMSException;

  public RemotePeer2PeerConnectionConsumer createDurableConnectionConsumer(RemotePeer2PeerQueueTopic topic,String subscriptionname,String messageselector,RemotePeer2PeerServerSessionPool serversessionpool,int maxmessages)
    throws RemoteException,JMSException;

}
