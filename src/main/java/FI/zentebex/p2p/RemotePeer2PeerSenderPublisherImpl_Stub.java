/*
 * Client-side proxy for RemotePeer2PeerSenderPublisher. Each interface method packs its arguments
 * into an Object array, boxing primitives, and passes it to the RemoteRef supplied at
 * construction, together with a cached reflective Method and a fixed long; the RemoteRef carries
 * out the call on the remote object. The Method objects are resolved once in the static
 * initializer, so every call depends on that lookup having succeeded when the class loaded.
 * Results come back as Object and are cast or unboxed to the declared return type. Every interface
 * method applies the same exception policy: runtime, remote and JMS exceptions pass through as
 * they are, and any other checked exception is wrapped.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;
import javax.jms.Message;

// RMI stub forwarding each call to the remote sender/publisher by method hash.

public final class RemotePeer2PeerSenderPublisherImpl_Stub
    extends RemoteStub
    implements FI.zentebex.p2p.RemotePeer2PeerSenderPublisher, Remote
{
    /**
     * Stubs are serialized to the clients that receive them, so the receiving side must hold a
     * class with the same value. Otherwise deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;
    
    /**
     * One Method per remote operation, shared by all instances. The numeric suffix only keeps
     * overloaded names such as publish and send apart and carries no other meaning.
     */
    private static java.lang.reflect.Method $method_close_0;
    private static java.lang.reflect.Method $method_getDeliveryMode_1;
    private static java.lang.reflect.Method $method_getDestination_2;
    private static java.lang.reflect.Method $method_getDisableMessageID_3;
    private static java.lang.reflect.Method $method_getDisableMessageTimestamp_4;
    private static java.lang.reflect.Method $method_getPriority_5;
    private static java.lang.reflect.Method $method_getQueue_6;
    private static java.lang.reflect.Method $method_getTimeToLive_7;
    private static java.lang.reflect.Method $method_getTopic_8;
    private static java.lang.reflect.Method $method_publish_9;
    private static java.lang.reflect.Method $method_publish_10;
    private static java.lang.reflect.Method $method_publish_11;
    private static java.lang.reflect.Method $method_publish_12;
    private static java.lang.reflect.Method $method_send_13;
    private static java.lang.reflect.Method $method_send_14;
    private static java.lang.reflect.Method $method_send_15;
    private static java.lang.reflect.Method $method_send_16;
    private static java.lang.reflect.Method $method_setDeliveryMode_17;
    private static java.lang.reflect.Method $method_setDisableMessageID_18;
    private static java.lang.reflect.Method $method_setDisableMessageTimestamp_19;
    private static java.lang.reflect.Method $method_setPriority_20;
    private static java.lang.reflect.Method $method_setTimeToLive_21;
    
    static {
	// Each lookup matches by name plus exact parameter type list, so the lists here must mirror
	// the interface declarations one for one.
	try {
	    // An empty Class array selects the no-argument overload.
	    $method_close_0 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("close", new Class[] {});
	    $method_getDeliveryMode_1 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getDeliveryMode", new Class[] {});
	    $method_getDestination_2 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getDestination", new Class[] {});
	    $method_getDisableMessageID_3 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getDisableMessageID", new Class[] {});
	    $method_getDisableMessageTimestamp_4 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getDisableMessageTimestamp", new Class[] {});
	    $method_getPriority_5 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getPriority", new Class[] {});
	    $method_getQueue_6 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getQueue", new Class[] {});
	    $method_getTimeToLive_7 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getTimeToLive", new Class[] {});
	    $method_getTopic_8 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("getTopic", new Class[] {});
	    // The four publish overloads differ only in their parameter lists: destination plus
	    // message, destination plus message plus two ints and a long, message alone, and message
	    // plus two ints and a long.
	    $method_publish_9 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("publish", new Class[] {FI.zentebex.p2p.RemotePeer2PeerQueueTopic.class, javax.jms.Message.class});
	    $method_publish_10 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("publish", new Class[] {FI.zentebex.p2p.RemotePeer2PeerQueueTopic.class, javax.jms.Message.class, int.class, int.class, long.class});
	    $method_publish_11 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("publish", new Class[] {javax.jms.Message.class});
	    $method_publish_12 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("publish", new Class[] {javax.jms.Message.class, int.class, int.class, long.class});
	    $method_send_13 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("send", new Class[] {FI.zentebex.p2p.RemotePeer2PeerQueueTopic.class, javax.jms.Message.class});
	    $method_send_14 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("send", new Class[] {FI.zentebex.p2p.RemotePeer2PeerQueueTopic.class, javax.jms.Message.class, int.class, int.class, long.class});
	    $method_send_15 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("send", new Class[] {javax.jms.Message.class});
	    $method_send_16 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("send", new Class[] {javax.jms.Message.class, int.class, int.class, long.class});
	    $method_setDeliveryMode_17 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("setDeliveryMode", new Class[] {int.class});
	    $method_setDisableMessageID_18 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("setDisableMessageID", new Class[] {boolean.class});
	    $method_setDisableMessageTimestamp_19 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("setDisableMessageTimestamp", new Class[] {boolean.class});
	    $method_setPriority_20 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("setPriority", new Class[] {int.class});
	    $method_setTimeToLive_21 = FI.zentebex.p2p.RemotePeer2PeerSenderPublisher.class.getMethod("setTimeToLive", new Class[] {long.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // NoSuchMethodError is an Error, so it leaves the initializer unwrapped and the class
	    // fails to initialize. Any later use of the class then fails with NoClassDefFoundError, so
	    // a renamed or retyped interface method shows up the first time the stub is used, not at a
	    // particular call.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    /**
     * The superclass keeps the reference in its protected field ref, which every method below
     * reads. The stub holds no other per-instance state.
     */
    public RemotePeer2PeerSenderPublisherImpl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    public void close()
	throws RemoteException, JMSException
    {
	try {
	    // A null argument array stands for a method with no parameters. The long is the operation
	    // hash that RemoteRef.invoke takes alongside the Method; the remote side uses it to pick
	    // the method, so it must stay paired with this Method and change whenever the signature
	    // does.
	    ref.invoke(this, $method_close_0, null, -4742752445160157748L);
	} catch (RuntimeException e) {
	    // This clause must come before the catch-all Exception clause, or unchecked failures would
	    // be wrapped in UnexpectedException. That includes a ClassCastException or
	    // NullPointerException raised by a result conversion inside the try.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    // Reached only for checked exceptions other than the two this method declares.
	    // UnexpectedException extends RemoteException, so callers still see it through the
	    // declared RemoteException.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public int getDeliveryMode()
	throws RemoteException, JMSException
    {
	try {
	    // No arguments are sent; the remote value comes back boxed as Object.
	    Object $result = ref.invoke(this, $method_getDeliveryMode_1, null, -782671703513071255L);
	    // The reply must be an Integer. A null reply makes intValue throw NullPointerException,
	    // and another type throws ClassCastException; both are rethrown unchanged by the first
	    // catch.
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public RemotePeer2PeerQueueTopic getDestination()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getDestination_2, null, 5003473881692364281L);
	    // A plain reference cast with no unboxing, so a null reply is returned to the caller as
	    // null instead of failing.
	    return ((RemotePeer2PeerQueueTopic) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public boolean getDisableMessageID()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getDisableMessageID_3, null, 1299813332748346852L);
	    // Same conversion rule as the int getters, but through Boolean. For example, a reply of
	    // Boolean.TRUE yields true, and a null reply raises NullPointerException.
	    return ((Boolean) $result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public boolean getDisableMessageTimestamp()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getDisableMessageTimestamp_4, null, -5338141694099115445L);
	    // Uses the same Boolean unboxing as getDisableMessageID, but with its own Method and hash.
	    return ((Boolean) $result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public int getPriority()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getPriority_5, null, 4978162390112360029L);
	    // Integer unboxing, as in getDeliveryMode.
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public RemotePeer2PeerQueueTopic getQueue()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getQueue_6, null, -1048797300082037540L);
	    // Like getDestination, a null reply passes through as null.
	    return ((RemotePeer2PeerQueueTopic) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public long getTimeToLive()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getTimeToLive_7, null, 2592505953227688574L);
	    // The reply must be a Long. An Integer reply would fail the cast even though its value
	    // would fit.
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public RemotePeer2PeerQueueTopic getTopic()
	throws RemoteException, JMSException
    {
	try {
	    Object $result = ref.invoke(this, $method_getTopic_8, null, 5607001443730717250L);
	    // Same cast-only conversion as getQueue and getDestination.
	    return ((RemotePeer2PeerQueueTopic) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void publish(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, Message $param_Message_2)
	throws RemoteException, JMSException
    {
	try {
	    // Arguments are placed in declaration order, which must match the parameter list used for
	    // the Method lookup. References are passed as given, including null.
	    Object[] args = new Object[] { $param_RemotePeer2PeerQueueTopic_1, $param_Message_2 };
	    ref.invoke(this, $method_publish_9, args, 6357744598609966642L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void publish(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, Message $param_Message_2, int $param_int_3, int $param_int_4, long $param_long_5)
	throws RemoteException, JMSException
    {
	try {
	    // Primitives are boxed in parameter order. For example, publish(dest, msg, 2, 4, 1000L)
	    // sends {dest, msg, Integer(2), Integer(4), Long(1000)}, and the remote side unboxes them
	    // by position.
	    Object[] args =
		new Object[] {
		    $param_RemotePeer2PeerQueueTopic_1, $param_Message_2,
		    new Integer($param_int_3), new Integer($param_int_4),
		    new Long($param_long_5)
		};
	    // The reply of a void operation is discarded; only exceptions reach the caller.
	    ref.invoke(this, $method_publish_10, args, 5001142040017096818L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void publish(Message $param_Message_1)
	throws RemoteException, JMSException
    {
	try {
	    // A one-element array matches the single-Message overload found for publish_11.
	    Object[] args = new Object[] { $param_Message_1 };
	    ref.invoke(this, $method_publish_11, args, 4179118380718681850L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void publish(Message $param_Message_1, int $param_int_2, int $param_int_3, long $param_long_4)
	throws RemoteException, JMSException
    {
	try {
	    // The message-only variant of the five-argument form: the same boxing in the same order,
	    // without the destination.
	    Object[] args =
		new Object[] {
		    $param_Message_1, new Integer($param_int_2),
		    new Integer($param_int_3), new Long($param_long_4)
		};
	    ref.invoke(this, $method_publish_12, args, -4525729502205111724L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void send(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, Message $param_Message_2)
	throws RemoteException, JMSException
    {
	try {
	    // send takes exactly the same argument shapes as publish. Only the Method object and
	    // constant distinguish the two operations, so both must be changed together.
	    Object[] args = new Object[] { $param_RemotePeer2PeerQueueTopic_1, $param_Message_2 };
	    ref.invoke(this, $method_send_13, args, -5495062723335089072L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void send(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, Message $param_Message_2, int $param_int_3, int $param_int_4, long $param_long_5)
	throws RemoteException, JMSException
    {
	try {
	    // Boxing follows the same positional rule as the five-argument publish.
	    Object[] args =
		new Object[] {
		    $param_RemotePeer2PeerQueueTopic_1, $param_Message_2,
		    new Integer($param_int_3), new Integer($param_int_4),
		    new Long($param_long_5)
		};
	    ref.invoke(this, $method_send_14, args, -4387082265735162318L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void send(Message $param_Message_1)
	throws RemoteException, JMSException
    {
	try {
	    Object[] args = new Object[] { $param_Message_1 };
	    // A single-Message send. It reaches a different remote operation from publish_11 only
	    // through its own Method and constant.
	    ref.invoke(this, $method_send_15, args, 616517985049742210L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void send(Message $param_Message_1, int $param_int_2, int $param_int_3, long $param_long_4)
	throws RemoteException, JMSException
    {
	try {
	    // Four-element form of send. The order must match the parameter types given to getMethod
	    // for send_16.
	    Object[] args =
		new Object[] {
		    $param_Message_1, new Integer($param_int_2),
		    new Integer($param_int_3), new Long($param_long_4)
		};
	    ref.invoke(this, $method_send_16, args, 6763048640256944540L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setDeliveryMode(int $param_int_1)
	throws RemoteException, JMSException
    {
	try {
	    // The int is forwarded without any range check here. Any validation of the value, and any
	    // JMSException it raises, happens remotely.
	    Object[] args = new Object[] { new Integer($param_int_1) };
	    ref.invoke(this, $method_setDeliveryMode_17, args, -6079071031428579429L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setDisableMessageID(boolean $param_boolean_1)
	throws RemoteException, JMSException
    {
	try {
	    // The shared Boolean constants are used, so no new object is created per call.
	    Object[] args = new Object[] { ($param_boolean_1 ? Boolean.TRUE : Boolean.FALSE) };
	    ref.invoke(this, $method_setDisableMessageID_18, args, -5767346000386170602L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setDisableMessageTimestamp(boolean $param_boolean_1)
	throws RemoteException, JMSException
    {
	try {
	    // Boxed the same way as setDisableMessageID, but dispatched through its own Method and
	    // constant.
	    Object[] args = new Object[] { ($param_boolean_1 ? Boolean.TRUE : Boolean.FALSE) };
	    ref.invoke(this, $method_setDisableMessageTimestamp_19, args, 6085888124421176219L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setPriority(int $param_int_1)
	throws RemoteException, JMSException
    {
	try {
	    // Forwarded unchecked, like setDeliveryMode.
	    Object[] args = new Object[] { new Integer($param_int_1) };
	    ref.invoke(this, $method_setPriority_20, args, 3501027888987658932L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setTimeToLive(long $param_long_1)
	throws RemoteException, JMSException
    {
	try {
	    // The long is boxed in full, so no value is narrowed before it is sent.
	    Object[] args = new Object[] { new Long($param_long_1) };
	    ref.invoke(this, $method_setTimeToLive_21, args, 8162692613046391876L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (JMSException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
