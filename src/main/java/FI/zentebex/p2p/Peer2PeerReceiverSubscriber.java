package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Client-side wrapper for one remote reader, acting as queue receiver, topic subscriber and queue
 * browser. A MessageListener is served by a thread of this wrapper that receives for it.
 */
public class Peer2PeerReceiverSubscriber implements QueueReceiver,TopicSubscriber,QueueBrowser,Runnable {

  RemotePeer2PeerReceiverSubscriber rp2prs;
  volatile MessageListener listener;
  Thread thread;

  public Peer2PeerReceiverSubscriber(RemotePeer2PeerReceiverSubscriber rp2prs) {
    this.rp2prs = rp2prs;
  }

  public String getMessageSelector() throws JMSException {
    try {
      return rp2prs.getMessageSelector();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public MessageListener getMessageListener() {
    return listener;
  }

  /**
   * A null listener stops the thread within a second.
   */
  public synchronized void setMessageListener(MessageListener listener) {
    this.listener = listener;
    if (listener != null && thread == null) {
      thread = new Thread(this,getClass().getName());
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Each message goes to the listener that was set when its receive began. Ends when the listener
   * is gone or the reader can no longer be reached.
   */
  public void run() {
    try {
      for (MessageListener listener; (listener = this.listener) != null; ) {
        Message message = rp2prs.receive(1000L);
        if (message != null) listener.onMessage(message);
      }
    } catch (Exception x) {
      listener = null;
    }
    synchronized (this) {
      thread = null;
    }
  }

  /**
   * As in JMS, a timeout of 0 waits for ever.
   */
  public Message receive(long timeout) throws JMSException {
    try {
      return timeout == 0 ? rp2prs.receive() : rp2prs.receive(timeout);
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    } catch (InterruptedException ie) {
      throw new JMSException(ie.toString());
    }
  }

  public Message receive() throws JMSException {
    return receive(0L);
  }

  public Message receiveNoWait() throws JMSException {
    try {
      return rp2prs.receiveNoWait();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    } catch (InterruptedException ie) {
      throw new JMSException(ie.toString());
    }
  }

  public void close() throws JMSException {
    listener = null;
    try {
      rp2prs.close();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Queue getQueue() throws JMSException {
    try {
      return new Peer2PeerQueueTopic(rp2prs.getQueueTopic());
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public Topic getTopic() throws JMSException {
    return (Topic) getQueue();
  }

  public boolean getNoLocal() throws JMSException {
    try {
      return rp2prs.getNoLocal();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * Browses from this reader's position on, reading without using the messages up.
   */
  public Enumeration getEnumeration() throws JMSException {
    final RemotePeer2PeerQueueTopic queueTopic;
    try {
      queueTopic = rp2prs.getQueueTopic();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
    return new Enumeration() {
      Message next;
      public boolean hasMoreElements() {
        try {
          if (next == null) next = queueTopic.get(false,0L,rp2prs);
        } catch (Exception x) {
          throw new RuntimeException(x.toString());
        }
        return next != null;
      }
      public Object nextElement() {
        if (!hasMoreElements()) throw new NoSuchElementException();
        Message message = next;
        next = null;
        return message;
      }
    };
  }

}
