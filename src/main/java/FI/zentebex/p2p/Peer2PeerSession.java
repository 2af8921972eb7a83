/*
 * Adapts one remote session to the client JMS session interfaces. Each factory for producers,
 * consumers, browsers and subscribers casts its destination to Peer2PeerQueueTopic to reach the
 * remote handle, calls the matching method of the remote session and wraps the remote object it
 * gets back. The destination factories wrap their results the same way. A RemoteException becomes
 * a JMSException with the exception's text. run reads both the listener and the loaded reader, so
 * both must be set before it is called.
 */
package FI.zentebex.p2p;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Client-side wrapper for one remote session, acting as both queue and topic session. Producers,
 * consumers and destinations are made remotely; messages are made here. The remote side does not
 * use the transacted and acknowledge settings: a message is delivered when sent and acknowledged
 * when received, so the session reports itself as not transacted with automatic acknowledge.
 */
public class Peer2PeerSession implements QueueSession,TopicSession {

  /**
   * Remote handle that every create method except the message factories calls through, as does
   * unsubscribe; set once by the constructor.
   */
  RemotePeer2PeerSession rp2ps;
  /**
   * Listener that run hands each loaded message to; setMessageListener only stores it, and nothing
   * here passes it to the remote side.
   */
  MessageListener listener;

  /**
   * Set when the session serves a RemotePeer2PeerServerSessionImpl: reads the messages loaded into
   * it.
   */
  RemotePeer2PeerReceiverSubscriber loaded;

  /**
   * Keeps the handle as given; no remote call is made until a factory method or unsubscribe runs.
   */
  public Peer2PeerSession(RemotePeer2PeerSession rp2ps) {
    this.rp2ps = rp2ps;
  }

  /**
   * The message factories build a local Peer2PeerMessage subclass with no remote call, so they
   * cannot fail with a RemoteException.
   */
  public BytesMessage createBytesMessage() {
    return new Peer2PeerMessage.Bytes();
  }

  public MapMessage createMapMessage() {
    return new Peer2PeerMessage.Mapped();
  }

  public Message createMessage() {
    return new Peer2PeerMessage();
  }

  public ObjectMessage createObjectMessage() {
    return new Peer2PeerMessage.Serialized();
  }

  /**
   * Assigns the object straight to the new message's field; the cast holds because
   * createObjectMessage returns a Peer2PeerMessage.Serialized.
   */
  public ObjectMessage createObjectMessage(Serializable object) {
    ObjectMessage message = createObjectMessage();
    ((Peer2PeerMessage.Serialized) message).object = object;
    return message;
  }

  public StreamMessage createStreamMessage() {
    return new Peer2PeerMessage.Stream();
  }

  public TextMessage createTextMessage() {
    return new Peer2PeerMessage.Text();
  }

  /**
   * The cast holds because createTextMessage returns a Peer2PeerMessage.Text; a null text is
   * stored as it is.
   */
  public TextMessage createTextMessage(String text) {
    TextMessage message = createTextMessage();
    ((Peer2PeerMessage.Text) message).text = text;
    return message;
  }

  /**
   * Always false, so commit and rollback below always throw.
   */
  public boolean getTransacted() {
    return false;
  }

  public int getAcknowledgeMode() {
    return AUTO_ACKNOWLEDGE;
  }

  /**
   * This is javax.jms.IllegalStateException, as imported above, not the java.lang one.
   */
  public void commit() throws JMSException {
    throw new IllegalStateException("not transacted");
  }

  public void rollback() throws JMSException {
    throw new IllegalStateException("not transacted");
  }

  /**
   * Neither makes a remote call, so nothing made from this session is closed or redelivered by
   * them.
   */
  public void close() {}

  public void recover() {}

  public MessageListener getMessageListener() {
    return listener;
  }

  /**
   * Replaces any earlier listener; a null one makes run fail on its first loaded message.
   */
  public void setMessageListener(MessageListener listener) {
    this.listener = listener;
  }

  /**
   * Hands the messages loaded into this session's server session to the MessageListener.
   */
  public synchronized void run() {
    // run holds this session's lock, so two concurrent runs take turns rather than share the
    // loaded reader.
    try {
      // Reads with receiveNoWait and stops at the first null. For example, three loaded messages
      // give three onMessage calls, and the fourth read returns null.
      for (Message message; (message = loaded.receiveNoWait()) != null; ) listener.onMessage(message);
    } catch (Exception x) {
      // Any failure, remote or thrown by the listener, ends the loop and leaves the remaining
      // loaded messages unread. run cannot throw checked exceptions, so only the failure's text is
      // carried on in the unchecked one.
      throw new RuntimeException(x.toString());
    }
  }

  /**
   * Destinations must be Peer2PeerQueueTopic, as in Peer2PeerSenderPublisher.
   */
  public MessageProducer createProducer(Destination destination) throws JMSException {
    try {
      // The rp2pqt field of the wrapper is the remote destination handle sent to the remote
      // session.
      return new Peer2PeerSenderPublisher(rp2ps.createProducer(((Peer2PeerQueueTopic)destination).rp2pqt));
    } catch (RemoteException re) {
      // Only the text of the remote failure is kept; the JMSException gets no linked exception.
      throw new JMSException(re.toString());
    }
  }

  /**
   * Consumers, receivers, browsers and subscribers, durable or not, all come back as one
   * Peer2PeerReceiverSubscriber class, which must implement each of those interfaces.
   */
  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createConsumer(((Peer2PeerQueueTopic)destination).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The selector and noLocal go to the remote side unchanged; a null selector is not replaced
   * here.
   */
  public MessageConsumer createConsumer(Destination destination,String messageSelector) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createConsumer(((Peer2PeerQueueTopic)destination).rp2pqt,messageSelector));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public MessageConsumer createConsumer(Destination destination,String messageSelector,boolean noLocal) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createConsumer(((Peer2PeerQueueTopic)destination).rp2pqt,messageSelector,noLocal));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * Queues, topics and their temporary forms all share the Peer2PeerQueueTopic wrapper, so any of
   * them can be passed back to the create methods here.
   */
  public Queue createQueue(String queueName) throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2ps.createQueue(queueName));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Topic createTopic(String topicName) throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2ps.createTopic(topicName));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2ps.createTemporaryQueue());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2ps.createTemporaryTopic());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * A queue or topic not made by this package fails the cast with ClassCastException, which the
   * catch does not turn into a JMSException.
   */
  public QueueReceiver createReceiver(Queue queue) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createReceiver(((Peer2PeerQueueTopic)queue).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public QueueReceiver createReceiver(Queue queue,String messageSelector) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createReceiver(((Peer2PeerQueueTopic)queue).rp2pqt,messageSelector));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * Senders, publishers and plain producers all share the Peer2PeerSenderPublisher wrapper.
   */
  public QueueSender createSender(Queue queue) throws JMSException {
    try {
      return new Peer2PeerSenderPublisher(rp2ps.createSender(((Peer2PeerQueueTopic)queue).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createBrowser(((Peer2PeerQueueTopic)queue).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public QueueBrowser createBrowser(Queue queue,String messageSelector) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createBrowser(((Peer2PeerQueueTopic)queue).rp2pqt,messageSelector));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createSubscriber(((Peer2PeerQueueTopic)topic).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicSubscriber createSubscriber(Topic topic,String messageSelector,boolean noLocal) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createSubscriber(((Peer2PeerQueueTopic)topic).rp2pqt,messageSelector,noLocal));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The subscription name is passed as given; unsubscribe with the same name reaches the same
   * remote session.
   */
  public TopicSubscriber createDurableSubscriber(Topic topic,String name) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createDurableSubscriber(((Peer2PeerQueueTopic)topic).rp2pqt,name));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicSubscriber createDurableSubscriber(Topic topic,String name,String messageSelector,boolean noLocal) throws JMSException {
    try {
      return new Peer2PeerReceiverSubscriber(rp2ps.createDurableSubscriber(((Peer2PeerQueueTopic)topic).rp2pqt,name,messageSelector,noLocal));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException {
    try {
      return new Peer2PeerSenderPublisher(rp2ps.createPublisher(((Peer2PeerQueueTopic)topic).rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * Forwards the name unchanged; what an unknown name does is left to the remote side.
   */
  public void unsubscribe(String name) throws JMSException {
    try {
      rp2ps.unsubscribe(name);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
