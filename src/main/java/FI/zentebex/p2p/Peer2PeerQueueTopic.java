/*
 * Serializable destination that serves as either a queue or a topic over one remote stub, with its
 * name fetched once at construction.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

public class Peer2PeerQueueTopic implements TemporaryQueue,TemporaryTopic,java.io.Serializable {

  RemotePeer2PeerQueueTopic rp2pqt;
  String name;

  /**
   * The name is read once here, and later name calls return this copy without a remote call. If
   * the lookup fails, construction fails with a JMSException.
   */
  public Peer2PeerQueueTopic(RemotePeer2PeerQueueTopic rp2pqt) throws JMSException {
    this.rp2pqt = rp2pqt;
    try {
      this.name = rp2pqt.getQueueTopicName();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public String getQueueName() throws JMSException {
    return name;
  }

  public String getTopicName() throws JMSException {
    return name;
  }

  public String toString() {
    return name;
  }

  /**
   * Only this method calls the remote object after construction.
   */
  public void delete() throws JMSException {
    try {
      rp2pqt.delete();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
