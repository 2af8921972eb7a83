/*
 * Server socket whose accept hands back OwnSocket objects stamped with a type fixed at
 * construction. Only the four-argument constructor sets that type; the others leave it at 0.
 */
package FI.zentebex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class
	OwnServerSocket
extends
	ServerSocket
{
	int	type = 0;

	public	OwnServerSocket
			(int port, int backlog, InetAddress address, int type)
		throws
			IOException
	{
		super(port, backlog, address);

		this.type = type;
	}

	public	OwnServerSocket
			(int port)
		throws
			IOException
	{
		super(port);
	}

	public	OwnServerSocket
			(int port, int backlog)
		throws
			IOException
	{
		super(port, backlog);
	}

	public	OwnServerSocket
			(int port, int backlog, InetAddress address)
		throws
			IOException
	{
		super(port, backlog, address);
	}

	public	Socket
			accept
			() 
		throws
			IOException
	{
		OwnSocket	s;

		s = new OwnSocket();
		// implAccept fills the fresh OwnSocket with the accepted connection. The type is copied
		// only afterwards, so a failed accept throws before any socket is returned.
		implAccept(s);
		s.type = type;
		return s;
	}
}
