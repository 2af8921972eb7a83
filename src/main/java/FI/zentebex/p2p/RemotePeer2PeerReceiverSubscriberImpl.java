/*
 * A message reader on one queue or topic that keeps its own read position in number. Construction
 * registers with the queue or topic and takes the starting position from subscribe. The receive
 * methods call get, which reads and advances that position through getNumber and incrementNumber,
 * and close counts the reader back out.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;
import javax.jms.Message;

public class RemotePeer2PeerReceiverSubscriberImpl extends UnicastRemoteObject implements RemotePeer2PeerReceiverSubscriber
{
    static final long serialVersionUID = 0;
    RemotePeer2PeerQueueTopic queueTopic;
    String messageSelector;
    /**
     * A queue reader starts at key "0", a topic subscriber at the topic's next message.
     */
    long number;
    int count;
    public RemotePeer2PeerReceiverSubscriberImpl (RemotePeer2PeerQueueTopic queueTopic, String messageSelector) throws RemoteException
    {
        this.queueTopic = queueTopic;
        this.messageSelector = messageSelector;
        // Must run after queueTopic is set; when queueTopic is a stub this is a remote call, so
        // construction can fail with RemoteException.
        number = queueTopic.subscribe(1);
    }
    public RemotePeer2PeerReceiverSubscriberImpl(RemotePeer2PeerQueueTopic queueTopic, String subName, String messageSelector, boolean noLocal) throws RemoteException
    {
        this.queueTopic = queueTopic;
        this.messageSelector = messageSelector;
        number = queueTopic.subscribe(1);
    }
    public String getMessageSelector() throws RemoteException, JMSException
    {
        return messageSelector;
    }
    public Message receive() throws RemoteException, JMSException, InterruptedException
    {
        // -1 waits without a time limit
        return queueTopic.get(true, -1L, this);
    }
    public Message receive(long timeout) throws RemoteException, JMSException, InterruptedException
    {
        return queueTopic.get(true, timeout, this);
    }
    public Message receiveNoWait() throws RemoteException, JMSException, InterruptedException
    {
        return queueTopic.get(true, 0L, this);
    }
    public void close() throws RemoteException, JMSException
    {
        // Counts a topic reader out so later messages are no longer kept for it; on a queue,
        // RemotePeer2PeerQueueTopicImpl.subscribe returns without changing anything.
        queueTopic.subscribe(-1);
    }
    public RemotePeer2PeerQueueTopic getQueueTopic() throws RemoteException, JMSException
    {
        return queueTopic;
    }
    public boolean getNoLocal() throws RemoteException, JMSException
    {
        return false;
    }
    public void setNoLocal(boolean noLocal) throws RemoteException, JMSException
    {
    }
    public long getNumber() throws RemoteException
    {
        return number;
    }
    public long incrementNumber() throws RemoteException
    {
        // Returns the position before advancing, so get looks up the current key and moves past it
        // even when that key holds no message; with number 36, get reads key "10" and the next
        // call reads "11".
        return number++;
    }
}
