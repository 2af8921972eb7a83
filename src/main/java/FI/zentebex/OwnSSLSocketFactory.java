/*
 * Supplies OwnSSLSocket instances through the SSLSocketFactory interface. Each address-based
 * createSocket overload maps onto the OwnSSLSocket constructor with the same arguments, so those
 * sockets get type SECURE and stream true. prepare must run before getDefault returns anything but
 * null; it initialises Support once and stores the shared instance.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Factory that hands out OwnSSLSocket instances with the default type SECURE.
 */
public class OwnSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Only prepare sets this field, and getDefault returns it unchanged, so getDefault returns
	 * null until prepare has run.
	 */
	public static OwnSSLSocketFactory instance = null;

	public synchronized static void
			prepare
			()
	{
		// prepare is synchronized, so concurrent first calls create exactly one instance; later
		// calls return at once and do not repeat Support.prepare.
		if (instance != null)
			return;
		Support.prepare();
		instance = new OwnSSLSocketFactory();
	}

	public	OwnSSLSocketFactory
			()
	{
	}

	public static SocketFactory
			getDefault
			()
	{
		return instance;
	}

	public Socket
			createSocket
			()
		throws
			IOException
	{
		return new OwnSSLSocket();
	}

	public Socket
			createSocket
			(String host, int port)
		throws
			IOException
	{
		return new OwnSSLSocket(host, port);
	}

	public Socket
			createSocket
			(String address, int port, InetAddress localAddr, int localPort)
		throws
			IOException
	{
		return new OwnSSLSocket(address, port, localAddr, localPort);
	}

	public Socket
			createSocket
			(InetAddress address, int port)
		throws
			IOException
	{
		return new OwnSSLSocket(address, port);
	}

	public Socket
			createSocket
			(InetAddress address, int port, InetAddress localAddr, int localPort)
		throws
			IOException
	{
		return new OwnSSLSocket(address, port, localAddr, localPort);
	}

	public String[]
			getDefaultCipherSuites
			()
	{
		// No cipher suite lists are kept; both queries return null.
		return null;
	}

	public String[]
			getSupportedCipherSuites
			()
	{
		return null;
	}

	public Socket
			createSocket
			(Socket s, String host, int port, boolean autoClose)
		throws
			IOException
	{
		return new OwnSSLSocket(s);
	}
}
