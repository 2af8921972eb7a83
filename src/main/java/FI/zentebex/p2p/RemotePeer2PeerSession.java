/*
 * Declares the remote contract a client uses over Java RMI to obtain destinations and message
 * producers and consumers in the style of a JMS session. Queues and topics share one handle type,
 * RemotePeer2PeerQueueTopic. A caller first gets one from createQueue, createTopic or a temporary
 * variant, then passes it to the producer and consumer factories. Every method declares
 * RemoteException for transport failures alongside JMSException, since each call may cross the
 * network.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface RemotePeer2PeerSession extends Remote {

  RemotePeer2PeerSenderPublisher createProducer(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException;

  /**
   * The three createConsumer overloads differ only by an optional message selector and noLocal
   * flag, so a caller picks the narrowest form it needs.
   */
  RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination,String messageSelector) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic destination,String messageSelector,boolean noLocal) throws RemoteException, JMSException;

  RemotePeer2PeerQueueTopic createQueue(String queueName) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic queue) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic queue,String messageSelector) throws RemoteException, JMSException;

  RemotePeer2PeerSenderPublisher createSender(RemotePeer2PeerQueueTopic queue) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic queueTopic) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic queueTopic,String messageSelector) throws RemoteException, JMSException;

  RemotePeer2PeerQueueTopic createTemporaryQueue() throws RemoteException, JMSException;

  RemotePeer2PeerQueueTopic createTopic(String topicName) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createSubscriber(RemotePeer2PeerQueueTopic queueTopic) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createSubscriber(RemotePeer2PeerQueueTopic queueTopic,String messageSelector,boolean noLocal) throws RemoteException, JMSException;

  /**
   * Durable subscribers are identified by the extra name argument, which the plain
   * createSubscriber forms do not take.
   */
  RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic queueTopic,String name) throws RemoteException, JMSException;

  RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic queueTopic,String name,String messageSelector,boolean noLocal) throws RemoteException, JMSException;

  RemotePeer2PeerSenderPublisher createPublisher(RemotePeer2PeerQueueTopic destination) throws RemoteException, JMSException;

  RemotePeer2PeerSenderPublisher createDurablePublisher(RemotePeer2PeerQueueTopic destination,String messageSelector) throws RemoteException, JMSException;

  RemotePeer2PeerQueueTopic createTemporaryTopic() throws RemoteException, JMSException;

  /**
   * Both removal calls name their target by a string alone and return nothing, so the caller gets
   * no handle back.
   */
  void unpublish(String name) throws RemoteException, JMSException;

  void unsubscribe(String name) throws RemoteException, JMSException;

}
