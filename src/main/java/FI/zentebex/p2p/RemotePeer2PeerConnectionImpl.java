/*
 * Acts as the RMI-exported connection handed to remote clients, turning each session or consumer
 * request into a new server-side object. Every session receives the RemotePeer2Peer given at
 * construction, and the last argument to the session constructor separates queue-style (false)
 * from topic-style (true) sessions. Consumers get no peer reference; their two trailing flags are
 * false for plain consumers and true for durable ones. close undoes the export made by the
 * constructor.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * The RemotePeer2PeerConnection object implementation.
 * Client programs in the RemotePeer2Peer server program context can make remote RMI calls to
 * this implementation.
 */
public class RemotePeer2PeerConnectionImpl extends UnicastRemoteObject implements RemotePeer2PeerConnection {
  static final long serialVersionUID = 0L;

  /**
   * Passed by reference to every session this connection creates; set once in the constructor.
   */
  RemotePeer2Peer p2p;

  public RemotePeer2PeerConnectionImpl( RemotePeer2Peer p ) throws RemoteException {
    // The UnicastRemoteObject constructor exports this object on an anonymous port, so remote
    // calls can arrive as soon as construction returns.
    super();
    p2p = p;
  }

  public RemotePeer2PeerSession createSession(boolean transacted,int acknowledgeMode) throws JMSException,RemoteException {
    // Identical to createQueueSession: the final false yields a queue-style session.
    return new RemotePeer2PeerSessionImpl( p2p,transacted,acknowledgeMode,false );
  }

  public String getClientID() throws JMSException {
    return null;
  }

  public void setClientID( String clientID ) throws JMSException {
  }

  public RemotePeer2PeerConnectionMetaData getMetaData() throws JMSException,RemoteException {
    return new RemotePeer2PeerConnectionMetaDataImpl();
  }

  public ExceptionListener getExceptionListener() throws JMSException {
    return null;
  }

  public void setExceptionListener( ExceptionListener listener ) throws JMSException {
  }

  public void start() throws JMSException {
  }

  public void stop() throws JMSException {
  }

  /**
   * Unexports the connection, so a later call through it fails.
   */
  public void close() throws JMSException,RemoteException {
    // The true argument forces the unexport even while remote calls are still running.
    unexportObject(this,true);
  }

  public RemotePeer2PeerSession createQueueSession( boolean transacted,int acknowledgeMode ) throws RemoteException,JMSException {
    return new RemotePeer2PeerSessionImpl( p2p,transacted,acknowledgeMode,false );
  }

  public RemotePeer2PeerConnectionConsumer createConnectionConsumer( RemotePeer2PeerQueueTopic queueOrTopic,String messageSelector,RemotePeer2PeerServerSessionPool sessionPool,int maxMessages ) throws RemoteException,JMSException {
    return new RemotePeer2PeerConnectionConsumerImpl( queueOrTopic,messageSelector,sessionPool,maxMessages,false,false );
  }

  public RemotePeer2PeerSession createTopicSession( boolean transacted,int acknowledgeMode ) throws RemoteException,JMSException {
    // Passing true is the only difference from createQueueSession.
    return new RemotePeer2PeerSessionImpl( p2p,transacted,acknowledgeMode,true );
  }

  public RemotePeer2PeerConnectionConsumer createDurableConnectionConsumer( RemotePeer2PeerQueueTopic queueOrTopic,String subscriptionName,String messageSelector,RemotePeer2PeerServerSessionPool sessionPool,int maxMessages ) throws RemoteException,JMSException {
    // Both trailing flags set to true mark the consumer as durable, unlike the false,false in
    // createConnectionConsumer.
    return new RemotePeer2PeerConnectionConsumerImpl( queueOrTopic,messageSelector,sessionPool,maxMessages,true,true );
  }

}
