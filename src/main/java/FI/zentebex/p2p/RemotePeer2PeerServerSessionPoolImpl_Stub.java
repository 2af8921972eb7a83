/*
 * Client-side RMI proxy for the server session pool, forwarding its single getServerSession
 * operation through the RemoteRef given to its constructor. It uses the same exception pattern as
 * the other stubs: unchecked exceptions, RemoteException and JMSException are rethrown, and other
 * checked exceptions are wrapped in UnexpectedException.
 */
package FI.zentebex.p2p;

final public class RemotePeer2PeerServerSessionPoolImpl_Stub extends java.rmi.server.RemoteStub implements FI.zentebex.p2p.RemotePeer2PeerServerSessionPool, java.rmi.Remote {
  private static final long serialVersionUID = 2;
  
  private static java.lang.reflect.Method $method_getServerSession_0;
  
  static {
    try {
      $method_getServerSession_0 = FI.zentebex.p2p.RemotePeer2PeerServerSessionPool.class.getMethod("getServerSession", new java.lang.Class[] {});
    } catch (java.lang.NoSuchMethodException e) {
      throw new java.lang.NoSuchMethodError(
        "stub class initialization failed");
    }
  }
  
  // constructors
  public RemotePeer2PeerServerSessionPoolImpl_Stub(java.rmi.server.RemoteRef ref) {
    super(ref);
  }
  
  // methods from remote interfaces
  
  // implementation of getServerSession()
  public FI.zentebex.p2p.RemotePeer2PeerServerSession getServerSession()
    throws java.rmi.RemoteException, javax.jms.JMSException
  {
    try {
      // Each call is one remote round trip, so successive calls advance the pool's shared turn
      // counter on the server side and may return different server sessions.
      Object $result = ref.invoke(this, $method_getServerSession_0, null, -8016157992487844446L);
      return ((FI.zentebex.p2p.RemotePeer2PeerServerSession) $result);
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
