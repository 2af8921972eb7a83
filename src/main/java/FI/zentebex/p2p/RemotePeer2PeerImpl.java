/*
 * Servlet-hosted RMI service that acts as a connection, queue and topic factory. The servlet
 * container calls init, which exports the object, reads the init parameters and binds it in the
 * RMI registry; destroy unbinds it. Remote clients then create connections, and they create or
 * look up queues and topics by name. All queue and topic methods synchronize on this object.
 * Topics are also kept in a name-sorted map, so iterateTopics and iterateTopic walk them in string
 * order.
 */
package FI.zentebex.p2p;

import FI.zentebex.common.Support;

public class RemotePeer2PeerImpl extends java.rmi.server.UnicastRemoteObject
    implements RemotePeer2Peer, javax.servlet.Servlet, java.util.Comparator<String> {
    static final long serialVersionUID = 0;
    
    /**
     * Set once in init; here it only decides whether a successful bind is logged.
     */
    boolean verbose = false;
    
    /** Bind name of these service objects (instances). **/
    private String name;
    
    private javax.servlet.ServletConfig config;
    
    private javax.servlet.ServletContext context;
    
    /**
     * The two WeakHashMaps hold their name keys weakly, so an entry can be cleared once its name
     * string is not strongly reachable elsewhere. The topics entries persist while topicMap holds
     * the same key string strongly.
     */
    private java.util.WeakHashMap<String, RemotePeer2PeerQueueTopic> queues = new java.util.WeakHashMap<String, RemotePeer2PeerQueueTopic>();
    private java.util.WeakHashMap<String, RemotePeer2PeerQueueTopic> topics = new java.util.WeakHashMap<String, RemotePeer2PeerQueueTopic>();
    /**
     * Passing this as the comparator sorts topic names with compare below.
     */
    private java.util.TreeMap<String, RemotePeer2PeerQueueTopic> topicMap = new java.util.TreeMap<String, RemotePeer2PeerQueueTopic>(this);

    /**
     * The UnicastRemoteObject constructor exports this object for incoming RMI calls and can fail
     * with RemoteException.
     */
    public RemotePeer2PeerImpl() throws java.rmi.RemoteException {
	super();
    }
    
    /**
     * Plain String ordering by char values, so "B" sorts before "a"; a null first argument throws
     * NullPointerException.
     */
    public int compare(String a, String b) {
	return a.compareTo(b);
    }

    /**
     * Init parameters:
     * bindName, Defaults to an rmi://localhost:1099/ URL ending in the implementation class name. Actual name for this deamon (bind name).
     * optional, Defaults false. True to avoid exception and provide message only.
     * verbose, Defaults false. True to turn diagnostics on.     
     **/
    public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException {
	this.config = config;
	// The context is fetched before the try block so the catch clause can log through it.
	this.context = this.config.getServletContext();
	// optional starts false, so if reading that parameter itself throws, the failure is rethrown
	// rather than logged.
	boolean optional = false;
	try {
	    optional = Support.isTrue(config.getInitParameter("optional"), "optional");
	    // The identity check (==) accepts only the Boolean.TRUE instance, not another Boolean
	    // object holding true.
	    verbose = Support.isTrue(config.getInitParameter("verbose"), "verbose") ||
		this.context.getAttribute("FI.zentebex.server.W3Server/verbose") == Boolean.TRUE;
	    this.name = config.getInitParameter("bindName");
	    if (this.name == null) this.name = "rmi://localhost:1099/" + this.getClass().getName();
	    // rebind replaces any existing binding under the same name; an unreachable registry
	    // throws, and the catch below handles it.
	    java.rmi.Naming.rebind(this.name, this);
	    if (verbose) this.context.log("Bound " + this.name);
	} catch (Exception x) {
	    // When optional, init returns normally after logging, leaving the servlet running without
	    // a binding.
	    if (optional) this.context.log(x.toString(), x);
	    else throw new javax.servlet.ServletException(Support.stackTrace(x));
	}
    }
    public javax.servlet.ServletConfig getServletConfig() {
	return this.config;
    }
    public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {
    }
    public java.lang.String getServletInfo() {
	return this.getClass().getName();
    }
    public void destroy() {
	try {
	    // Every exception is discarded, including when the name was never bound because init
	    // failed.
	    java.rmi.Naming.unbind(this.name);
	} catch (Exception x) {}
    }    
    public RemotePeer2PeerConnection createConnection() throws java.rmi.RemoteException, javax.jms.JMSException {
	// Every call builds a fresh connection object that is given this factory.
	return new RemotePeer2PeerConnectionImpl(this);
    }
    public RemotePeer2PeerConnection createConnection(java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, javax.jms.JMSException {
	// Delegates to createConnection(), as do the queue and topic variants below, so all six return
	// the same kind of connection.
	return createConnection();
    }
    public RemotePeer2PeerConnection createQueueConnection() throws java.rmi.RemoteException, javax.jms.JMSException {
	return createConnection();
    }
    public RemotePeer2PeerConnection createQueueConnection(java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, javax.jms.JMSException {
	return createConnection();
    }
    public RemotePeer2PeerConnection createTopicConnection() throws java.rmi.RemoteException, javax.jms.JMSException {
	return createConnection();
    }
    public RemotePeer2PeerConnection createTopicConnection(java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, javax.jms.JMSException {
	return createConnection();
    }
    public synchronized RemotePeer2PeerQueueTopic createQueue(java.lang.String queueName) throws java.rmi.RemoteException, javax.jms.JMSException {
	RemotePeer2PeerQueueTopic answer = new RemotePeer2PeerQueueTopicImpl(queueName);
	// A repeated name replaces the earlier queue in the map; callers still holding the old object
	// keep it.
	this.queues.put(queueName, answer);
	return answer;
    }
    public synchronized RemotePeer2PeerQueueTopic createTopic(java.lang.String topicName) throws java.rmi.RemoteException, javax.jms.JMSException {
	RemotePeer2PeerQueueTopic answer = new RemotePeer2PeerQueueTopicImpl(topicName, true);
	// The topic goes into both maps; a repeated name replaces the entry in each.
	this.topics.put(topicName, answer);
	this.topicMap.put(topicName, answer);
	return answer;
    }
    public synchronized RemotePeer2PeerQueueTopic getQueue(java.lang.String queueName) throws java.rmi.RemoteException, javax.jms.JMSException {
	// Returns null when no queue has that name or its weak entry was cleared.
	return this.queues.get(queueName);
    }
    public synchronized RemotePeer2PeerQueueTopic getTopic(java.lang.String topicName) throws java.rmi.RemoteException, javax.jms.JMSException {
	return this.topics.get(topicName);
    }
    /**
     * Returns the topic with the lowest name, or null when there is none.
     **/
    public synchronized RemotePeer2PeerQueueTopic iterateTopics() throws java.rmi.RemoteException, javax.jms.JMSException {
	// The first value in name order is the lowest name: with topics "beta" and "alpha", "alpha" is
	// returned.
	java.util.Iterator<RemotePeer2PeerQueueTopic> i = this.topicMap.values().iterator();
	return i.hasNext() ? i.next() : null;
    }
    /**
     * Returns the first topic whose name is not below the given topic's name, or null when there is none.
     **/
    public synchronized RemotePeer2PeerQueueTopic iterateTopic(javax.jms.Topic topic) throws java.rmi.RemoteException, javax.jms.JMSException {
	// tailMap includes the given name, so among "a", "b" and "c", topic "b" returns "b" itself,
	// while an absent name "bb" returns "c".
	java.util.Iterator<RemotePeer2PeerQueueTopic> i = this.topicMap.tailMap(topic.getTopicName()).values().iterator();
	return i.hasNext() ? i.next() : null;
    }
}
