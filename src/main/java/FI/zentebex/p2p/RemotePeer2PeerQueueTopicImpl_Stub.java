/*
 * Client-side proxy for RemotePeer2PeerQueueTopic that forwards add, delete, get and
 * getQueueTopicName to the remote queue or topic through the RemoteRef given to the constructor.
 * The static initializer resolves the Method objects once. Each call passes one of them, with its
 * arguments and operation hash, to ref.invoke and casts any result. Unchecked exceptions,
 * RemoteException and JMSException go through unchanged, while other checked exceptions are
 * wrapped in UnexpectedException.
 */
package FI.zentebex.p2p;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;
import javax.jms.Message;

public final class RemotePeer2PeerQueueTopicImpl_Stub extends RemoteStub implements RemotePeer2PeerQueueTopic, Remote
{
    private static final long serialVersionUID = 2;
    private static Method $method_add_0;
    private static Method $method_delete_1;
    private static Method $method_get_2;
    private static Method $method_getQueueTopicName_3;
    /* Class objects for non-primitive argument/return types */
    static Class queueTopicClass;
    static Class messageClass;
    static Class receiverSubscriberClass;

    /**
     * Runs once at class initialization; the conditional expressions load each Class by name at
     * most once.
     */
    static
    {
        try
            {
                $method_add_0 = ((queueTopicClass != null)?queueTopicClass:(queueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))).getMethod("add", new Class[] {
                        (messageClass != null)?messageClass:(messageClass = classForName("javax.jms.Message")) });
                $method_delete_1 = ((queueTopicClass != null)?queueTopicClass:(queueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))).getMethod("delete", new Class[] {});
                // The primitive parameters are matched with Boolean.TYPE and Long.TYPE, not the
                // wrapper classes, because get declares boolean and long.
                $method_get_2 = ((queueTopicClass != null)?queueTopicClass:(queueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))).getMethod("get", new Class[] {
                        Boolean.TYPE, Long.TYPE, (receiverSubscriberClass != null)?receiverSubscriberClass:(receiverSubscriberClass = classForName("FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber")) });
                $method_getQueueTopicName_3 = ((queueTopicClass != null)?queueTopicClass:(queueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))).getMethod("getQueueTopicName", new Class[] {});
            }
        catch(NoSuchMethodException e)
            {
                // Being an Error, this leaves the initializer as is and leaves the class unusable;
                // later uses throw NoClassDefFoundError.
                throw new NoSuchMethodError("stub class initialization failed");
            }
    }

    public RemotePeer2PeerQueueTopicImpl_Stub(RemoteRef ref)
    {
        super(ref);
    }

    public void add(Message message) throws RemoteException, JMSException
    {
        try
            {
                // add returns nothing, so the invoke result is ignored; the message must be
                // serializable or remote for the call to marshal.
                ref.invoke(this, $method_add_0, new Object[] {
                        message }, 1344202230072136705L);
            }
        catch(RuntimeException e)
            {
                throw e;
            }
        catch(RemoteException e)
            {
                throw e;
            }
        catch(JMSException e)
            {
                throw e;
            }
        catch(Exception e)
            {
                throw new UnexpectedException("undeclared checked exception", e);
            }
    }

    /**
     * A missing class becomes the unchecked NoClassDefFoundError, so only NoSuchMethodException is
     * caught in the static block.
     */
    static Class classForName(String name)
    {
        try
            {
                return Class.forName(name);
            }
        catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
    }

    public void delete() throws RemoteException, JMSException
    {
        try
            {
                // delete takes no arguments, so null is passed in place of an argument array.
                ref.invoke(this, $method_delete_1, null, 5524676105212060426L);
            }
        catch(RuntimeException e)
            {
                throw e;
            }
        catch(RemoteException e)
            {
                throw e;
            }
        catch(JMSException e)
            {
                throw e;
            }
        catch(Exception e)
            {
                throw new UnexpectedException("undeclared checked exception", e);
            }
    }

    public Peer2PeerMessage get(boolean remove, long timeout, RemotePeer2PeerReceiverSubscriber subscriber) throws InterruptedException, RemoteException, JMSException
    {
        try
            {
                // invoke takes only objects, so the boolean and long are boxed here; an exported
                // subscriber is sent as a stub, which lets the queue or topic call back getNumber
                // and incrementNumber, so the read position it advances lives in the reader's own
                // object.
                Object result = ref.invoke(this, $method_get_2, new Object[] {
                        remove?Boolean.TRUE:Boolean.FALSE, new Long(timeout), subscriber }, 8141045372592971515L);
                return((Peer2PeerMessage)result);
            }
        catch(RuntimeException e)
            {
                throw e;
            }
        catch(RemoteException e)
            {
                throw e;
            }
        catch(InterruptedException e)
            {
                // InterruptedException from a wait on the remote side is declared by get, so it
                // reaches the caller unwrapped instead of as UnexpectedException.
                throw e;
            }
        catch(JMSException e)
            {
                throw e;
            }
        catch(Exception e)
            {
                throw new UnexpectedException("undeclared checked exception", e);
            }
    }

    public String getQueueTopicName() throws RemoteException, JMSException
    {
        try
            {
                Object result = ref.invoke(this, $method_getQueueTopicName_3, null, 6246636587870720852L);
                // The name comes back as a String; a null name passes the cast as null.
                return((String)result);
            }
        catch(RuntimeException e)
            {
                throw e;
            }
        catch(RemoteException e)
            {
                throw e;
            }
        catch(JMSException e)
            {
                throw e;
            }
        catch(Exception e)
            {
                throw new UnexpectedException("undeclared checked exception", e);
            }
    }

}
