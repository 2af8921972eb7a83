/*
 * Remote producer interface that combines the JMS MessageProducer, QueueSender and TopicPublisher
 * method sets, so one exported object can act as both sender and publisher. Destinations are typed
 * as RemotePeer2PeerQueueTopic rather than a JMS Queue or Topic, so a caller passes the remote
 * destination object itself. Every method declares RemoteException for RMI failures alongside
 * JMSException.
 */
package FI.zentebex.p2p;

public interface RemotePeer2PeerSenderPublisher extends java.rmi.Remote
{
  public void setDisableMessageID(boolean value) throws java.rmi.RemoteException, javax.jms.JMSException;

  public boolean getDisableMessageID() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void setDisableMessageTimestamp(boolean value) throws java.rmi.RemoteException, javax.jms.JMSException;

  public boolean getDisableMessageTimestamp() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void setDeliveryMode(int deliveryMode) throws java.rmi.RemoteException, javax.jms.JMSException;

  public int getDeliveryMode() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void setPriority(int defaultPriority) throws java.rmi.RemoteException, javax.jms.JMSException;

  public int getPriority() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void setTimeToLive(long timeToLive) throws java.rmi.RemoteException, javax.jms.JMSException;

  public long getTimeToLive() throws java.rmi.RemoteException, javax.jms.JMSException;

  /**
   * getDestination, getQueue and getTopic each return a destination of the same type; the
   * implementation returns the same object from all three.
   */
  public FI.zentebex.p2p.RemotePeer2PeerQueueTopic getDestination() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void close() throws java.rmi.RemoteException, javax.jms.JMSException;

  public FI.zentebex.p2p.RemotePeer2PeerQueueTopic getQueue() throws java.rmi.RemoteException, javax.jms.JMSException;

  public void send(javax.jms.Message message) throws java.rmi.RemoteException, javax.jms.JMSException;

  /**
   * Takes per-message delivery settings; in RemotePeer2PeerSenderPublisherImpl this form forwards
   * to send(message).
   */
  public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws java.rmi.RemoteException, javax.jms.JMSException;

  /**
   * Forms with a destination argument deliver to that destination instead of the producer's own.
   */
  public void send(FI.zentebex.p2p.RemotePeer2PeerQueueTopic queue, javax.jms.Message message) throws java.rmi.RemoteException, javax.jms.JMSException;

  public void send(FI.zentebex.p2p.RemotePeer2PeerQueueTopic queue, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws java.rmi.RemoteException, javax.jms.JMSException;

  public FI.zentebex.p2p.RemotePeer2PeerQueueTopic getTopic() throws java.rmi.RemoteException, javax.jms.JMSException;

  /**
   * The publish forms mirror the send forms one for one; in the implementation each publish
   * delegates to the matching send.
   */
  public void publish(javax.jms.Message message) throws java.rmi.RemoteException, javax.jms.JMSException;

  public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws java.rmi.RemoteException, javax.jms.JMSException;

  public void publish(FI.zentebex.p2p.RemotePeer2PeerQueueTopic topic, javax.jms.Message message) throws java.rmi.RemoteException, javax.jms.JMSException;

  public void publish(FI.zentebex.p2p.RemotePeer2PeerQueueTopic topic, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws java.rmi.RemoteException, javax.jms.JMSException;

}
