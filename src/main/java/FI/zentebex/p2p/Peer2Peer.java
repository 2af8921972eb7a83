/*
 * Client-side JMS connection factory that looks up a remote RMI object by host name and turns each
 * of its calls into local JMS objects. getPeer2Peer builds the registry URL and wraps the stub it
 * finds. Every factory method then calls that stub, wraps the returned remote connection or
 * destination in a local adapter, and rethrows any RemoteException as a JMSException carrying only
 * its text. The single stub in rp2p is the only state.
 */
package FI.zentebex.p2p;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class Peer2Peer implements QueueConnectionFactory,TopicConnectionFactory {

  /**
   * Remote factory stub that every method calls; set by the constructor.
   */
  RemotePeer2Peer rp2p;

  /**
   * A host without a colon gets the default registry port added, so "peer" becomes "peer:1099",
   * while "peer:2000" is used as given. The object bound under the implementation class name is
   * then looked up.
   */
  public static Peer2Peer getPeer2Peer(String hostname) throws RemoteException,MalformedURLException,NotBoundException {
    RemotePeer2Peer rp2p = (RemotePeer2Peer)
      Naming.lookup("rmi://"+
		    (hostname.indexOf(':')!=-1 ? hostname : (hostname+":"+Registry.REGISTRY_PORT)) +
		    "/FI.zentebex.p2p.RemotePeer2PeerImpl"
		    );
    return new Peer2Peer(rp2p);
  }

  public Peer2Peer(RemotePeer2Peer rp2p) {
    this.rp2p = rp2p;
  }

  public Connection createConnection() throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createConnection());
    } catch (RemoteException re) {
      // Only the toString text of the RemoteException is kept, so callers deal with one exception
      // type; every method below follows the same pattern.
      throw new JMSException(re.toString());
    }
  }

  public Connection createConnection(String id,String password) throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createConnection(id,password));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public QueueConnection createQueueConnection() throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createQueueConnection());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public QueueConnection createQueueConnection(String id,String password) throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createQueueConnection(id,password));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicConnection createTopicConnection() throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createTopicConnection());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public TopicConnection createTopicConnection(String id,String password) throws JMSException {
    try {
      return new Peer2PeerConnection(rp2p.createTopicConnection(id,password));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * A null from the remote side is returned as null instead of being wrapped, because the
   * Peer2PeerQueueTopic constructor calls the remote object for its name at once.
   */
  public Queue getQueue(String queuename) throws JMSException {
    try {
      RemotePeer2PeerQueueTopic rp2pqt = rp2p.getQueue(queuename);
      return (rp2pqt==null ? null : new Peer2PeerQueueTopic(rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Topic getTopic(String topicname) throws JMSException {
    try {
      RemotePeer2PeerQueueTopic rp2pqt = rp2p.getTopic(topicname);
      return (rp2pqt==null ? null : new Peer2PeerQueueTopic(rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Topic iterateTopics() throws JMSException {
    try {
      RemotePeer2PeerQueueTopic rp2pqt = rp2p.iterateTopics();
      return (rp2pqt==null ? null : new Peer2PeerQueueTopic(rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }
  /**
   * The caller's Topic is passed to the remote call as an RMI argument, so it has to be
   * serializable, as Peer2PeerQueueTopic is.
   */
  public Topic iterateTopic(Topic topic) throws JMSException {
    try {
      RemotePeer2PeerQueueTopic rp2pqt = rp2p.iterateTopic(topic);
      return (rp2pqt==null ? null : new Peer2PeerQueueTopic(rp2pqt));
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
