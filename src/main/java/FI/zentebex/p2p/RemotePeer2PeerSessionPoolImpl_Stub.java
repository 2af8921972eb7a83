/*
 * Client-side proxy for the session pool that forwards each call through the RemoteRef given to
 * its constructor to the exported remote object. The reflective Method for getServerSession is
 * looked up once when the class initializes and reused for every call.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;

public final class RemotePeer2PeerSessionPoolImpl_Stub
extends RemoteStub
implements RemotePeer2PeerSessionPool, Remote
{
	private static final long serialVersionUID = 2;

	private static java.lang.reflect.Method $method_getServerSession_0;

	/**
	 * Caches the interface's Class, which class$ loads by name on first use; a missing class
	 * becomes NoClassDefFoundError.
	 */
	static Class class$FI$zentebex$p2p$RemotePeer2PeerSessionPool;

	static {
		try {
			$method_getServerSession_0 = (class$FI$zentebex$p2p$RemotePeer2PeerSessionPool != null ? class$FI$zentebex$p2p$RemotePeer2PeerSessionPool : (class$FI$zentebex$p2p$RemotePeer2PeerSessionPool = class$("FI.zentebex.p2p.RemotePeer2PeerSessionPool"))).getMethod("getServerSession", new java.lang.Class[] {});
		} catch (java.lang.NoSuchMethodException e) {
			throw new java.lang.NoSuchMethodError("stub class initialization failed");
		}
	}

	public RemotePeer2PeerSessionPoolImpl_Stub(java.rmi.server.RemoteRef ref) {
		super(ref);
	}

	public RemotePeer2PeerServerSession getServerSession()
		throws RemoteException, JMSException
	{
		// The declared exception types are rethrown unchanged; any other checked exception is
		// wrapped in UnexpectedException, since the interface declares no other.
		try {
			// The long argument is the method hash the remote reference uses to identify the
			// target method on the server.
			Object $result = ref.invoke(this, $method_getServerSession_0, null, -8016157992487844446L);
			return ((RemotePeer2PeerServerSession) $result);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (JMSException e) {
			throw e;
		} catch (java.lang.Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	static Class class$(String clazz) {
		try {
			return java.lang.Class.forName(clazz);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

}
