/*
 * Client-side RMI proxy for a server session, forwarding getSession and start through the
 * RemoteRef given to its constructor. Each call passes a Method looked up once at class
 * initialization and a fixed operation hash to RemoteRef.invoke. Unchecked exceptions,
 * RemoteException and JMSException are rethrown unchanged, and any other checked exception is
 * wrapped in UnexpectedException.
 */
package FI.zentebex.p2p;

final public class RemotePeer2PeerServerSessionImpl_Stub extends java.rmi.server.RemoteStub implements FI.zentebex.p2p.RemotePeer2PeerServerSession, java.rmi.Remote {
  private static final long serialVersionUID = 2;
  
  private static java.lang.reflect.Method $method_getSession_0;
  private static java.lang.reflect.Method $method_start_1;
  
  static {
    try {
      // Both operations take no parameters, so the lookups use empty type arrays; a lookup failure
      // stops class initialization with NoSuchMethodError.
      $method_getSession_0 = FI.zentebex.p2p.RemotePeer2PeerServerSession.class.getMethod("getSession", new java.lang.Class[] {});
      $method_start_1 = FI.zentebex.p2p.RemotePeer2PeerServerSession.class.getMethod("start", new java.lang.Class[] {});
    } catch (java.lang.NoSuchMethodException e) {
      throw new java.lang.NoSuchMethodError(
        "stub class initialization failed");
    }
  }
  
  // constructors
  public RemotePeer2PeerServerSessionImpl_Stub(java.rmi.server.RemoteRef ref) {
    super(ref);
  }
  
  // methods from remote interfaces
  
  // implementation of getSession()
  public FI.zentebex.p2p.RemotePeer2PeerSession getSession()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      Object $result = ref.invoke(this, $method_getSession_0, null, -1886487157381948470L);
      return ((FI.zentebex.p2p.RemotePeer2PeerSession) $result);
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
  
  // implementation of start()
  public void start()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // Returns when the server-side start returns; RemotePeer2PeerServerSessionImpl starts a new
      // thread there, so the session runs on that thread and this call does not wait for it.
      ref.invoke(this, $method_start_1, null, -8025343665958530775L);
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
