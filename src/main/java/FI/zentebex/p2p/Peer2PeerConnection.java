/*
 * Local JMS connection adapter over a remote connection stub. Each session, metadata or consumer
 * request goes to rp2pc, and the remote object it returns is wrapped in the matching local
 * adapter. A RemoteException is rethrown as a JMSException. Methods that take destinations or
 * server session pools unwrap them back to their remote stubs before the call, so only objects
 * made by this package can be passed in.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class Peer2PeerConnection
  implements QueueConnection,TopicConnection {

  /**
   * Stub for the remote connection; every method except start and stop calls it.
   */
  RemotePeer2PeerConnection rp2pc;

  public Peer2PeerConnection(RemotePeer2PeerConnection rp2pc) {
    this.rp2pc = rp2pc;
  }

  public Session createSession(boolean transacted,int acknowledgemode) throws JMSException {
    try {
      return new Peer2PeerSession(rp2pc.createSession(transacted,acknowledgemode));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public String getClientID() throws JMSException {
    try {
      return rp2pc.getClientID();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void setClientID(String clientID) throws JMSException {
    try {
      rp2pc.setClientID(clientID);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public ConnectionMetaData getMetaData() throws JMSException {
    try {
      return new Peer2PeerConnectionMetaData(rp2pc.getMetaData());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public ExceptionListener getExceptionListener() throws JMSException {
    try {
      // The listener comes back exactly as the remote call returns it, with no local wrapping.
      return rp2pc.getExceptionListener();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void setExceptionListener(ExceptionListener el) throws JMSException {
    try {
      rp2pc.setExceptionListener(el);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public void start() throws JMSException {}

  public void stop() throws JMSException {}

  /**
   * This object holds nothing but the stub, so closing it only means closing the remote
   * connection.
   */
  public void close() throws JMSException {
    try {
      rp2pc.close();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The destination must be a Peer2PeerQueueTopic and the pool a Peer2PeerServerSessionPool,
   * because both are cast to reach their remote stubs. Any other JMS type fails with
   * ClassCastException before the remote call is made.
   */
  public ConnectionConsumer createConnectionConsumer(Destination destination,String messageselector,ServerSessionPool serversessionpool,int maxmessages) throws JMSException {
    try {
      return new Peer2PeerConnectionConsumer(rp2pc.createConnectionConsumer(((Peer2PeerQueueTopic)destination).rp2pqt,messageselector,((Peer2PeerServerSessionPool)serversessionpool).rp2pssp,maxmessages));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * createSession, createQueueSession and createTopicSession each wrap their remote result in the
   * same Peer2PeerSession type, which serves all three session interfaces.
   */
  public QueueSession createQueueSession(boolean transacted,int acknowledgemode) throws JMSException {
    try {
      return new Peer2PeerSession(rp2pc.createQueueSession(transacted,acknowledgemode));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The Queue and Topic overloads unwrap their arguments the same way. All three reach the one
   * remote createConnectionConsumer, which takes a RemotePeer2PeerQueueTopic for either kind of
   * destination.
   */
  public ConnectionConsumer createConnectionConsumer(Queue queue,String messageselector,ServerSessionPool serversessionpool,int maxmessages) throws JMSException {
    try {
      return new Peer2PeerConnectionConsumer(rp2pc.createConnectionConsumer(((Peer2PeerQueueTopic)queue).rp2pqt,messageselector,((Peer2PeerServerSessionPool)serversessionpool).rp2pssp,maxmessages));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicSession createTopicSession(boolean transacted,int acknowledgemode) throws JMSException {
    try {
      return new Peer2PeerSession(rp2pc.createTopicSession(transacted,acknowledgemode));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic,String messageselector,ServerSessionPool serversessionpool,int maxmessages) throws JMSException {
    try {
      return new Peer2PeerConnectionConsumer(rp2pc.createConnectionConsumer(((Peer2PeerQueueTopic)topic).rp2pqt,messageselector,((Peer2PeerServerSessionPool)serversessionpool).rp2pssp,maxmessages));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The durable variant also passes the subscription name and calls its own remote method.
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,String subscription,String messageselector,ServerSessionPool serversessionpool,int maxmessages) throws JMSException {
    try {
      return new Peer2PeerConnectionConsumer(rp2pc.createDurableConnectionConsumer(((Peer2PeerQueueTopic)topic).rp2pqt,subscription,messageselector,((Peer2PeerServerSessionPool)serversessionpool).rp2pssp,maxmessages));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
