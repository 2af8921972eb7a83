/*
 * Extends OwnSocket so that its sockets carry the SECURE type. Once the parent setup has
 * connected, setup runs a SecureSocketsLayer client handshake and swaps in that layer's streams,
 * but only when no socket implementation object exists and the type has the SECURE bit. The
 * constructors do one of two things: they flag a supplied OwnSocketImpl as secure, or they resolve
 * the host and pass address, local end, stream flag and type to the parent. getInputStream and
 * getOutputStream prefer the streams stored by setup. The javax.net.ssl-style methods at the end
 * store nothing and report null or false.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

/**
 * Socket whose OwnSocketImpl is marked secure. The last constructor argument passed to OwnSocket
 * is a type, which is SECURE unless a caller passes another.
 */
public class OwnSSLSocket extends OwnSocket
{
	protected	OwnSSLSocket
			()
		throws
			SocketException
	{
		// The no-argument parent constructor takes no type, so the implementation it creates is
		// flagged secure here and the type is set afterwards.
		super();

		getSocketImpl().secure = true;
		type = SECURE;
	}

	protected	OwnSSLSocket
			(SocketImpl impl)
		throws
			SocketException
	{
		// The cast below needs impl to be an OwnSocketImpl. Any other SocketImpl throws
		// ClassCastException, and a null impl throws NullPointerException, after the parent has
		// already been built.
		super(impl);

		((OwnSocketImpl) impl).secure = true;
		type = SECURE;
	}

	public	OwnSSLSocket
			(String address, int port)
		throws
			UnknownHostException,
			IOException
	{
		// The host name is resolved first, so an unknown host throws UnknownHostException before
		// any socket exists. A null local address with port 0 leaves the local end to the parent.
		super(InetAddress.getByName(address), port, null, 0, true, SECURE);
	}

	public	OwnSSLSocket
			(InetAddress address, int port)
		throws
			IOException
	{
		super(address, port, null, 0, true, SECURE);
	}

	public	OwnSSLSocket
			(String address, int port, InetAddress localAddr, int localPort)
		throws
			IOException
	{
		super(InetAddress.getByName(address), port, localAddr, localPort, true, SECURE);
	}

	public	OwnSSLSocket
			(InetAddress address, int port, InetAddress localAddr, int localPort)
		throws
			IOException
	{
		super(address, port, localAddr, localPort, true, SECURE);
	}

	/**
	 * The stream flag chooses a stream or a datagram socket, as in OwnSocket; type still stays
	 * SECURE.
	 */
	public	OwnSSLSocket
			(String address, int port, boolean stream)
		throws
			IOException
	{
		super(InetAddress.getByName(address), port, null, 0, stream, SECURE);
	}

	public	OwnSSLSocket
			(InetAddress address, int port, boolean stream)
		throws
			IOException
	{
		super(address, port, null, 0, stream, SECURE);
	}

	/**
	 * The type overloads always pass stream as true.
	 */
	public	OwnSSLSocket
			(String address, int port, int type)
		throws
			UnknownHostException,
			IOException
	{
		super(InetAddress.getByName(address), port, null, 0, true, type);
	}

	public	OwnSSLSocket
			(InetAddress address, int port, int type)
		throws
			IOException
	{
		super(address, port, null, 0, true, type);
	}

	public	OwnSSLSocket
			(String address, int port, InetAddress localAddr, int localPort, int type)
		throws
			IOException
	{
		super(InetAddress.getByName(address), port, localAddr, localPort, true, type);
	}

	public	OwnSSLSocket
			(InetAddress address, int port, InetAddress localAddr, int localPort, int type)
		throws
			IOException
	{
		super(address, port, localAddr, localPort, true, type);
	}

	/**
	 * Both the stream flag and the type come from the caller. A type without the SECURE bit skips
	 * the handshake in setup.
	 */
	public	OwnSSLSocket
			(String address, int port, boolean stream, int type)
		throws
			IOException
	{
		super(InetAddress.getByName(address), port, null, 0, stream, type);
	}

	public	OwnSSLSocket
			(InetAddress address, int port, boolean stream, int type)
		throws
			IOException
	{
		super(address, port, null, 0, stream, type);
	}

	public	OwnSSLSocket
			(Socket s)
		throws
			IOException
	{
		super((SocketImpl) null);

		type = SECURE;
	}

	/**
	 * After the connect, a secure type without an OwnSocketImpl runs the client handshake of a
	 * SecureSocketsLayer over the socket's descriptor, whose streams (compressed inside the TLS
	 * where the type asks for it) become the socket's.
	 */
	protected	void
			setup
			(String host, int port, InetAddress localAddr, int localPort, boolean stream, int type)
		throws
			IOException
	{
		super.setup(host, port, localAddr, localPort, stream, type);
		// This tests the SECURE bit, not equality, so a type that combines SECURE with other flags
		// still gets the handshake. A socket that has an implementation object keeps the parent's
		// streams.
		if (impl != null || (type & SECURE) == 0)
			return;
		SecureSocketsLayer ssl = new SecureSocketsLayer();
		try {
			// setSocket must come before connect, so that the layer handshakes over this already
			// connected socket.
			ssl.setSocket(this);
			ssl.connect();
		} catch (IllegalAccessException e) {
			// IllegalAccessException from the layer is rethrown as an IOException whose message is
			// the formatted stack trace, which keeps the method's IOException-only signature.
			throw new IOException(Support.stackTrace(e));
		}
		// The type, in and out are stored only after a successful handshake. If the handshake
		// throws, both stream fields stay null and the getters fall back to the parent.
		this.type = type;
		in = getInputStream(ssl.getInputStream());
		out = getOutputStream(ssl.getOutputStream());
	}

	public	InputStream
			getInputStream
			()
		throws
			IOException
	{
		// This returns the handshake stream stored by setup when there is one, otherwise the
		// parent's stream. getOutputStream below follows the same rule.
		return in != null ? in : super.getInputStream();
	}

	public	OutputStream
			getOutputStream
			()
		throws
			IOException
	{
		return out != null ? out : super.getOutputStream();
	}

	public	String[]
			getSupportedCipherSuites
			()
	{
		// None of the SSLSocket-style queries below hold any state: getters return null or false,
		// and setters and listener calls store nothing.
		return null;
	}

	public	String[]
			getEnabledCipherSuites
			()
	{
		return null;
	}

        public	void
			setEnabledCipherSuites
			(String[] suites)
	{
	}

	public	String[]
			getSupportedProtocols
			()
	{
		return null;
	}

	public	String[]
			getEnabledProtocols
			()
	{
		return null;
	}

	public	void
			setEnabledProtocols
			(String[] protocols)
	{
	}

	public	SSLSession
			getSession
			()
	{
		return null;
	}

	public	void
			addHandshakeCompletedListener
			(HandshakeCompletedListener listener)
	{
	}

	public	void
			removeHandshakeCompletedListener
			(HandshakeCompletedListener listener)
	{
	}

	public	void
			startHandshake
			()
	{
	}

	public	void
			setUseClientMode
			(boolean mode)
	{
	}

	public	boolean
			getUseClientMode
			()
	{
		return false;
	}

	public	void
			setNeedClientAuth
			(boolean mode)
	{
	}

	public	boolean
			getNeedClientAuth
			()
	{
		return false;
	}

	public	void
			setWantClientAuth
			(boolean mode)
	{
	}

	public	boolean
			getWantClientAuth
			()
	{
		return false;
	}

	public	void
			setEnableSessionCreate
			(boolean flag)
	{
	}

	public	boolean
			getEnableSessionCreate
			()
	{
		return false;
	}
}
