/*
 * Client-side proxy for a remote receiver/subscriber: every method forwards its call over Java RMI
 * through the RemoteRef passed to the constructor and returns the server's result cast to the
 * declared type. A static initializer first looks up one reflective Method per interface
 * operation, and each forwarding call passes that Method, its arguments boxed into an Object array
 * (null when there are none) and a fixed long to RemoteRef.invoke. Exceptions come back in one
 * pattern: unchecked ones, RemoteException and the checked exceptions the interface declares are
 * rethrown unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package FI.zentebex.p2p;

final public class RemotePeer2PeerReceiverSubscriberImpl_Stub extends java.rmi.server.RemoteStub implements FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber, java.rmi.Remote {
  /**
   * Fixed serial version for the stub class, since a stub is serialized whenever a remote
   * reference to it is passed or returned.
   */
  private static final long serialVersionUID = 2;
  
  /**
   * Shared by all instances and set once in the static initializer; each field holds the interface
   * method its forwarding call sends.
   */
  private static java.lang.reflect.Method $method_close_0;
  private static java.lang.reflect.Method $method_getMessageSelector_1;
  private static java.lang.reflect.Method $method_getNoLocal_2;
  private static java.lang.reflect.Method $method_getNumber_3;
  private static java.lang.reflect.Method $method_getQueueTopic_4;
  private static java.lang.reflect.Method $method_incrementNumber_5;
  /**
   * The two receive overloads differ only in their parameter lists, so each keeps its own Method:
   * this one for no arguments, the next for a single long.
   */
  private static java.lang.reflect.Method $method_receive_6;
  private static java.lang.reflect.Method $method_receive_7;
  private static java.lang.reflect.Method $method_receiveNoWait_8;
  private static java.lang.reflect.Method $method_setNoLocal_9;
  
  static {
    try {
      // getMethod matches by name and exact parameter types on the interface, so renaming or
      // retyping an interface method makes this lookup fail.
      $method_close_0 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("close", new java.lang.Class[] {});
      $method_getMessageSelector_1 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("getMessageSelector", new java.lang.Class[] {});
      $method_getNoLocal_2 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("getNoLocal", new java.lang.Class[] {});
      $method_getNumber_3 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("getNumber", new java.lang.Class[] {});
      $method_getQueueTopic_4 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("getQueueTopic", new java.lang.Class[] {});
      $method_incrementNumber_5 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("incrementNumber", new java.lang.Class[] {});
      $method_receive_6 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("receive", new java.lang.Class[] {});
      $method_receive_7 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("receive", new java.lang.Class[] {long.class});
      $method_receiveNoWait_8 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("receiveNoWait", new java.lang.Class[] {});
      $method_setNoLocal_9 = FI.zentebex.p2p.RemotePeer2PeerReceiverSubscriber.class.getMethod("setNoLocal", new java.lang.Class[] {boolean.class});
    } catch (java.lang.NoSuchMethodException e) {
      // A missing method leaves the stub unusable, so class initialization is aborted with an
      // Error, since a static initializer cannot throw a checked exception.
      throw new java.lang.NoSuchMethodError(
        "stub class initialization failed");
    }
  }
  
  // constructors
  public RemotePeer2PeerReceiverSubscriberImpl_Stub(java.rmi.server.RemoteRef ref) {
    // RemoteStub keeps the reference in its protected ref field, which every forwarding method
    // uses; the stub has no other instance state.
    super(ref);
  }
  
  // methods from remote interfaces
  
  // implementation of close()
  public void close()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // No arguments, so null is passed as the parameter array; the long is the operation hash
      // RemoteRef.invoke takes, and it stays paired with this Method rather than being swapped
      // with another call's.
      ref.invoke(this, $method_close_0, null, -4742752445160157748L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of getMessageSelector()
  public java.lang.String getMessageSelector()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      Object $result = ref.invoke(this, $method_getMessageSelector_1, null, -2218644250563348824L);
      // Yields the server's String, or null if the server returned null, since a cast of null
      // succeeds.
      return ((java.lang.String) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of getNoLocal()
  public boolean getNoLocal()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      Object $result = ref.invoke(this, $method_getNoLocal_2, null, -6345624988403093910L);
      // A boolean result travels as a Boolean object and is unboxed here.
      return ((java.lang.Boolean) $result).booleanValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of getNumber()
  public long getNumber()
    throws java.rmi.RemoteException
  {
    // getNumber declares only RemoteException, so there is no JMSException branch and any other
    // checked exception ends up wrapped below.
    try {
      Object $result = ref.invoke(this, $method_getNumber_3, null, 3257513458469652700L);
      return ((java.lang.Long) $result).longValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of getQueueTopic()
  public FI.zentebex.p2p.RemotePeer2PeerQueueTopic getQueueTopic()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      Object $result = ref.invoke(this, $method_getQueueTopic_4, null, 7277490336908648697L);
      return ((FI.zentebex.p2p.RemotePeer2PeerQueueTopic) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of incrementNumber()
  public long incrementNumber()
    throws java.rmi.RemoteException
  {
    try {
      // Same shape as getNumber: no arguments, a Long result unboxed to long, and RemoteException
      // as the only checked exception passed through.
      Object $result = ref.invoke(this, $method_incrementNumber_5, null, -89952504483820816L);
      return ((java.lang.Long) $result).longValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of receive()
  public javax.jms.Message receive()
    throws java.lang.InterruptedException, java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // Can block as long as the server-side receive does, since RemoteRef.invoke returns only
      // when the remote call completes.
      Object $result = ref.invoke(this, $method_receive_6, null, -4120237704175171501L);
      return ((javax.jms.Message) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.InterruptedException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of receive(long)
  public javax.jms.Message receive(long $param_long_1)
    throws java.lang.InterruptedException, java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // invoke takes Object arguments, so the timeout is boxed into a Long; with 2500, for
      // example, the array holds one Long of 2500.
      Object $result = ref.invoke(this, $method_receive_7, new java.lang.Object[] {new java.lang.Long($param_long_1)}, -8299950230150603585L);
      return ((javax.jms.Message) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.InterruptedException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of receiveNoWait()
  public javax.jms.Message receiveNoWait()
    throws java.lang.InterruptedException, java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // Forwarded like the other receives; whether it returns at once depends on the server-side
      // method.
      Object $result = ref.invoke(this, $method_receiveNoWait_8, null, -8244955814740286390L);
      return ((javax.jms.Message) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.InterruptedException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }
  
  // implementation of setNoLocal(boolean)
  public void setNoLocal(boolean $param_boolean_1)
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // The boolean is boxed through the shared Boolean.TRUE and Boolean.FALSE constants, so a
      // call with true sends Boolean.TRUE.
      ref.invoke(this, $method_setNoLocal_9, new java.lang.Object[] {$param_boolean_1 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE}, 7745766250287389069L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.jms.JMSException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException(
        "undeclared checked exception", e);
    }
  }

}
