/*
 * RMI client stub for RemotePeer2PeerConnectionConsumer that turns each interface call into a
 * RemoteRef.invoke on the held remote reference. The reflective Method objects are looked up once
 * in the static initializer and reused for every call. Each method passes its Method and an
 * identifying long to invoke, then narrows any thrown exception to the types the interface
 * declares.
 */
package FI.zentebex.p2p;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;

public final class RemotePeer2PeerConnectionConsumerImpl_Stub extends RemoteStub implements RemotePeer2PeerConnectionConsumer, Remote {

  private static final long serialVersionUID = 2;

  private static Method $method_close_0;
  private static Method $method_getServerSessionPool_1;
  /**
   * Cached interface class, filled on first use in the initializer so that both lookups share one
   * Class.forName call.
   */
  static Class connectionConsumerClass;

  static {
    // A missing method becomes NoSuchMethodError, so the class fails to initialize and no null
    // Method is left behind for later calls.
    try { $method_close_0 = ((connectionConsumerClass==null ? (connectionConsumerClass=loadClass("FI.zentebex.p2p.RemotePeer2PeerConnectionConsumer")) : connectionConsumerClass)).getMethod("close", new Class[] { }); } catch (NoSuchMethodException e) { throw new NoSuchMethodError("stub class initialization failed"); }
    try { $method_getServerSessionPool_1 = ((connectionConsumerClass==null ? (connectionConsumerClass=loadClass("FI.zentebex.p2p.RemotePeer2PeerConnectionConsumer")) : connectionConsumerClass)).getMethod("getServerSessionPool", new Class[] { }); } catch (NoSuchMethodException e) { throw new NoSuchMethodError("stub class initialization failed"); }
  }
  public RemotePeer2PeerConnectionConsumerImpl_Stub(RemoteRef ref) {
    super(ref);
  }
  /**
   * ClassNotFoundException becomes NoClassDefFoundError, which is an Error and so may leave the
   * static initializer.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void close() throws RemoteException, JMSException {
    try {
      // The argument array is null because close takes no parameters; the long tells the remote
      // side which method is meant.
      ref.invoke(this, $method_close_0, null, -4742752445160157748L);
    } catch (RuntimeException re) {
      throw re;
    } catch (RemoteException re) { throw re; } 
    catch (JMSException e) { throw e; } 
    catch (Exception e) {
      // RuntimeException, RemoteException and JMSException pass through unchanged. Any other
      // checked exception from invoke is wrapped in UnexpectedException, which is itself a
      // RemoteException, so callers only see declared types.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public RemotePeer2PeerServerSessionPool getServerSessionPool() throws RemoteException, JMSException {
    try {
      // The invoke result is cast to the remote pool type, so a result of any other type fails
      // with ClassCastException.
      return (RemotePeer2PeerServerSessionPool) ref.invoke(this, $method_getServerSessionPool_1, null, 7099507064511910808L);
    } catch (RuntimeException re) {
      throw re;
    } catch (RemoteException re) { throw re; } 
    catch (JMSException e) { throw e; } 
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
