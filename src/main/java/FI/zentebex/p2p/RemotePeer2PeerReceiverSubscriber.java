package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Remote side of a receiver, subscriber or browser. Its number is the reader's position in its
 * queue or topic; the queue or topic reads and advances it.
 */
public interface RemotePeer2PeerReceiverSubscriber extends Remote {

  public void close() throws RemoteException,JMSException;

  public String getMessageSelector() throws RemoteException,JMSException;

  public boolean getNoLocal() throws RemoteException,JMSException;

  public void setNoLocal(boolean noLocal) throws RemoteException,JMSException;

  public RemotePeer2PeerQueueTopic getQueueTopic() throws RemoteException,JMSException;

  public Message receive() throws InterruptedException,RemoteException,JMSException;

  public Message receive(long timeout) throws InterruptedException,RemoteException,JMSException;

  public Message receiveNoWait() throws InterruptedException,RemoteException,JMSException;

  public long getNumber() throws RemoteException;

  public long incrementNumber() throws RemoteException;

}
