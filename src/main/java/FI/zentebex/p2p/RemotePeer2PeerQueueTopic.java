package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Message;

public interface RemotePeer2PeerQueueTopic extends Remote
{
    String getQueueTopicName() throws RemoteException, JMSException;
    void delete() throws RemoteException, JMSException;
    void add(Message message) throws RemoteException, JMSException;
    /**
     * Counts a reader of a topic in or out and gives the number it starts at.
     */
    long subscribe(int change) throws RemoteException;
    /**
     * With remove true, each call uses up one delivery of the message. A timeout of 0 returns null
     * when nothing is pending, a positive one when nothing comes in time, and -1 waits.
     */
    Peer2PeerMessage get(boolean remove, long timeout, RemotePeer2PeerReceiverSubscriber subscriber) throws RemoteException, JMSException, InterruptedException;
}
