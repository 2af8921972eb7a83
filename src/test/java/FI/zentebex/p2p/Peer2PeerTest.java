/*
 * Starts one broker on a loopback RMI registry for the whole class and reaches it through a single
 * Peer2Peer client. The broker's ServletConfig is a dynamic proxy that supplies only the bindName
 * init parameter. The tests check queues, topics, listeners, temporary queues, message body
 * conversion and closing. They all share the broker's state, which is why each test uses its own
 * queue and topic names. The @AfterClass method destroys the broker and unexports it and the
 * registry, so the RMI threads do not outlive the class.
 */
package FI.zentebex.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.BytesMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The broker servlet bound in an RMI registry on loopback, as the RMIRegistry servlet and the
 * server would set it up; clients reach it through Peer2Peer and plain JMS.
 */
public class Peer2PeerTest {

  static Registry registry;
  static RemotePeer2PeerImpl broker;
  static Peer2Peer p2p;

  @BeforeClass
  public static void start() throws Exception {
    // Set before anything is exported, so that the RMI stubs carry the loopback address.
    System.setProperty("java.rmi.server.hostname","127.0.0.1");
    // The system picks a free port; the socket is closed so that the registry can bind to that
    // port.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    registry = LocateRegistry.createRegistry(port);
    final String bindName = "rmi://127.0.0.1:"+port+"/FI.zentebex.p2p.RemotePeer2PeerImpl";
    InvocationHandler handler = new InvocationHandler() {
      // getInitParameter returns the registry URL only for "bindName". Every other method returns
      // null, except getServletContext, which returns a proxy that uses this same handler.
      public Object invoke(Object proxy,Method method,Object[] args) {
        if (method.getName().equals("getInitParameter")) return "bindName".equals(args[0]) ? bindName : null;
        // the context gives no attributes and drops log lines
        return method.getName().equals("getServletContext") ? Proxy.newProxyInstance(getClass().getClassLoader(),new Class[] {ServletContext.class},this) : null;
      }
    };
    broker = new RemotePeer2PeerImpl();
    broker.init((ServletConfig) Proxy.newProxyInstance(Peer2PeerTest.class.getClassLoader(),new Class[] {ServletConfig.class},handler));
    // The client is given the same host and port as the registry, in "host:port" form.
    p2p = Peer2Peer.getPeer2Peer("127.0.0.1:"+port);
  }

  @AfterClass
  public static void stop() throws Exception {
    broker.destroy();
    // Passing true unexports even while calls are still in progress.
    UnicastRemoteObject.unexportObject(broker,true);
    UnicastRemoteObject.unexportObject(registry,true);
  }

  /**
   * The timeout ends the test if a receive blocks instead of returning.
   */
  @Test(timeout = 20000)
  public void queueDeliversInOrderToAnotherConnection() throws Exception {
    QueueSession sending = p2p.createQueueConnection().createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
    QueueSender sender = sending.createSender(sending.createQueue("orders"));
    for (int i = 1; i <= 3; i++) sender.send(sending.createTextMessage("order "+i));
    // pending messages must outlive a collection
    System.gc();
    // The messages are read on a second connection, and the queue is found by name through the
    // client. This shows that pending messages belong to the broker and not to the sending
    // connection.
    QueueConnection other = p2p.createQueueConnection();
    Queue queue = p2p.getQueue("orders");
    QueueReceiver receiver = other.createQueueSession(false,Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
    for (int i = 1; i <= 3; i++) assertEquals("order "+i,((TextMessage) receiver.receive(2000)).getText());
    long begin = System.currentTimeMillis();
    // On an empty queue, receive must return null once its 300 ms wait is over, well within 2000
    // ms, and receiveNoWait must return null at once.
    assertNull(receiver.receive(300));
    assertTrue(System.currentTimeMillis()-begin < 2000);
    assertNull(receiver.receiveNoWait());
  }

  @Test
  public void topicReachesEverySubscriber() throws Exception {
    TopicConnection connection = p2p.createTopicConnection();
    TopicSession session = connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
    Topic topic = session.createTopic("news");
    TopicSubscriber first = session.createSubscriber(topic);
    // This durable subscriber is on a separate connection and finds the topic by name, yet it must
    // still receive "flash" after first has taken it.
    TopicSubscriber durable = p2p.createTopicConnection().createTopicSession(false,Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(p2p.getTopic("news"),"archive");
    TopicPublisher publisher = session.createPublisher(topic);
    publisher.publish(session.createTextMessage("flash"));
    assertEquals("flash",((TextMessage) first.receive(2000)).getText());
    // a subscriber gets what is published after it subscribed, and takes nothing from the others
    TopicSubscriber late = session.createSubscriber(topic);
    assertNull(late.receiveNoWait());
    assertEquals("flash",((TextMessage) durable.receive(2000)).getText());
    publisher.publish(session.createTextMessage("later"));
    assertEquals("later",((TextMessage) late.receive(2000)).getText());
    assertEquals("later",((TextMessage) first.receive(2000)).getText());
  }

  @Test
  public void listenersAndConnectionConsumer() throws Exception {
    // The listener runs on a delivery thread, so the texts go through a blocking queue, and poll
    // waits up to 5 seconds for each one. A JMSException is added as text, so it shows up as a
    // mismatch instead of being lost.
    final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
    MessageListener listener = new MessageListener() {
      public void onMessage(Message message) {
        try {
          got.add(((TextMessage) message).getText());
        } catch (JMSException x) {
          got.add(x.toString());
        }
      }
    };
    Connection connection = p2p.createConnection();
    Session session = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
    Queue queue = session.createQueue("events");
    MessageConsumer consumer = session.createConsumer(queue);
    consumer.setMessageListener(listener);
    MessageProducer producer = session.createProducer(queue);
    producer.send(session.createTextMessage("one"));
    producer.send(session.createTextMessage("two"));
    assertEquals("one",got.poll(5,TimeUnit.SECONDS));
    assertEquals("two",got.poll(5,TimeUnit.SECONDS));
    consumer.close();

    Queue jobs = session.createQueue("jobs");
    Session served = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
    served.setMessageListener(listener);
    // A session with its own listener is the only one in the pool. Three jobs are more than the
    // limit of 2 passed to createConnectionConsumer, and they must still reach the listener in the
    // order they were sent.
    Peer2PeerServerSessionPool pool = new Peer2PeerServerSessionPool(new RemotePeer2PeerServerSessionPoolImpl(new Session[] {served}));
    connection.createConnectionConsumer(jobs,null,pool,2);
    for (int i = 1; i <= 3; i++) producer.send(jobs,session.createTextMessage("job "+i));
    for (int i = 1; i <= 3; i++) assertEquals("job "+i,got.poll(5,TimeUnit.SECONDS));
  }

  @Test
  public void metaDataAndTemporaryReplyQueue() throws Exception {
    Connection connection = p2p.createConnection();
    // the provider's name, which README's client prints
    assertEquals("FI.zentebex.p2p",connection.getMetaData().getJMSProviderName());

    Session client = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
    Session service = p2p.createConnection().createSession(false,Session.AUTO_ACKNOWLEDGE);
    Queue requests = client.createQueue("requests");
    // The reply queue travels inside the request as JMSReplyTo, and the service sends to it from
    // another connection. The client creates its consumer only after "pong" was sent, so the
    // temporary queue must hold the reply until then.
    TemporaryQueue replies = client.createTemporaryQueue();
    Message request = client.createTextMessage("ping");
    request.setJMSReplyTo(replies);
    client.createProducer(requests).send(request);
    Message received = service.createConsumer(p2p.getQueue("requests")).receive(2000);
    service.createProducer(received.getJMSReplyTo()).send(service.createTextMessage("pong"));
    assertEquals("pong",((TextMessage) client.createConsumer(replies).receive(2000)).getText());
  }

  /**
   * Bodies are read from their start after they cross RMI, and values convert as JMS 1.1 allows.
   */
  @Test
  public void messageKindsCrossAndConvert() throws Exception {
    Session session = p2p.createConnection().createSession(false,Session.AUTO_ACKNOWLEDGE);
    Queue queue = session.createQueue("kinds");
    MessageProducer producer = session.createProducer(queue);
    MapMessage map = session.createMapMessage();
    // The int is read back as a long, which is a widening conversion, and the string property "3"
    // is read as an int. Reading the int as a boolean is not allowed, so it throws
    // MessageFormatException.
    map.setInt("count",7);
    map.setStringProperty("level","3");
    producer.send(map);
    StreamMessage stream = session.createStreamMessage();
    stream.writeString("12");
    stream.writeBytes(new byte[] {1,2,3});
    producer.send(stream);
    BytesMessage bytes = session.createBytesMessage();
    // 0x10002 is written big-endian as 00 01 00 02, so the body has 4 bytes and reads back as the
    // shorts 1 and 2.
    bytes.writeInt(0x10002);
    producer.send(bytes);
    MessageConsumer consumer = session.createConsumer(queue);
    map = (MapMessage) consumer.receive(2000);
    assertEquals(7L,map.getLong("count"));
    assertEquals(3,map.getIntProperty("level"));
    try {
      map.getBoolean("count");
      fail("int read as boolean");
    } catch (MessageFormatException x) {}
    stream = (StreamMessage) consumer.receive(2000);
    assertEquals(12,stream.readInt());
    byte buffer[] = new byte[2];
    // The 3-byte field is read in pieces through a 2-byte buffer: the first call returns 2, and
    // the second returns 1 with the last byte, 3, in buffer[0].
    assertEquals(2,stream.readBytes(buffer));
    assertEquals(1,stream.readBytes(buffer));
    assertEquals(3,buffer[0]);
    bytes = (BytesMessage) consumer.receive(2000);
    assertEquals(4,bytes.getBodyLength());
    assertEquals(1,bytes.readShort());
    assertEquals(2,bytes.readShort());
  }

  @Test
  public void unknownDestinationAndClosedConnection() throws Exception {
    // Looking up an unknown name returns null; it does not create the queue or topic.
    assertNull(p2p.getQueue("nowhere"));
    assertNull(p2p.getTopic("nowhere"));
    // iterating the topics ends with null past the highest name
    Peer2PeerQueueTopic last = (Peer2PeerQueueTopic) p2p.createTopicConnection().createTopicSession(false,Session.AUTO_ACKNOWLEDGE).createTopic("~last");
    // Given the topic "~last", iterateTopic returns that same topic, so the search includes the
    // name it is given. After the name field is set to "~last~", which sorts after "~last" and
    // "news", nothing is found.
    assertEquals("~last",p2p.iterateTopic(last).getTopicName());
    last.name = "~last~";
    assertNull(p2p.iterateTopic(last));
    Connection connection = p2p.createConnection();
    connection.close();
    try {
      // A closed connection must refuse to create new sessions by throwing JMSException.
      connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
      fail("session from a closed connection");
    } catch (JMSException x) {}
  }

}
