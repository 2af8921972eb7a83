/*
 * Serves the session contract as an exported RMI object. Named queues and topics come from the
 * shared RemotePeer2Peer instance handed to the constructor. Producers, consumers, subscribers and
 * temporary destinations are built directly as new implementation objects on each call. The
 * session keeps no reference to anything it creates, so each call yields an independent object and
 * repeated calls never return the same instance.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;

public class RemotePeer2PeerSessionImpl extends UnicastRemoteObject implements RemotePeer2PeerSession {
    
    static final long serialVersionUID = 0L;
    
    /**
     * Shared peer through which createQueue and createTopic resolve names; it is set once by the
     * constructor.
     */
    RemotePeer2Peer p2p;
    boolean transacted;
    int acknowledgeMode;
    boolean topic;
    
  /**
   * Extending UnicastRemoteObject exports this object as soon as the implicit super constructor
   * runs, which is why construction itself can throw RemoteException.
   */
  public RemotePeer2PeerSessionImpl(RemotePeer2Peer p2p,boolean transacted,int acknowledgeMode,boolean topic) throws RemoteException {
      this.p2p = p2p;
      this.transacted = transacted;
      this.acknowledgeMode = acknowledgeMode;
      this.topic = topic;
  }
  
  /**
   * Sender and publisher forms alike wrap the destination in a new
   * RemotePeer2PeerSenderPublisherImpl, and createSender and createPublisher build the same class.
   */
  public RemotePeer2PeerSenderPublisher createProducer(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException { 
    return new RemotePeer2PeerSenderPublisherImpl(destination);
  }
  
  /**
   * Consumers, receivers and browsers all go through the two-argument
   * RemotePeer2PeerReceiverSubscriberImpl constructor, and null is passed for the selector where
   * the caller gives none.
   */
  public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(destination,null);
  }
  
  public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination,String messageSelector) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(destination,messageSelector);
  }
  
  public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination,String messageSelector,boolean noLocal) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(destination,messageSelector);
  }
  
  /**
   * Delegated to p2p so the name is resolved by the peer rather than by this session; createTopic
   * follows the same route.
   */
  public RemotePeer2PeerQueueTopic createQueue(String queueName) throws RemoteException, JMSException { 
    return p2p.createQueue(queueName);
  }
  
  public RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic queue) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(queue,null);
  }
  
  public RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic queue,String messageSelector) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(queue,messageSelector);
  }
  
  public RemotePeer2PeerSenderPublisher createSender(RemotePeer2PeerQueueTopic queue) throws RemoteException, JMSException { 
    return new RemotePeer2PeerSenderPublisherImpl(queue);
  }
  
  public RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic queueTopic) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,null);
  }
  
  public RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic queueTopic,String messageSelector) throws RemoteException, JMSException { 
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,messageSelector);
  }
  
  /**
   * A temporary queue is built locally with a null name instead of going through p2p.
   */
  public RemotePeer2PeerQueueTopic createTemporaryQueue() throws RemoteException, JMSException { 
    return new RemotePeer2PeerQueueTopicImpl(null);
  }

  public RemotePeer2PeerQueueTopic createTopic(String topicName) throws RemoteException, JMSException { 
    return p2p.createTopic(topicName);
  }
  
  /**
   * Subscribers use the four-argument constructor of destination, subscription name, selector and
   * noLocal, while this plain form uses the two-argument one with a null selector.
   */
  public RemotePeer2PeerReceiverSubscriber createSubscriber(RemotePeer2PeerQueueTopic queueTopic) throws RemoteException, JMSException {
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,null);
  }

  public RemotePeer2PeerReceiverSubscriber createSubscriber(RemotePeer2PeerQueueTopic queueTopic,String messageSelector,boolean noLocal) throws RemoteException, JMSException {
    // Non-durable subscriber: the name slot is null, and the caller's selector and noLocal fill
    // the last two arguments.
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,null,messageSelector,noLocal);
  }

  /**
   * Durable form given only a name, so the selector defaults to null and noLocal to false.
   */
  public RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic queueTopic,String name) throws RemoteException, JMSException {
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,name,null,false);
  }

  public RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic queueTopic,String name,String messageSelector,boolean noLocal) throws RemoteException, JMSException {
    return new RemotePeer2PeerReceiverSubscriberImpl(queueTopic,name,messageSelector,noLocal);
  }

  public RemotePeer2PeerSenderPublisher createPublisher(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException { 
    return new RemotePeer2PeerSenderPublisherImpl(destination);
  }

  public RemotePeer2PeerSenderPublisher createDurablePublisher(RemotePeer2PeerQueueTopic destination,String messageSelector) throws RemoteException, JMSException {
    return null;
  }

  public void unpublish(String name) throws RemoteException, JMSException {
  }

  public void unsubscribe(String name) throws RemoteException, JMSException {
  }

  /**
   * Like createTemporaryQueue it passes a null name, but it uses the two-argument constructor with
   * true.
   */
  public RemotePeer2PeerQueueTopic createTemporaryTopic() throws RemoteException, JMSException { 
    return new RemotePeer2PeerQueueTopicImpl(null,true);
  }


}
