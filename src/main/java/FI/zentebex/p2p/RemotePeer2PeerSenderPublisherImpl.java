/*
 * Server-side producer exported over RMI that delivers a message by calling add on a
 * RemotePeer2PeerQueueTopic, either the one fixed at construction or one passed per call. Every
 * publish overload delegates to a send overload, and each long send form delegates to its short
 * form, so all delivery paths end in a single add call.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;
import javax.jms.Message;

public class RemotePeer2PeerSenderPublisherImpl extends UnicastRemoteObject implements RemotePeer2PeerSenderPublisher
{
  static final long serialVersionUID = 0L;
  
  /**
   * The default destination: returned by getDestination, getQueue and getTopic, and used by the
   * send and publish forms without a destination argument.
   */
  RemotePeer2PeerQueueTopic queueTopic;

  /**
   * The implicit super() call exports this object through UnicastRemoteObject, which is why the
   * constructor declares RemoteException.
   */
  public RemotePeer2PeerSenderPublisherImpl(RemotePeer2PeerQueueTopic queueTopic)
  throws RemoteException
  {
    this.queueTopic = queueTopic;
  }

  public void setDisableMessageID(boolean value) throws JMSException
  {
  }

  public boolean getDisableMessageID() throws JMSException
  {
    return(false);
  }

  public void setDisableMessageTimestamp(boolean value) throws JMSException
  {
  }

  public boolean getDisableMessageTimestamp() throws JMSException
  {
    return(false);
  }

  public void setDeliveryMode(int deliveryMode) throws JMSException
  {
  }

  public int getDeliveryMode() throws JMSException
  {
    return(0);
  }

  public void setPriority(int defaultPriority) throws JMSException
  {
  }

  public int getPriority() throws JMSException
  {
    return(0);
  }

  public void setTimeToLive(long timeToLive) throws JMSException
  {
  }

  public long getTimeToLive() throws JMSException
  {
    return(0);
  }

  public RemotePeer2PeerQueueTopic getDestination() throws JMSException
  {
    return(queueTopic);
  }

  public void close() throws JMSException
  {
  }

  public RemotePeer2PeerQueueTopic getQueue() throws RemoteException, JMSException
  {
    return(queueTopic);
  }

  public void send(Message message) throws RemoteException, JMSException
  {
    // The message is handed to the destination's add, and any exception add throws propagates to
    // this method's caller.
    queueTopic.add(message);
  }

  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws RemoteException, JMSException
  {
    send(message);
  }

  public void send(RemotePeer2PeerQueueTopic queue, Message message) throws RemoteException, JMSException
  {
    // Uses the destination passed in, not queueTopic, so it must be non-null.
    queue.add(message);
  }

  public void send(RemotePeer2PeerQueueTopic queue, Message message, int deliveryMode, int priority, long timeToLive) throws RemoteException, JMSException
  {
    send(queue, message);
  }

  public RemotePeer2PeerQueueTopic getTopic() throws RemoteException, JMSException
  {
    return(queueTopic);
  }

  public void publish(Message message) throws RemoteException, JMSException
  {
    // Publishing and sending share one path, so a published message lands on queueTopic exactly as
    // send(message) would put it there.
    send(message);
  }

  public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws RemoteException, JMSException
  {
    publish(message);
  }

  public void publish(RemotePeer2PeerQueueTopic topic, Message message) throws RemoteException, JMSException
  {
    send(topic, message);
  }

  public void publish(RemotePeer2PeerQueueTopic topic, Message message, int deliveryMode, int priority, long timeToLive) throws RemoteException, JMSException
  {
    publish(topic, message);
  }

}
