/*
 * Local producer that works as both queue sender and topic publisher over one remote stub.
 * Producer settings such as delivery mode, priority and time to live are written and read through
 * rp2psp and are not kept in this object. Send and publish variants that name a destination cast
 * it to Peer2PeerQueueTopic to pass its remote stub; the rest pass the message straight through.
 * Every RemoteException is rethrown as a JMSException with the remote error's text.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class Peer2PeerSenderPublisher implements QueueSender,TopicPublisher {

  /**
   * Remote producer stub; the producer settings read and written below live behind it.
   */
  RemotePeer2PeerSenderPublisher rp2psp;

  public Peer2PeerSenderPublisher(RemotePeer2PeerSenderPublisher rp2psp) {
    this.rp2psp = rp2psp;
  }

  public void setDisableMessageID(boolean value) throws JMSException {
    try {
      rp2psp.setDisableMessageID(value);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public boolean getDisableMessageID() throws JMSException {
    try {
      return rp2psp.getDisableMessageID();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void setDisableMessageTimestamp(boolean value) throws JMSException {
    try {
      rp2psp.setDisableMessageTimestamp(value);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public boolean getDisableMessageTimestamp() throws JMSException {
    try {
      return rp2psp.getDisableMessageTimestamp();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The delivery mode, and below it the priority and time to live, are not checked locally; each
   * value goes to the remote side as given.
   */
  public void setDeliveryMode(int deliverymode) throws JMSException {
    try {
      rp2psp.setDeliveryMode(deliverymode);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getDeliveryMode() throws JMSException {
    try {
      return rp2psp.getDeliveryMode();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void setPriority(int priority) throws JMSException {
    try {
      rp2psp.setPriority(priority);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getPriority() throws JMSException {
    try {
      return rp2psp.getPriority();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void setTimeToLive(long value) throws JMSException {
    try {
      rp2psp.setTimeToLive(value);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public long getTimeToLive() throws JMSException {
    try {
      return rp2psp.getTimeToLive();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The remote destination is wrapped at once, and the wrapper's constructor makes one more remote
   * call to fetch its name.
   */
  public Destination getDestination() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2psp.getDestination());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void close() throws JMSException {
    try {
      rp2psp.close();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * getQueue and getTopic call separate remote methods, but both wrap the result the same way and
   * return a Peer2PeerQueueTopic.
   */
  public Queue getQueue() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2psp.getQueue());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The message is an RMI argument and goes to the remote producer as given; it is not wrapped or
   * checked here.
   */
  public void send(Message message) throws JMSException {
    try {
      rp2psp.send(message);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void send(Message message,int deliverymode,int priority,long ttl) throws JMSException {
    try {
      rp2psp.send(message,deliverymode,priority,ttl);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The destination must be a Peer2PeerQueueTopic. The remote send receives its stub, not the
   * local wrapper, and any other Destination type fails with ClassCastException before anything is
   * sent.
   */
  public void send(Destination destination,Message message) throws JMSException {
    try {
      rp2psp.send(((Peer2PeerQueueTopic)destination).rp2pqt,message);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The per-call delivery mode, priority and ttl travel with the message to the remote send.
   */
  public void send(Destination destination,Message message,int deliverymode,int priority,long ttl) throws JMSException {
    try {
      rp2psp.send(((Peer2PeerQueueTopic)destination).rp2pqt,message,deliverymode,priority,ttl);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The Queue overloads unwrap exactly as the Destination ones do and call the same remote send
   * methods.
   */
  public void send(Queue queue,Message message) throws JMSException {
    try {
      rp2psp.send(((Peer2PeerQueueTopic)queue).rp2pqt,message);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void send(Queue queue,Message message,int deliverymode,int priority,long ttl) throws JMSException {
    try {
      rp2psp.send(((Peer2PeerQueueTopic)queue).rp2pqt,message,deliverymode,priority,ttl);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Topic getTopic() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2psp.getTopic());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * Without a topic argument, the remote producer decides where the message goes.
   */
  public void publish(Message message) throws JMSException {
    try {
      rp2psp.publish(message);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void publish(Message message,int deliverymode,int priority,long ttl) throws JMSException {
    try {
      rp2psp.publish(message,deliverymode,priority,ttl);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The topic is unwrapped the same way as in send, and then the remote publish is called.
   */
  public void publish(Topic topic,Message message) throws JMSException {
    try {
      rp2psp.publish(((Peer2PeerQueueTopic)topic).rp2pqt,message);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void publish(Topic topic,Message message,int deliverymode,int priority,long ttl) throws JMSException {
    try {
      rp2psp.publish(((Peer2PeerQueueTopic)topic).rp2pqt,message,deliverymode,priority,ttl);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
