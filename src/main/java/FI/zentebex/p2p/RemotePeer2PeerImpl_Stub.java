/*
 * Client-side proxy for RemotePeer2Peer that sends every interface call through the RemoteRef
 * handed to the constructor. The static initializer resolves each interface method to a
 * java.lang.reflect.Method once, when the class is initialized. Each public method then passes
 * that Method, its arguments and a fixed operation hash to ref.invoke, and casts whatever comes
 * back to the declared return type. Unchecked exceptions, RemoteException and JMSException reach
 * the caller unchanged, and any other checked exception is wrapped in UnexpectedException. Apart
 * from the inherited ref, the only state is the static Method and Class cache, which is written
 * during class initialization and only read afterwards.
 */
package FI.zentebex.p2p;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Implementing RemotePeer2Peer lets an instance be used wherever that interface is expected; every
 * call on it is a network round trip that may fail with RemoteException.
 */
public final class RemotePeer2PeerImpl_Stub extends RemoteStub implements RemotePeer2Peer, Remote
{
    private static final long serialVersionUID = 2;
    /**
     * One Method per interface operation; the number suffix keeps overloads such as the two
     * createConnection forms apart, and the static block sets each one before any instance can be
     * built.
     */
    private static Method $method_createConnection_0;
    private static Method $method_createConnection_1;
    private static Method $method_createQueue_2;
    private static Method $method_createQueueConnection_3;
    private static Method $method_createQueueConnection_4;
    private static Method $method_createTopic_5;
    private static Method $method_createTopicConnection_6;
    private static Method $method_createTopicConnection_7;
    private static Method $method_getQueue_8;
    private static Method $method_getTopic_9;
    private static Method $method_iterateTopic_10;
    private static Method $method_iterateTopics_11;
    /* Class objects for non-primitive argument/return types */
    static Class remotePeer2PeerClass;
    /**
     * Filled lazily by the conditional expressions in the static block, so each Class is looked up
     * by name at most once.
     */
    static Class stringClass;
    static Class topicClass;
    /**
     * Runs once when the class is initialized; if any lookup fails, the class cannot be used at
     * all.
     */
    static
    {
        try
            {
                // The conditional loads the interface on its first use and reuses the stored Class
                // afterwards; the empty Class array selects the no-argument createConnection.
                $method_createConnection_0 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createConnection", new Class[] {});
                // Two String parameter types pick the overload taking user name and password;
                // getMethod matches exact parameter types, so changing a signature in
                // RemotePeer2Peer without changing this list makes initialization fail.
                $method_createConnection_1 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createConnection", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")), (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_createQueue_2 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createQueue", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_createQueueConnection_3 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createQueueConnection", new Class[] {});
                $method_createQueueConnection_4 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createQueueConnection", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")), (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_createTopic_5 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createTopic", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_createTopicConnection_6 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createTopicConnection", new Class[] {});
                $method_createTopicConnection_7 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("createTopicConnection", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")), (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_getQueue_8 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("getQueue", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                $method_getTopic_9 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("getTopic", new Class[] {
                        (stringClass != null)?stringClass:(stringClass = classForName("java.lang.String")) });
                // iterateTopic is the only operation here whose parameter is javax.jms.Topic
                // rather than String, so topicClass is loaded just for this lookup.
                $method_iterateTopic_10 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("iterateTopic", new Class[] {
                        (topicClass != null)?topicClass:(topicClass = classForName("javax.jms.Topic")) });
                $method_iterateTopics_11 = ((remotePeer2PeerClass != null)?remotePeer2PeerClass:(remotePeer2PeerClass = classForName("FI.zentebex.p2p.RemotePeer2Peer"))).getMethod("iterateTopics", new Class[] {});
            }
        catch(NoSuchMethodException e)
            {
                // NoSuchMethodError is an Error, so it leaves the static initializer as is; the
                // class is then marked failed and later attempts to use it throw
                // NoClassDefFoundError.
                throw new NoSuchMethodError("stub class initialization failed");
            }
    }
    /**
     * RemoteStub stores the reference in the inherited protected field ref, which every method
     * below invokes through.
     */
    public RemotePeer2PeerImpl_Stub(RemoteRef ref)
    {
        super(ref);
    }
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the static
     * initializer needs to catch only NoSuchMethodException.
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
    public RemotePeer2PeerConnection createConnection() throws RemoteException, JMSException
    {
        try
            {
                // Methods without parameters pass null instead of an empty array; the long literal
                // is the operation hash RemoteRef.invoke uses to name the method to the remote
                // side, so it must stay paired with this Method.
                Object result = ref.invoke(this, $method_createConnection_0, null, -515595808114428494L);
                // A result of another type makes this cast throw ClassCastException, which the
                // RuntimeException clause below passes on unchanged.
                return((RemotePeer2PeerConnection)result);
            }
        catch(RuntimeException e)
            {
                // Unchecked exceptions are rethrown before the catch-all so they are not wrapped.
                throw e;
            }
        catch(RemoteException e)
            {
                // RemoteException covers failures of the call itself, such as a lost connection or
                // a marshalling error, and is already declared.
                throw e;
            }
        catch(JMSException e)
            {
                // A JMSException thrown by the remote implementation arrives here as the same type
                // and is declared, so it passes through.
                throw e;
            }
        catch(Exception e)
            {
                // Any remaining checked exception is not allowed by the throws clause, so it is
                // wrapped in UnexpectedException, a RemoteException subclass that keeps the
                // original as its cause.
                throw new UnexpectedException("undeclared checked exception", e);
            }
    }
    public RemotePeer2PeerConnection createConnection(String userName, String password) throws RemoteException, JMSException
    {
        try
            {
                // The credentials travel as the argument array in the declared order, user name
                // first; null values are marshalled as null.
                Object result = ref.invoke(this, $method_createConnection_1, new Object[] {
                        userName, password }, 1151267705932793601L);
                return((RemotePeer2PeerConnection)result);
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
     * Returns the remote queue object; when the server hands back an exported remote object, RMI
     * delivers a stub for it, so add and get on the result are further remote calls.
     */
    public RemotePeer2PeerQueueTopic createQueue(String queueName) throws RemoteException, JMSException
    {
        try
            {
                Object result = ref.invoke(this, $method_createQueue_2, new Object[] {
                        queueName }, 866750214755176898L);
                return((RemotePeer2PeerQueueTopic)result);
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
    public RemotePeer2PeerConnection createQueueConnection() throws RemoteException, JMSException
    {
        try
            {
                // Same pattern as createConnection but with its own Method and hash; pairing this
                // call with another method's Method or hash would run a different remote
                // operation.
                Object result = ref.invoke(this, $method_createQueueConnection_3, null, 622505146336480272L);
                return((RemotePeer2PeerConnection)result);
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
    public RemotePeer2PeerConnection createQueueConnection(String userName, String password) throws RemoteException, JMSException
    {
        try
            {
                // As in createConnection(String, String), user name and password are sent in that
                // order.
                Object result = ref.invoke(this, $method_createQueueConnection_4, new Object[] {
                        userName, password }, -1086011088345867608L);
                return((RemotePeer2PeerConnection)result);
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
    public RemotePeer2PeerQueueTopic createTopic(String topicName) throws RemoteException, JMSException
    {
        try
            {
                // topicName is the single argument; the cast is to RemotePeer2PeerQueueTopic, the
                // same type createQueue returns, so queues and topics share one remote interface.
                Object result = ref.invoke(this, $method_createTopic_5, new Object[] {
                        topicName }, 4421240334802744784L);
                return((RemotePeer2PeerQueueTopic)result);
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
    public RemotePeer2PeerConnection createTopicConnection() throws RemoteException, JMSException
    {
        try
            {
                Object result = ref.invoke(this, $method_createTopicConnection_6, null, -7387999949659710477L);
                return((RemotePeer2PeerConnection)result);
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
    public RemotePeer2PeerConnection createTopicConnection(String userName, String password) throws RemoteException, JMSException
    {
        try
            {
                Object result = ref.invoke(this, $method_createTopicConnection_7, new Object[] {
                        userName, password }, 8573489649984762201L);
                return((RemotePeer2PeerConnection)result);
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
    public RemotePeer2PeerQueueTopic getQueue(String name) throws RemoteException, JMSException
    {
        try
            {
                // getQueue and getTopic each send one name and return the same
                // RemotePeer2PeerQueueTopic type; a null result passes through the cast unchanged.
                Object result = ref.invoke(this, $method_getQueue_8, new Object[] {
                        name }, -8348037637644793795L);
                return((RemotePeer2PeerQueueTopic)result);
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
    public RemotePeer2PeerQueueTopic getTopic(String name) throws RemoteException, JMSException
    {
        try
            {
                Object result = ref.invoke(this, $method_getTopic_9, new Object[] {
                        name }, -8425962340691348162L);
                return((RemotePeer2PeerQueueTopic)result);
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
    public RemotePeer2PeerQueueTopic iterateTopic(Topic topic) throws RemoteException, JMSException
    {
        try
            {
                // The Topic argument must be serializable or a remote object for marshalling to
                // succeed; otherwise invoke fails and the failure reaches the caller as a
                // RemoteException.
                Object result = ref.invoke(this, $method_iterateTopic_10, new Object[] {
                        topic }, -6978332487795203300L);
                return((RemotePeer2PeerQueueTopic)result);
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
    public RemotePeer2PeerQueueTopic iterateTopics() throws RemoteException, JMSException
    {
        try
            {
                // No argument array, as with the other parameterless operations; the result is
                // cast to RemotePeer2PeerQueueTopic like iterateTopic's.
                Object result = ref.invoke(this, $method_iterateTopics_11, null, -709273004564871467L);
                return((RemotePeer2PeerQueueTopic)result);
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
