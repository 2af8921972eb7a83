/*
 * Forwards every RemotePeer2PeerConnection call over RMI to the exported
 * RemotePeer2PeerConnectionImpl. When the class initializes, the static block resolves one Method
 * per interface operation, loading the interface and parameter classes through loadClass and
 * caching them in the class$ fields. Each instance method then puts its arguments into an Object
 * array and passes that array, its Method and a fixed operation number to the RemoteRef given to
 * the constructor. It casts the reply to the declared return type. Declared and unchecked
 * exceptions pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Client-side proxy for RemotePeer2PeerConnectionImpl. Every method forwards through the RemoteRef
 * to the exported server object. The method set, parameter types and per-call hashes must stay in
 * step with RemotePeer2PeerConnection on both ends. Otherwise calls fail at class initialization
 * or when the server dispatches them.
 */
public final class RemotePeer2PeerConnectionImpl_Stub
    extends RemoteStub
    implements RemotePeer2PeerConnection, Remote {
    /**
     * Stubs are serialized when handed to clients. Both sides need the same value here, or
     * deserializing the stub fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One Method per remote operation, resolved once in the static initializer and reused for
     * every call. They are looked up on the interface rather than the Impl, so each one carries
     * the interface signature.
     */
    private static java.lang.reflect.Method $method_close_0;
    /**
     * Used only by createConnectionConsumer. On the server that call builds a new
     * RemotePeer2PeerConnectionConsumerImpl with both trailing flags false.
     */
    private static java.lang.reflect.Method $method_createConnectionConsumer_1;
    /**
     * Resolved with five parameter classes, one more String than the non-durable lookup. The
     * server method behind it builds the consumer with both trailing flags true.
     */
    private static java.lang.reflect.Method $method_createDurableConnectionConsumer_2;
    /**
     * Used by createQueueSession. The server method behind it builds a session whose last
     * constructor argument is false.
     */
    private static java.lang.reflect.Method $method_createQueueSession_3;
    /**
     * Resolved with the same (boolean, int) parameter classes as the queue and topic lookups, so
     * only the method name tells the three apart.
     */
    private static java.lang.reflect.Method $method_createSession_4;
    /**
     * Third (boolean, int) lookup. If createTopicSession invoked through the createSession Method
     * instead, the call would reach the server method that passes false as the session flag.
     */
    private static java.lang.reflect.Method $method_createTopicSession_5;
    /**
     * No-argument lookup. getClientID passes null as the argument array when it invokes through
     * it.
     */
    private static java.lang.reflect.Method $method_getClientID_6;
    /**
     * No-argument lookup used by getExceptionListener. The remote interface must declare that
     * method with no parameters, or getMethod throws during class initialization.
     */
    private static java.lang.reflect.Method $method_getExceptionListener_7;
    /**
     * Used by getMetaData. Each invocation through it makes the server construct a new
     * RemotePeer2PeerConnectionMetaDataImpl.
     */
    private static java.lang.reflect.Method $method_getMetaData_8;
    /**
     * Resolved with a single String parameter, using the cached String class. setClientID sends
     * its one argument through it.
     */
    private static java.lang.reflect.Method $method_setClientID_9;
    /**
     * Resolved with the javax.jms.ExceptionListener class. It is the only lookup that needs that
     * class loaded.
     */
    private static java.lang.reflect.Method $method_setExceptionListener_10;
    /**
     * Used by start. The method declares no parameters, so start passes a null argument array.
     */
    private static java.lang.reflect.Method $method_start_11;
    /**
     * Used by stop. Like start, it is resolved from an empty parameter list and invoked with a
     * null argument array.
     */
    private static java.lang.reflect.Method $method_stop_12;
    
    /**
     * Class objects cached by the conditional expressions below; null means not loaded yet. Class
     * initialization runs once under the JVM's initialization lock, so the check-then-assign is
     * not raced during it.
     */
    static java.lang.Class class$FI$zentebex$p2p$RemotePeer2PeerConnection;
    /**
     * Needed by both consumer lookups. The createConnectionConsumer lookup loads it, and the
     * durable lookup reuses the cached value.
     */
    static java.lang.Class class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic;
    /**
     * Shared the same way as the queue-or-topic class: it is loaded while resolving
     * createConnectionConsumer and reused for createDurableConnectionConsumer.
     */
    static java.lang.Class class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool;
    /**
     * First loaded for createConnectionConsumer, then reused for both String slots of the durable
     * lookup and for setClientID. As a result loadClass is asked for java.lang.String only once.
     */
    static java.lang.Class class$java$lang$String;
    /**
     * Loaded only for the setExceptionListener lookup. If this class cannot be found, the whole
     * stub fails to initialize, even though only one method needs it.
     */
    static java.lang.Class class$javax$jms$ExceptionListener;
    
    static {
        // If any interface method is missing or its parameter types have changed, getMethod throws
        // and the whole class fails to initialize.
        try {
            // An empty Class array selects the no-argument overload.
            $method_close_0 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("close",
                                                                                                                                                                                                                                                                                          new Class[] {

                                                                                                                                                                                                                                                                                          });
            // The parameter classes must match the interface declaration exactly and in order:
            // queue or topic, String, session pool, then the primitive int.
            $method_createConnectionConsumer_1 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("createConnectionConsumer",
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               new Class[] {
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               ((class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic != null) ? class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic : (class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic = loadClass("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               ((class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               ((class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool != null) ? class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool : (class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool = loadClass("FI.zentebex.p2p.RemotePeer2PeerServerSessionPool"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               Integer.TYPE
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           });
            // Two String slots. In the server implementation these are subscriptionName followed
            // by messageSelector.
            $method_createDurableConnectionConsumer_2 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("createDurableConnectionConsumer",
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           new Class[] {
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ((class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic != null) ? class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic : (class$FI$zentebex$p2p$RemotePeer2PeerQueueTopic = loadClass("FI.zentebex.p2p.RemotePeer2PeerQueueTopic"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ((class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ((class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ((class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool != null) ? class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool : (class$FI$zentebex$p2p$RemotePeer2PeerServerSessionPool = loadClass("FI.zentebex.p2p.RemotePeer2PeerServerSessionPool"))),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           Integer.TYPE
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       });
            // Boolean.TYPE and Integer.TYPE are the primitive boolean and int classes. The wrapper
            // classes would not match, and getMethod would throw.
            $method_createQueueSession_3 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("createQueueSession",
                                                                                                                                                                                                                                                                                                                                                                           new Class[] {
                                                                                                                                                                                                                                                                                                                                                                           Boolean.TYPE,
                                                                                                                                                                                                                                                                                                                                                                           Integer.TYPE
                                                                                                                                                                                                                                                                                                                                                                           });
            // Uses the same primitive parameter classes as the createQueueSession lookup above,
            // and getMethod tells them apart only by name. A misspelt name here therefore throws
            // NoSuchMethodException rather than silently binding the other method.
            $method_createSession_4 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("createSession",
                                                                                                                                                                                                                                                                                                                                                                                                                        new Class[] {
                                                                                                                                                                                                                                                                                                                                                                                                                        Boolean.TYPE,
                                                                                                                                                                                                                                                                                                                                                                                                                        Integer.TYPE
                                                                                                                                                                                                                                                                                                                                                                                                                        });
            // Last of the three (boolean, int) lookups. If the interface gives createTopicSession
            // different parameter types, only this array has to change to match.
            $method_createTopicSession_5 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("createTopicSession",
                                                                                                                                                                                                                                                                                                                                                                                                                              new Class[] {
                                                                                                                                                                                                                                                                                                                                                                                                                              Boolean.TYPE,
                                                                                                                                                                                                                                                                                                                                                                                                                              Integer.TYPE
                                                                                                                                                                                                                                                                                                                                                                                                                              });
            // Empty Class array again. A getClientID overload that takes arguments would not be
            // matched by this lookup.
            $method_getClientID_6 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("getClientID",
                                                                                                                                                                                                                                                                                                new Class[] {

                                                                                                                                                                                                                                                                                                });
            // Succeeds only if the interface declares getExceptionListener with no parameters.
            // getMethod does not consider the return type when matching.
            $method_getExceptionListener_7 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("getExceptionListener",
                                                                                                                                                                                                                                                                                                                                                                                                                        new Class[] {

                                                                                                                                                                                                                                                                                                                                                                                                                        });
            // getMethod matches on name and parameter types only, so the
            // RemotePeer2PeerConnectionMetaData return class needs no class$ field here.
            $method_getMetaData_8 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("getMetaData",
                                                                                                                                                                                                                                                                                                              new Class[] {

                                                                                                                                                                                                                                                                                                              });
            // A one-element array holding the String class already cached by the consumer lookups,
            // so no new loadClass call happens at this point.
            $method_setClientID_9 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("setClientID",
                                                                                                                                                                                                                                                                                                new Class[] {
                                                                                                                                                                                                                                                                                                ((class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String")))
                                                                                                                                                                                                                                                                                                });
            // The first and only place the ExceptionListener class is loaded. Its conditional
            // fills class$javax$jms$ExceptionListener.
            $method_setExceptionListener_10 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("setExceptionListener",
                                                                                                                                                                                                                                                                                                                                new Class[] {
                                                                                                                                                                                                                                                                                                                                ((class$javax$jms$ExceptionListener != null) ? class$javax$jms$ExceptionListener : (class$javax$jms$ExceptionListener = loadClass("javax.jms.ExceptionListener")))
                                                                                                                                                                                                                                                                                                                                });
            // start takes no arguments. Its declared exceptions play no part in how getMethod
            // matches it.
            $method_start_11 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("start",
                                                                                                                                                                                                                                                                                              new Class[] {

                                                                                                                                                                                                                                                                                              });
            // Final lookup. If an earlier getMethod throws, this field is never assigned. The
            // failed class can then no longer be used, so the unassigned field is never read.
            $method_stop_12 = ((class$FI$zentebex$p2p$RemotePeer2PeerConnection != null) ? class$FI$zentebex$p2p$RemotePeer2PeerConnection : (class$FI$zentebex$p2p$RemotePeer2PeerConnection = loadClass("FI.zentebex.p2p.RemotePeer2PeerConnection"))).getMethod("stop",
                                                                                                                                                                                                                                                                                              new Class[] {

                                                                                                                                                                                                                                                                                              });
        } catch (NoSuchMethodException e) {
            // Rethrown as an Error because a static initializer cannot throw a checked exception.
            // Being an Error, it propagates unwrapped the first time; every later use of the class
            // then gets NoClassDefFoundError.
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }
    
    // constructors
    public RemotePeer2PeerConnectionImpl_Stub(RemoteRef ref) {
        // RemoteStub keeps ref in its protected field, and every method below invokes through it.
        super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of close()
    public void close()
        throws RemoteException,
               JMSException {
        // Once the server object has been unexported, later invocations through this ref find no
        // exported object. They fail with NoSuchObjectException, a RemoteException subclass, which
        // the RemoteException clause below rethrows.
        try {
            // No-argument methods pass null rather than an empty array. The long is the operation
            // number parameter of RemoteRef.invoke, which selects the method on the server. It
            // must equal the hash the server computes for the same interface method.
            ref.invoke(this, $method_close_0, null, -4742752445160157748L);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged instead of being wrapped by the final
            // clause.
            throw e;
        } catch (RemoteException e) {
            // RemoteException and JMSException are the declared checked exceptions, so they are
            // rethrown as they are. Both must be caught before the general Exception clause.
            throw e;
        } catch (JMSException e) {
            // The server's close calls only unexportObject, whose checked failure is
            // NoSuchObjectException, a RemoteException. A JMSException arrives here only if the
            // server method itself throws one.
            throw e;
        } catch (Exception ex) {
            // Any other checked exception cannot leave through the declared throws clause. It is
            // wrapped in UnexpectedException, a RemoteException subclass, with the original kept
            // as the cause.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of createConnectionConsumer(RemotePeer2PeerQueueTopic, String, RemotePeer2PeerServerSessionPool, int)
    public RemotePeer2PeerConnectionConsumer createConnectionConsumer(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, String $param_String_2, RemotePeer2PeerServerSessionPool $param_RemotePeer2PeerServerSessionPool_3, int $param_int_4)
        throws RemoteException,
               JMSException {
        // The server builds a new RemotePeer2PeerConnectionConsumerImpl on every call, so two
        // calls with the same arguments yield two distinct consumers. For example, arguments (qt,
        // "sel", pool, 5) become the array {qt, "sel", pool, Integer 5}, and the server constructs
        // the consumer from qt, "sel", pool, 5, false, false.
        try {
            // The int is boxed because invoke takes Object[]. Every argument must be Serializable
            // or a remote object; otherwise marshalling fails with a RemoteException before the
            // server method runs.
            Object $result = ref.invoke(this, $method_createConnectionConsumer_1, new java.lang.Object[] {$param_RemotePeer2PeerQueueTopic_1, $param_String_2, $param_RemotePeer2PeerServerSessionPool_3, new Integer($param_int_4)}, 1394684723131258073L);
            // A null result casts without error. A result of another type raises
            // ClassCastException, which the RuntimeException clause passes through unchanged.
            return ((RemotePeer2PeerConnectionConsumer) $result);
        } catch (RuntimeException e) {
            // An unchecked exception thrown by the server method is sent back in the reply and
            // rethrown here as the client-side copy.
            throw e;
        } catch (RemoteException e) {
            // Covers marshalling failures for the four arguments, which happen before the server
            // runs. It also covers unmarshalling failures for the returned consumer, which happen
            // after it has run, so a RemoteException does not tell the caller whether a consumer
            // was created.
            throw e;
        } catch (JMSException e) {
            // A JMSException thrown on the server arrives as a deserialized copy and is rethrown
            // without wrapping. Callers can therefore catch it as they would for a local call.
            throw e;
        } catch (Exception ex) {
            // RemoteRef.invoke declares throws Exception, so this clause is what lets the method
            // keep its narrower throws list. Only checked exceptions that are neither
            // RemoteException nor JMSException reach it.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of createDurableConnectionConsumer(RemotePeer2PeerQueueTopic, String, String, RemotePeer2PeerServerSessionPool, int)
    public RemotePeer2PeerConnectionConsumer createDurableConnectionConsumer(RemotePeer2PeerQueueTopic $param_RemotePeer2PeerQueueTopic_1, String $param_String_2, String $param_String_3, RemotePeer2PeerServerSessionPool $param_RemotePeer2PeerServerSessionPool_4, int $param_int_5)
        throws RemoteException,
               JMSException {
        // Both middle slots are String, so swapping them would pass every type check. The server
        // would then hand the subscription name to the new consumer as its message selector.
        try {
            // Element order in this array must match the parameter classes resolved for this
            // Method, with the two Strings not swapped.
            Object $result = ref.invoke(this, $method_createDurableConnectionConsumer_2, new java.lang.Object[] {$param_RemotePeer2PeerQueueTopic_1, $param_String_2, $param_String_3, $param_RemotePeer2PeerServerSessionPool_4, new Integer($param_int_5)}, -8096064257359135343L);
            // Each call returns a consumer that the server has just built. As with the non-durable
            // factory, a null reply casts without error.
            return ((RemotePeer2PeerConnectionConsumer) $result);
        } catch (RuntimeException e) {
            // Same four exception clauses, in the same order, as every other stub method. Changing
            // the order here alone would make this method's error behaviour differ from the rest.
            throw e;
        } catch (RemoteException e) {
            // A RemoteException from unmarshalling the reply can occur after the server has
            // already created the durable consumer.
            throw e;
        } catch (JMSException e) {
            // Apart from RemoteException, JMSException is the only checked exception the server
            // method declares.
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of createQueueSession(boolean, int)
    public RemotePeer2PeerSession createQueueSession(boolean $param_boolean_1, int $param_int_2)
        throws RemoteException,
               JMSException {
        // For example, createQueueSession(true, 1) sends {Boolean.TRUE, Integer 1}. The server
        // unboxes them and builds RemotePeer2PeerSessionImpl(p2p, true, 1, false). The stub does
        // not check acknowledgeMode, so any int is sent as it is.
        try {
            // The boolean travels as the shared Boolean constant and is unboxed to a primitive
            // again on the server.
            Object $result = ref.invoke(this, $method_createQueueSession_3, new java.lang.Object[] {$param_boolean_1 ? Boolean.TRUE : Boolean.FALSE, new Integer($param_int_2)}, -3716932313626431796L);
            // Each call returns a session the server has just built, so callers never share a
            // session object through this method.
            return ((RemotePeer2PeerSession) $result);
        } catch (RuntimeException e) {
            // A runtime exception that the server method throws while building the session arrives
            // here and is rethrown as the deserialized copy.
            throw e;
        } catch (RemoteException e) {
            // Boolean and Integer always serialize, so a RemoteException here points to the
            // connection, the server's dispatch or unmarshalling the returned session.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of createSession(boolean, int)
    public RemotePeer2PeerSession createSession(boolean $param_boolean_1, int $param_int_2)
        throws RemoteException,
               JMSException {
        // createSession(false, 3) sends {Boolean.FALSE, Integer 3}. The server builds
        // RemotePeer2PeerSessionImpl(p2p, false, 3, false), the same arguments that
        // createQueueSession(false, 3) would produce.
        try {
            // Reaches a different server method from createQueueSession through its own Method and
            // hash, even though the server implementation builds the same kind of session for
            // both.
            Object $result = ref.invoke(this, $method_createSession_4, new java.lang.Object[] {$param_boolean_1 ? Boolean.TRUE : Boolean.FALSE, new Integer($param_int_2)}, -3104096340938940940L);
            // Cast to RemotePeer2PeerSession, the same declared type the other two session
            // factories return.
            return ((RemotePeer2PeerSession) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // A RemoteException thrown inside the server method reaches the client wrapped in
            // ServerException. That class is itself a RemoteException, so this clause still
            // catches it.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of createTopicSession(boolean, int)
    public RemotePeer2PeerSession createTopicSession(boolean $param_boolean_1, int $param_int_2)
        throws RemoteException,
               JMSException {
        // createTopicSession(true, 2) sends {Boolean.TRUE, Integer 2}, and the server builds
        // RemotePeer2PeerSessionImpl(p2p, true, 2, true).
        try {
            // The only session factory whose server implementation passes true as the last
            // constructor argument.
            Object $result = ref.invoke(this, $method_createTopicSession_5, new java.lang.Object[] {$param_boolean_1 ? Boolean.TRUE : Boolean.FALSE, new Integer($param_int_2)}, -7361938090283693916L);
            // Returns a new server-built session on each call, cast to the same declared type as
            // the queue and plain session factories.
            return ((RemotePeer2PeerSession) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of getClientID()
    public String getClientID()
        throws RemoteException,
               JMSException {
        // The argument array is null rather than empty, which matches the zero-length parameter
        // list resolved for this Method.
        try {
            Object $result = ref.invoke(this, $method_getClientID_6, null, -1471463430436177237L);
            // The server implementation returns null here, and that reaches the caller as null.
            return ((String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // With no arguments to marshal, a RemoteException here comes from the connection, the
            // server's dispatch or unmarshalling the String reply.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of getExceptionListener()
    public ExceptionListener getExceptionListener()
        throws RemoteException,
               JMSException {
        try {
            // Like getClientID, this sends a null argument array and makes a full round trip. The
            // server answers with a fixed null.
            Object $result = ref.invoke(this, $method_getExceptionListener_7, null, -4742818582415724694L);
            // As with getClientID, the server implementation returns null and the caller receives
            // null.
            return ((ExceptionListener) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of getMetaData()
    public RemotePeer2PeerConnectionMetaData getMetaData()
        throws RemoteException,
               JMSException {
        // The server constructs a new RemotePeer2PeerConnectionMetaDataImpl on every call, so two
        // calls return distinct objects.
        try {
            Object $result = ref.invoke(this, $method_getMetaData_8, null, 5838250047726019064L);
            // The cast accepts a null reply. The shown server method always constructs an object,
            // so it does not return null.
            return ((RemotePeer2PeerConnectionMetaData) $result);
        } catch (RuntimeException e) {
            // A ClassCastException from the cast above, or an unchecked exception raised on the
            // server while building the metadata object, leaves through here.
            throw e;
        } catch (RemoteException e) {
            // A RemoteException here means no metadata object reached the caller, even though the
            // server may already have built one.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of setClientID(String)
    public void setClientID(String $param_String_1)
        throws RemoteException,
               JMSException {
        try {
            // A null client ID is marshalled as a null element and arrives on the server as null.
            ref.invoke(this, $method_setClientID_9, new java.lang.Object[] {$param_String_1}, -1479100880614063379L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // A String argument always serializes, so a RemoteException here comes from the
            // transport or the server's dispatch.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of setExceptionListener(ExceptionListener)
    public void setExceptionListener(ExceptionListener $param_ExceptionListener_1)
        throws RemoteException,
               JMSException {
        try {
            // The listener travels as an argument, so it must be Serializable or a remote object.
            // A serialized listener arrives on the server as a copy, and calls on it do not reach
            // the caller's instance.
            ref.invoke(this, $method_setExceptionListener_10, new java.lang.Object[] {$param_ExceptionListener_1}, 8089029433030319178L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // A listener that is neither Serializable nor a remote object fails while it is being
            // marshalled. RMI reports this as a MarshalException, a RemoteException, so it leaves
            // through this clause and not the unchecked one.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of start()
    public void start()
        throws RemoteException,
               JMSException {
        try {
            // start and stop are each a full round trip. They can fail with RemoteException on the
            // network even when the server side throws nothing.
            ref.invoke(this, $method_start_11, null, -8025343665958530775L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // If the connection fails during start, the caller cannot tell whether the server
            // method ran before the failure.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // implementation of stop()
    public void stop()
        throws RemoteException,
               JMSException {
        // Same shape as start: no arguments and no reply, so the only outcomes are a normal return
        // or one of the exceptions below.
        try {
            ref.invoke(this, $method_stop_12, null, -2856118408655404442L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // As with start, a RemoteException here does not show whether the server's stop ran
            // before the failure.
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    // ------------------------------------------------------------
    // static section
    // ------------------------------------------------------------
    
    static java.lang.Class loadClass(String className) {
        // In this class loadClass runs only from the static initializer, and only while the
        // matching class$ field is still null. Each of the five classes is therefore looked up at
        // most once.
        try {
            // Class.forName resolves through this class's own loader, so the interface and every
            // parameter type must be visible to it.
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException becomes an Error so loadClass can be used from
            // the static initializer. The missing name is kept as the message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
