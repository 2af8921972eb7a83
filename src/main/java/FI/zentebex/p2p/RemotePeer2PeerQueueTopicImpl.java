package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Holds the messages of one queue or topic. Each subscriber reads them in sequence order from its
 * own position.
 */
public class RemotePeer2PeerQueueTopicImpl extends UnicastRemoteObject implements RemotePeer2PeerQueueTopic
{
    static final long serialVersionUID = 0;
    private String name;

    /**
     * Messages keyed by their sequence number in base 36.
     */
    private HashMap<String,Message> messages;

    /**
     * Sequence number of the next message added.
     */
    volatile long number;

    /**
     * A topic keeps each message for every subscriber present when it was added.
     */
    boolean topic;
    int subscribers;

    public RemotePeer2PeerQueueTopicImpl (String name) throws RemoteException
    {
	number = 0;
	messages = new HashMap<String,Message>();
	this.name = name;
    }
    public RemotePeer2PeerQueueTopicImpl (String name, boolean topic) throws RemoteException
    {
	this(name);
	this.topic = topic;
    }
    public String getQueueTopicName()
    {
        return name;
    }
    public void delete() throws JMSException
    {
    }
    private synchronized void waitForMessage (long timeout) throws InterruptedException
    {
        // -1 waits without a time limit
        if (timeout == -1L)
            {
                wait();
            }
        else
            {
                wait(timeout);
            }
    }
    /**
     * A reader of a topic is counted in (change 1) or out (change -1) and starts at the next
     * message; a reader of a queue starts at the first message.
     */
    public synchronized long subscribe (int change)
    {
        if (!topic) return 0;
        subscribers += change;
        return number;
    }
    public synchronized void add (Message message)
    {
        // A topic message is kept once for each present subscriber, and not at all without one.
        if (!topic || (((Peer2PeerMessage) message).count = subscribers) > 0)
            // Keys run "0", "1", ... "z", then "10". For example, message number 36 gets key "10".
            messages.put(Long.toString(number, 36), message);
        number++;
        // Wakes every waiter so each one rechecks its own position.
        notifyAll();
    }
    public synchronized Peer2PeerMessage get (boolean remove, long timeout, RemotePeer2PeerReceiverSubscriber subscriber) throws RemoteException,
	InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        for (;;)
            {
                if (subscriber.getNumber() < number)
                    {
                        Peer2PeerMessage message;
                        // The position advances even when no entry is found, so a missing id is
                        // skipped, not retried.
                        String id = Long.toString(subscriber.incrementNumber(), 36);
                        // Stored entries must be Peer2PeerMessage instances, or this cast throws
                        // ClassCastException.
                        if ((message = (Peer2PeerMessage) messages.get(id)) != null)
                            {
                                if (remove)
                                    {
                                        // count is the number of removing reads the message serves
                                        // before its entry is dropped.
                                        if (--message.count <= 0)
                                            {
                                                messages.remove(id);
                                            }
                                    }
                                return message;
                            }
                    }
                else if (timeout == 0 || timeout > 0 && (timeout = end - System.currentTimeMillis()) <= 0)
                    {
                        return null;
                    }
                else
                    {
                        waitForMessage(timeout);
                    }
            }
    }
}
