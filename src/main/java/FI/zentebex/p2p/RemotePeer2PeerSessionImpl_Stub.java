/*
 * Forwards each operation of RemotePeer2PeerSession to a remote object over Java RMI. When the
 * class loads, the static initializer resolves one reflected Method per operation. It uses Class
 * objects that classForName loads once and keeps in static fields, and a stub can only be built
 * after this step succeeds. Each forwarding method passes its Method, an argument array and a
 * fixed long to the inherited RemoteRef. All of them share one exception filter: unchecked
 * exceptions, RemoteException and JMSException reach the caller unchanged, and any other checked
 * exception is wrapped in UnexpectedException. The queue and topic factories return
 * RemotePeer2PeerQueueTopic, which is the type every producer and consumer factory takes first.
 */
package FI.zentebex.p2p;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;

/**
 * Client-side proxy for a remote RemotePeer2PeerSession. Every method packs its arguments,
 * forwards the call through the RemoteRef held by RemoteStub, and casts the reply. The stub keeps
 * no state of its own beyond that reference.
 */
public final class RemotePeer2PeerSessionImpl_Stub
    extends RemoteStub
    implements RemotePeer2PeerSession, Remote
{
    /**
     * Stubs travel between peers by Java serialization, so both sides must agree on this value. If
     * it differs, the stub fails to deserialize on the receiving side.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One reflected Method per remote operation. The suffix only tells overloads apart; the
     * parameter types passed to getMethod below pick the right overload.
     */
    private static Method $method_createBrowser_0;
    /**
     * Second createBrowser overload, the one whose parameter list adds a String after the queue or
     * topic.
     */
    private static Method $method_createBrowser_1;
    /**
     * The three createConsumer overloads, suffixes 2 to 4, differ by arity: destination only,
     * destination plus String, and destination plus String plus boolean.
     */
    private static Method $method_createConsumer_2;
    private static Method $method_createConsumer_3;
    private static Method $method_createConsumer_4;
    private static Method $method_createDurablePublisher_5;
    /**
     * The two createDurableSubscriber overloads: one takes a destination and a String, the other a
     * destination, two Strings and a boolean.
     */
    private static Method $method_createDurableSubscriber_6;
    private static Method $method_createDurableSubscriber_7;
    private static Method $method_createProducer_8;
    private static Method $method_createPublisher_9;
    private static Method $method_createQueue_10;
    private static Method $method_createReceiver_11;
    private static Method $method_createReceiver_12;
    private static Method $method_createSender_13;
    private static Method $method_createSubscriber_14;
    private static Method $method_createSubscriber_15;
    /**
     * The temporary queue and topic operations take no arguments, so their lookups list no
     * parameter types and their calls send no values.
     */
    private static Method $method_createTemporaryQueue_16;
    private static Method $method_createTemporaryTopic_17;
    private static Method $method_createTopic_18;
    /**
     * unpublish and unsubscribe each take one String and return nothing.
     */
    private static Method $method_unpublish_19;
    private static Method $method_unsubscribe_20;
    /**
     * Cached Class objects, filled on first use inside the static initializer so each name is
     * looked up once.
     */
    static Class remotePeer2PeerSessionClass;
    /**
     * Like remotePeer2PeerSessionClass, this field is static and package-private rather than
     * private. It stays null until the static initializer first needs it, and after that it holds
     * the loaded class.
     */
    static Class remotePeer2PeerQueueTopicClass;
    /**
     * String is resolved by name through classForName, the same way as the project types. The
     * first lookup sets this field and later lookups reuse it.
     */
    static Class stringClass;
    
    static {
	// Every Method must resolve when the class loads. If the interface loses or changes any of
	// these signatures, initialization fails and the stub class cannot be used at all. Keep this
	// list in step with RemotePeer2PeerSession.
	try {
	    // Each line has the same shape. The ternary returns the cached interface Class, or loads
	    // and stores it, and then getMethod picks the public method whose parameter types equal
	    // the array exactly. Here the array holds only the queue/topic type, so the one-argument
	    // createBrowser is chosen.
	    $method_createBrowser_0 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createBrowser", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    // The String type comes after the destination type, matching
	    // createBrowser(RemotePeer2PeerQueueTopic, String). Swapping the two would make getMethod
	    // throw NoSuchMethodException and fail class initialization.
	    $method_createBrowser_1 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createBrowser", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_createConsumer_2 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createConsumer", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    $method_createConsumer_3 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createConsumer", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    // Boolean.TYPE is the Class of the primitive boolean, not of java.lang.Boolean, so it
	    // matches a parameter declared as boolean. Boolean.class here would find no method.
	    $method_createConsumer_4 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createConsumer", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Boolean.TYPE});
	    // createDurablePublisher and the two-argument createDurableSubscriber have the same
	    // parameter list, a destination and a String. Only the name passed to getMethod tells them
	    // apart.
	    $method_createDurablePublisher_5 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createDurablePublisher", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_createDurableSubscriber_6 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createDurableSubscriber", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    // The name and the selector are both Strings, so String appears twice here, in the same
	    // order as the interface parameters.
	    $method_createDurableSubscriber_7 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createDurableSubscriber", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Boolean.TYPE});
	    $method_createProducer_8 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createProducer", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    $method_createPublisher_9 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createPublisher", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    // createQueue, createTopic, unpublish and unsubscribe all take a single String, so their
	    // lookups differ only in the method name.
	    $method_createQueue_10 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createQueue", new Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_createReceiver_11 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createReceiver", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    $method_createReceiver_12 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createReceiver", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_createSender_13 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createSender", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    $method_createSubscriber_14 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createSubscriber", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic")))});
	    // This has the same parameter list as the three-argument createConsumer. It still needs
	    // its own lookup, because getMethod matches on the name as well as the types.
	    $method_createSubscriber_15 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createSubscriber", new Class[] {(remotePeer2PeerQueueTopicClass != null ? remotePeer2PeerQueueTopicClass : (remotePeer2PeerQueueTopicClass = classForName("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Boolean.TYPE});
	    // A no-argument lookup needs an empty type array. This only matches a parameterless
	    // overload.
	    $method_createTemporaryQueue_16 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createTemporaryQueue", new Class[] {});
	    $method_createTemporaryTopic_17 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createTemporaryTopic", new Class[] {});
	    $method_createTopic_18 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("createTopic", new Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_unpublish_19 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("unpublish", new Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    // If RemotePeer2PeerSession gains an operation, this non-abstract class stops compiling
	    // until it gets a matching field, a lookup here and a forwarding method.
	    $method_unsubscribe_20 = (remotePeer2PeerSessionClass != null ? remotePeer2PeerSessionClass : (remotePeer2PeerSessionClass = classForName("FI.zentebex.p2p.RemotePeer2PeerSession"))).getMethod("unsubscribe", new Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	} catch (NoSuchMethodException e) {
	    // An Error thrown from a static initializer propagates as is. Any later attempt to use the
	    // class then gets NoClassDefFoundError.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
    
    /**
     * The reference is kept by RemoteStub as the protected field ref, and every call below goes
     * through it. A stub built with a null ref fails on its first call.
     */
    public RemotePeer2PeerSessionImpl_Stub(RemoteRef ref) {
	// Only the constructor sets the reference, and this class never reassigns it, so every call on
	// one instance uses the same RemoteRef.
	super(ref);
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so the lookup can sit inside field
     * initializer expressions that cannot throw checked exceptions.
     */
    static Class classForName(String className) {
	try {
	    // Class.forName with a single argument loads through the class loader that defined this
	    // stub.
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // Only the message carries over into the NoClassDefFoundError. Because that is an Error,
	    // the NoSuchMethodException handler in the static initializer does not catch it.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    
    /**
     * Sends only the destination, as a one-element array, and returns the reply cast to
     * RemotePeer2PeerReceiverSubscriber.
     */
    public RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	// The try covers both the remote call and the cast, so failures from either go through the
	// same handlers.
	try {
	    // The long is the operation hash that RemoteRef.invoke sends along with the Method. It
	    // must match what the server side expects for this exact signature. If the signature
	    // changes without a matching hash, the server will not recognise the call.
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createBrowser_0, new Object[] {remotePeer2PeerQueueTopic}, 5322387230076222026L);
	} catch (RuntimeException ex) {
	    // The RuntimeException clause comes first so that unchecked exceptions, including a
	    // ClassCastException from the cast, pass through unchanged instead of being wrapped by the
	    // last clause.
	    throw ex;
	} catch (RemoteException ex) {
	    // UnexpectedException is itself a RemoteException, so callers only ever have to handle
	    // RemoteException and JMSException.
	    throw ex;
	} catch (JMSException ex) {
	    // A JMSException raised by the call is rethrown as is, matching the throws clause of the
	    // interface method.
	    throw ex;
	} catch (Exception ex) {
	    // invoke is declared to throw Exception, and this last clause lets the method keep its
	    // narrow throws clause. It must stay after the specific clauses, because an earlier catch
	    // of Exception would make them unreachable and the class would not compile.
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The array order, destination then selector, must match the parameter order of
     * $method_createBrowser_1. A null selector is sent as a null element, because the stub checks
     * no arguments.
     */
    public RemotePeer2PeerReceiverSubscriber createBrowser(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String messageSelector)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createBrowser_1, new Object[] {remotePeer2PeerQueueTopic, messageSelector}, 7053692276983422547L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Each forwarding method pairs its own Method field with its own long. When a method is copied
     * to add another operation, both must be changed together.
     */
    public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createConsumer_2, new Object[] {remotePeer2PeerQueueTopic}, 3563976673117117132L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The two-element array lines up with the (RemotePeer2PeerQueueTopic, String) parameters of
     * $method_createConsumer_3.
     */
    public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String messageSelector)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createConsumer_3, new Object[] {remotePeer2PeerQueueTopic, messageSelector}, -1886412218260892243L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * With noLocal false, the array sent is {destination, selector, Boolean.FALSE}; with noLocal
     * true, the third slot holds Boolean.TRUE.
     */
    public RemotePeer2PeerReceiverSubscriber createConsumer(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String messageSelector, boolean noLocal)
	throws RemoteException, JMSException {
	try {
	    // An Object[] cannot hold a primitive, so noLocal is boxed. The shared Boolean constants
	    // are used instead of allocating, and the server unboxes them to match the boolean
	    // parameter of the Method.
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createConsumer_4, new Object[] {remotePeer2PeerQueueTopic, messageSelector, noLocal ? Boolean.TRUE : Boolean.FALSE}, -5277061140524765653L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Casting null always succeeds, so a null reply is returned to the caller as null rather than
     * raising an exception here.
     */
    public RemotePeer2PeerSenderPublisher createDurablePublisher(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String name)
	throws RemoteException, JMSException {
	try {
	    // The reply is cast to the sender/publisher type, not to the receiver/subscriber type the
	    // create methods above return.
	    return (RemotePeer2PeerSenderPublisher) ref.invoke(this, $method_createDurablePublisher_5, new Object[] {remotePeer2PeerQueueTopic, name}, 9135083147735552036L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Takes the same arguments as createDurablePublisher, but calls
     * $method_createDurableSubscriber_6 and casts to the receiver/subscriber type.
     */
    public RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String name)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createDurableSubscriber_6, new Object[] {remotePeer2PeerQueueTopic, name}, 5213507040660851554L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * With name "a", selector null and noLocal true, the array sent is {destination, "a", null,
     * Boolean.TRUE}.
     */
    public RemotePeer2PeerReceiverSubscriber createDurableSubscriber(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String name, String messageSelector, boolean noLocal) throws RemoteException, JMSException {
	try {
	    // The argument order must follow the parameter order of the reflected Method: topic, name,
	    // selector, noLocal. Reordering the array would marshal the values into the wrong
	    // parameters.
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createDurableSubscriber_7, new Object[] {remotePeer2PeerQueueTopic, name, messageSelector, noLocal ? Boolean.TRUE : Boolean.FALSE}, 1914591712752804627L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * createProducer, createPublisher and createSender each take only the destination and cast to
     * RemotePeer2PeerSenderPublisher. They differ only in the Method and the long they pass.
     */
    public RemotePeer2PeerSenderPublisher createProducer(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerSenderPublisher) ref.invoke(this, $method_createProducer_8, new Object[] {remotePeer2PeerQueueTopic}, 7044501048157430272L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same shape as createProducer. Only the Method field and its long choose the createPublisher
     * operation.
     */
    public RemotePeer2PeerSenderPublisher createPublisher(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerSenderPublisher) ref.invoke(this, $method_createPublisher_9, new Object[] {remotePeer2PeerQueueTopic}, -4624045392771409142L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The queue name is sent as the only array element. The stub checks it for neither null nor
     * emptiness.
     */
    public RemotePeer2PeerQueueTopic createQueue(String queueName)
	throws RemoteException, JMSException {
	try {
	    // The same pattern applies to the queue and topic factories. The server's reply object is
	    // returned as RemotePeer2PeerQueueTopic, and a reply of another type fails in the cast as
	    // a RuntimeException.
	    return (RemotePeer2PeerQueueTopic) ref.invoke(this, $method_createQueue_10, new Object[] {queueName}, 866750214755176898L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * One-argument receiver factory. Its reply is cast to the receiver/subscriber interface, as in
     * the browser and consumer factories.
     */
    public RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic) throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createReceiver_11, new Object[] {remotePeer2PeerQueueTopic}, -7864069392248565719L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Second receiver overload. The selector follows the destination in the array, matching
     * $method_createReceiver_12.
     */
    public RemotePeer2PeerReceiverSubscriber createReceiver(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic, String messageSelector) throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) ref.invoke(this, $method_createReceiver_12, new Object[] {remotePeer2PeerQueueTopic, messageSelector}, -4088841343702710607L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Only the destination is sent. The extra parentheses around invoke do not change anything,
     * and the result is still cast to the sender/publisher type.
     */
    public RemotePeer2PeerSenderPublisher createSender
	(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerSenderPublisher) (ref.invoke
			       (this, $method_createSender_13,
				new Object[] {remotePeer2PeerQueueTopic}, 3957963754322630572L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * One-argument subscriber factory, which calls $method_createSubscriber_14.
     */
    public RemotePeer2PeerReceiverSubscriber createSubscriber
	(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) (ref.invoke
			       (this, $method_createSubscriber_14,
				new Object[] {remotePeer2PeerQueueTopic}, 6238491444041533511L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * noLocal is boxed to a shared Boolean constant as in the three-argument createConsumer. Its
     * third position in the array matches the boolean in the reflected parameter list.
     */
    public RemotePeer2PeerReceiverSubscriber createSubscriber
	(RemotePeer2PeerQueueTopic remotePeer2PeerQueueTopic,
	 String messageSelector, boolean noLocal)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerReceiverSubscriber) (ref.invoke
			       (this, $method_createSubscriber_15,
				new Object[] {remotePeer2PeerQueueTopic, messageSelector, noLocal ? Boolean.TRUE : Boolean.FALSE},
				4598175574986182349L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Sends nothing and returns the reply as RemotePeer2PeerQueueTopic, the type the consumer and
     * producer factories accept.
     */
    public RemotePeer2PeerQueueTopic createTemporaryQueue()
	throws RemoteException, JMSException {
	try {
	    // No arguments are marshalled for a parameterless operation, so null is passed in place of
	    // an argument array.
	    return (RemotePeer2PeerQueueTopic) (ref.invoke
			       (this,
				$method_createTemporaryQueue_16, null,
				-1018983050897741041L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same as createTemporaryQueue except for the Method and the long it passes.
     */
    public RemotePeer2PeerQueueTopic createTemporaryTopic()
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerQueueTopic) (ref.invoke
			       (this,
				$method_createTemporaryTopic_17, null,
				-6795763942152915786L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Mirrors createQueue: one String goes in and a RemotePeer2PeerQueueTopic comes back.
     */
    public RemotePeer2PeerQueueTopic createTopic(String topicName)
	throws RemoteException, JMSException {
	try {
	    return (RemotePeer2PeerQueueTopic) (ref.invoke
			       (this, $method_createTopic_18,
				new Object[] {topicName}, 4421240334802744784L));
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Exceptions are filtered exactly as in the value-returning methods, so a failed call reaches
     * the caller only as a declared exception or an unchecked one.
     */
    public void unpublish(String name)
	throws RemoteException, JMSException {
	try {
	    // For void operations the result of invoke is discarded. Success is signalled only by the
	    // absence of an exception.
	    ref.invoke(this, $method_unpublish_19,
		       new Object[] {name}, -5168200237837077603L);
	    return;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same shape as unpublish, with its own Method field and long.
     */
    public void unsubscribe(String name)
	throws RemoteException, JMSException {
	try {
	    // name is sent as a one-element array even when it is null, because the stub does not
	    // check it.
	    ref.invoke(this, $method_unsubscribe_20,
		       new Object[] {name}, 8775578479443985821L);
	    return;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
}
