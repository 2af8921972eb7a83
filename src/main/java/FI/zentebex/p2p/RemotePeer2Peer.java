/*
 * RMI interface for the remote factory that Peer2Peer looks up and calls. Connection methods
 * return remote connection stubs, which the client wraps, and destination methods return remote
 * destination stubs. Every method can fail with a RemoteException or with a JMSException raised on
 * the remote side.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Topic;

public interface RemotePeer2Peer extends Remote {

  public RemotePeer2PeerConnection createConnection() throws RemoteException,JMSException;

  public RemotePeer2PeerConnection createConnection(String id,String password) throws RemoteException,JMSException;

  public RemotePeer2PeerConnection createQueueConnection() throws RemoteException,JMSException;

  public RemotePeer2PeerConnection createQueueConnection(String id,String password) throws RemoteException,JMSException;

  public RemotePeer2PeerConnection createTopicConnection() throws RemoteException,JMSException;

  public RemotePeer2PeerConnection createTopicConnection(String id,String password) throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic createQueue(String queuename) throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic createTopic(String topicname) throws RemoteException,JMSException;

  /**
   * Peer2Peer reads a null result from getQueue, getTopic or the iterate methods as no destination
   * and returns null to its caller.
   */
  public RemotePeer2PeerQueueTopic getQueue(String queuename) throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic getTopic(String topicname) throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic iterateTopics() throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic iterateTopic(Topic topic) throws RemoteException,JMSException;

}
