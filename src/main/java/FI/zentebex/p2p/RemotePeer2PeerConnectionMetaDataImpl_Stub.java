/*
 * Client-side proxy for RemotePeer2PeerConnectionMetaData: each getter forwards its call over Java
 * RMI to the remote object and returns the result. The static initializer looks up the interface's
 * Method objects once. Each getter passes its Method, no arguments and a fixed long to the
 * inherited RemoteRef, then casts the returned Object to the declared type. Failures come back as
 * RuntimeException, RemoteException or JMSException unchanged. Any other checked exception is
 * wrapped in java.rmi.UnexpectedException.
 */
package FI.zentebex.p2p;

public final class RemotePeer2PeerConnectionMetaDataImpl_Stub
    extends java.rmi.server.RemoteStub
    implements RemotePeer2PeerConnectionMetaData, java.rmi.Remote {
    private static final long serialVersionUID = 2;
    
    /**
     * One Method per remote getter, shared by all stub instances and read-only once class
     * initialization completes; each is handed to ref.invoke so the remote reference layer knows
     * which method to run.
     */
    private static java.lang.reflect.Method $method_getJMSMajorVersion_0;
    private static java.lang.reflect.Method $method_getJMSMinorVersion_1;
    private static java.lang.reflect.Method $method_getJMSProviderName_2;
    private static java.lang.reflect.Method $method_getJMSVersion_3;
    private static java.lang.reflect.Method $method_getJMSXPropertyNames_4;
    private static java.lang.reflect.Method $method_getProviderMajorVersion_5;
    private static java.lang.reflect.Method $method_getProviderMinorVersion_6;
    private static java.lang.reflect.Method $method_getProviderVersion_7;
    
    static {
	// Every lookup passes an empty parameter-type array because all eight getters take no
	// arguments; a single missing method aborts class initialization, so the stub cannot be loaded
	// at all rather than failing on a later call.
	try {
	    $method_getJMSMajorVersion_0 = RemotePeer2PeerConnectionMetaData.class.getMethod("getJMSMajorVersion", new java.lang.Class[] {});
	    $method_getJMSMinorVersion_1 = RemotePeer2PeerConnectionMetaData.class.getMethod("getJMSMinorVersion", new java.lang.Class[] {});
	    $method_getJMSProviderName_2 = RemotePeer2PeerConnectionMetaData.class.getMethod("getJMSProviderName", new java.lang.Class[] {});
	    $method_getJMSVersion_3 = RemotePeer2PeerConnectionMetaData.class.getMethod("getJMSVersion", new java.lang.Class[] {});
	    $method_getJMSXPropertyNames_4 = RemotePeer2PeerConnectionMetaData.class.getMethod("getJMSXPropertyNames", new java.lang.Class[] {});
	    $method_getProviderMajorVersion_5 = RemotePeer2PeerConnectionMetaData.class.getMethod("getProviderMajorVersion", new java.lang.Class[] {});
	    $method_getProviderMinorVersion_6 = RemotePeer2PeerConnectionMetaData.class.getMethod("getProviderMinorVersion", new java.lang.Class[] {});
	    $method_getProviderVersion_7 = RemotePeer2PeerConnectionMetaData.class.getMethod("getProviderVersion", new java.lang.Class[] {});
	} catch (java.lang.NoSuchMethodException e) {
	    // NoSuchMethodError is an Error, so it can escape the static initializer, which may not
	    // throw a checked exception.
	    throw new java.lang.NoSuchMethodError(
						  "stub class initialization failed");
	}
    }
    
    // constructors
    public RemotePeer2PeerConnectionMetaDataImpl_Stub(java.rmi.server.RemoteRef ref) {
	// RemoteStub keeps the reference in its protected field ref, which every getter below uses;
	// the stub holds no other per-instance state.
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of getJMSMajorVersion()
    public int getJMSMajorVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    // params is null because the method has no arguments; the long is the method identifier
	    // argument of RemoteRef.invoke, distinct per getter here, and must stay paired with its
	    // Method field.
	    Object $result = ref.invoke(this, $method_getJMSMajorVersion_0, null, 3915550798128805564L);
	    // The remote int arrives boxed as an Integer and is unboxed here; the other int getters
	    // follow the same pattern.
	    return ((java.lang.Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // UnexpectedException extends RemoteException, so wrapping keeps the method within its
	    // declared throws clause while preserving the cause.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getJMSMinorVersion()
    public int getJMSMinorVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getJMSMinorVersion_1, null, 5818262342434822264L);
	    return ((java.lang.Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getJMSProviderName()
    public java.lang.String getJMSProviderName() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getJMSProviderName_2, null, -2922762824259903568L);
	    // String results are returned as received, so a null from the remote side passes straight
	    // through.
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getJMSVersion()
    public java.lang.String getJMSVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getJMSVersion_3, null, 6607122009815322981L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getJMSXPropertyNames()
    public java.util.Enumeration getJMSXPropertyNames() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getJMSXPropertyNames_4, null, 5701868819267181857L);
	    // The cast checks only that the result is an Enumeration; because the type is raw, the
	    // element types are not checked here.
	    return ((java.util.Enumeration) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getProviderMajorVersion()
    public int getProviderMajorVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getProviderMajorVersion_5, null, -1126001374297741919L);
	    return ((java.lang.Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getProviderMinorVersion()
    public int getProviderMinorVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    Object $result = ref.invoke(this, $method_getProviderMinorVersion_6, null, 5366717518717078733L);
	    return ((java.lang.Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getProviderVersion()
    public java.lang.String getProviderVersion() throws java.rmi.RemoteException, javax.jms.JMSException{
	try {
	    // Same forwarding pattern as the other String getters, with its own Method and identifier.
	    Object $result = ref.invoke(this, $method_getProviderVersion_7, null, 8791722419953018733L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (javax.jms.JMSException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    static java.lang.Class remotePeerMetaDataClass;
    
    static java.lang.Class classForName(java.lang.String className) {
	try {
	    return Class.forName(className);
	} catch (java.lang.ClassNotFoundException e) {
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }
}
