/*
 * Implements a Java SocketImpl whose socket calls go to a native library. The static initializer
 * loads that library and opens reflective handles on SocketImpl's fd and localport and on
 * FileDescriptor's integer fd, so the native descriptor (fd0) can be mirrored into the Java
 * FileDescriptor. create must run before connect, bind, listen, accept or any I/O, since all of
 * them pass fd0 to native methods. connect resolves the host through the native lookup. It goes
 * through a SOCKS 4 server when the socksProxyHost property is set, then layers a
 * SecureSocketsLayer when secure is set. fd0, timeval and ssl are instance state shared by every
 * method, and fd0 == -1 marks a closed socket.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * This class represents an interface to the Windows Sockets 2 interface.
 * This class is intended to serve several purposes. First through this
 * class we can support certain features and protocols not supported by
 * the regular socket API. In addition to this protocols
 * as for instance AF_APPLETALK protocol can be easily supported.
 */
public class MultiSocketImpl extends OwnSocketImpl
{
/**
 * Reflective handles on SocketImpl.fd, FileDescriptor.fd and SocketImpl.localport, opened once in
 * the static block below and used by getFd0, create and accept.
 */
static Field fdField, fd0Field, localportField;

static {
	try {
		Support.loadLibrary("FI_zentebex_own");
		// initialize runs only after the library is loaded, since it is itself a native method.
		initialize();
		localportField = SocketImpl.class.getDeclaredField("localport");
		localportField.setAccessible(true);
		fdField = SocketImpl.class.getDeclaredField("fd");
		fdField.setAccessible(true);
		// The int field inside FileDescriptor is what lets create and accept store a native
		// descriptor number in a Java FileDescriptor.
		fd0Field = FileDescriptor.class.getDeclaredField("fd");
		fd0Field.setAccessible (true);
	} catch (Exception e) {
		// Any failure here becomes an Error, so the class fails to initialize and no instance can
		// be made.
		throw new Error(e.toString());
	}
}

/**
 * Address Family Unspecified (any)
 */
public static final int AF_UNSPEC     = 0;
/**
 * Unix local to host (pipes, portals)
 */
public static final int AF_UNIX       = 1;
/**
 * Internet Protocol (UDP, TCP, etc.)
 */
public static final int AF_INET       = 2;
/**
 * arpanet imp addresses
 */
public static final int AF_IMPLINK    = 3;
/**
 * pup protocols: e.g. BSP
 */
public static final int AF_PUP        = 4;
/**
 * MIT CHAOS protocols
 */
public static final int AF_CHAOS      = 5;
/**
 * XEROX NS protocols
 */
public static final int AF_NS         = 6;
/**
 * IPX protocols: IPX, SPX, etc.
 */
public static final int AF_IPX        = AF_NS;
/**
 * ISO protocols
 */
public static final int AF_ISO        = 7;
/**
 * OSI is ISO 
 */
public static final int AF_OSI        = AF_ISO;
/**
 * European Computer Manufacturers
 */
public static final int AF_ECMA       = 8;
/**
 * Datakit protocols
 */
public static final int AF_DATAKIT    = 9;
/**
 * CCITT protocols, X.25 etc
 */
public static final int AF_CCITT      = 10;
/**
 * IBM SNA
 */
public static final int AF_SNA        = 11;
/**
 * DECnet
 */
public static final int AF_DECnet     = 12;
/**
 * Direct data link interface
 */
public static final int AF_DLI        = 13;
/**
 * LAT
 */
public static final int AF_LAT        = 14;
/**
 * NSC Hyperchannel
 */
public static final int AF_HYLINK     = 15;
/**
 * AppleTalk
 */
public static final int AF_APPLETALK  = 16;
/**
 * NetBios-style addresses
 */
public static final int AF_NETBIOS    = 17;
/**
 * VoiceView
 */
public static final int AF_VOICEVIEW  = 18;
/**
 * FireFox
 */
public static final int AF_FIREFOX    = 19;
/**
 * Somebody is using this!
 */
public static final int AF_UNKNOWN1   = 20;
/**
 * Banyan
 */
public static final int AF_BAN        = 21;
/**
 * Native ATM Services
 */
public static final int AF_ATM        = 22;
/**
 * Internetwork Version 6
 */
public static final int AF_INET6      = 23;
/**
 * AF_MAX lies above AF_INET6 (23), but AF_GSMSMS and AF_NBS below take other values (20 and 31).
 */
public static final int AF_MAX        = 24;
/**
 * GSM Short Message Service
 */
public static final int AF_GSMSMS     = 20;
public static final int AF_NBS        = 31;

/**
 * Socket types passed as type to create0; create fills in SOCK_STREAM or SOCK_DGRAM only when type
 * is 0.
 */
public static final int SOCK_STREAM   = 1;
public static final int SOCK_DGRAM    = 2;
public static final int SOCK_RAW      = 3;
public static final int SOCK_RDM      = 4;
public static final int SOCK_SEQPACKET= 5;

/**
 * Protocol numbers passed as protocol to create0; the (group, flags) constructor uses IPPROTO_IP.
 */
public static final int IPPROTO_IP    = 0; /* Dummy */
public static final int IPPROTO_ICMP  = 1;
public static final int IPPROTO_IGMP  = 2;
public static final int IPPROTO_GGP   = 3;
public static final int IPPROTO_TCP   = 6;
public static final int IPPROTO_PUP   = 12;
public static final int IPPROTO_UDP   = 17;
public static final int IPPROTO_IDP   = 22;
public static final int IPPROTO_ND    = 77;

public static final int IPPROTO_RAW    = 255;
public static final int IPPROTO_MAX    = 256;

public static final int NBS_SMSWLESS   = 1;
public static final int NBS_SMSINET    = 2;
public static final int NBS_SMSNOTIF   = 3;
public static final int NBS_PACT       = 4;
public static final int NBS_CDMA       = 5;

/*
 * Socket group types
 */
public static final int SG_UNCONSTRAINED_GROUP   = 0x01;
/**
 * Group values passed unchanged to create0 as group.
 */
public static final int SG_CONSTRAINED_GROUP     = 0x02;

/**
 * Single-bit flags, so they can be OR-ed together into the flags argument that create hands to
 * create0.
 */
public static final int WSA_FLAG_OVERLAPPED         = 0x01;
public static final int WSA_FLAG_MULTIPOINT_C_ROOT  = 0x02;
public static final int WSA_FLAG_MULTIPOINT_C_LEAF  = 0x04;
public static final int WSA_FLAG_MULTIPOINT_D_ROOT  = 0x08;
public static final int WSA_FLAG_MULTIPOINT_D_LEAF  = 0x10;

/**
 * Matches the -1 that the protocol-info constructors store in af, type and protocol, and that
 * connect, bind, listen, accept and create test for.
 */
public static final int FROM_PROTOCOL_INFO = -1;

/**
 * Read through System.getProperty at every connect: a set socksProxyHost sends every connect
 * through a SOCKS server, and the port falls back to 1080.
 */
public static final String socksServerProp = "socksProxyHost";
public static final String socksPortProp = "socksProxyPort";
public static final String socksDefaultPortStr = "1080";

// SOCKS protocol version
private static final int SOCKS_PROTO_VERS = 4;

// SOCKS reply version
private static final int SOCKS_REPLY_VERS = 4;

// SOCKS request commands
private static final int COMMAND_CONNECT  = 1;
/**
 * Only COMMAND_CONNECT is sent here; doSOCKSConnect uses it.
 */
private static final int COMMAND_BIND     = 2;

// SOCKS reply codes
private static final int REQUEST_GRANTED          = 90;
/**
 * Reply codes compared against byte 1 of the eight-byte reply in doSOCKSConnect.
 */
private static final int REQUEST_REJECTED         = 91;
private static final int REQUEST_REJECTED_NO_IDENTD   = 92;
private static final int REQUEST_REJECTED_DIFF_IDENTS = 93;

private static final int IOC_UNIX              = 0x00000000;
private static final int IOC_WS2               = 0x00800000;
private static final int IOC_PROTOCOL          = 0x10000000;
private static final int IOC_VENDOR            = 0x01800000;
private static final int IOC_VOID              = 0x20000000;
private static final int IOC_OUT               = 0x40000000;
private static final int IOC_IN                = 0x80000000;
private static final int IOC_INOUT             = 0xC0000000;

static final int NBS_NOTIFYMODE        = -1877016575;
static final int NBS_OPERATIONSTATUS   = -803274750;
static final int NBS_ORDERED           = -1877016573;
static final int NBS_DATACODING        = -1877016572;
static final int NBS_VALIDITY          = -803274747;
static final int NBS_GET_PARAMETERS    = -803274746;
static final int NBS_SET_PARAMETERS    = -1877016569;
static final int NBS_CONCATINFO        = 1344208904;
static final int NBS_SETPARTIALRECV    = -1877016567;
static final int NBS_SETHEADERCODING   = -1877016566;
static final int NBS_GETHEADERCODING   = 1344208907;
static final int NBS_SET_PROTSPECIFIC  = -1877016564;
static final int NBS_GET_PROTSPECIFIC  = 1344208909;
static final int NBS_REFNUM            = 1344208910;

/**
 * Native entry points. Static ones need no socket; the instance ones below take the descriptor fd0
 * as their first argument.
 */
public static native String getHostName();
private static native void initialize();
/**
 * Returns a new timeval value for a wait of ms milliseconds, given the current one. Callers store
 * the result in timeval.
 */
private static native long getTimeval(long timeval, int ms);
private static native long getProtocolInfo0(String servName) throws ProtocolException;
private static native Object[] /* [String hostname], [byte[][] addresses], [String[] aliases] */
   getHostByAddr0(byte[] address) throws IOException;
private static native Object[] /* [String hostname], [byte[][] addresses], [String[] aliases] */
   getHostByName0(String hostname) throws IOException;
/**
 * The three longs are SocketSet.fdSet values, with 0 meaning no set. The wait is given as seconds
 * plus microseconds.
 */
private static native int select0(long readfds, long writefds, long exceptfds, int secs, int usecs)
   throws IOException;

private native int create0(int af, int type, int protocol,
   long protocolInfo, int group, int flags) throws IOException;
/**
 * Blocking calls (connect0, accept0, close0, read0, receive0) take timeval, so SO_TIMEOUT bounds
 * how long they wait.
 */
private native void connect0(int fd, int af, long timeval, byte[] address, int port) throws IOException;
private native void bind0(int fd, int af, byte[] localAddr, int localport) throws IOException;
private native void listen0(int fd, int backlog) throws IOException;
private native int accept0(int fd, int af, long timeval, SocketImpl s) throws IOException;
private native int available0(int fd) throws IOException;
private native void close0(int fd, long timeval) throws IOException;
private native void shutdownInput0(int fd) throws SocketException;
private native void shutdownOutput0(int fd) throws SocketException;
private native void setOption0(int fd, int option, boolean on, int value) throws SocketException;
private native int getOption0(int fd, int option) throws SocketException;
private native int read0(int fd, long timeval, byte[] buffer, int offset, int count) throws IOException;
private native void write0(int fd, byte[] buffer, int offset, int count) throws IOException;
private native void receive0(int fd, int af, long timeval, MultiDatagramPacket mpacket)
    throws IOException;
private native void send0(int fd, int af, MultiDatagramPacket mpacket) throws IOException;
private native void setIOControl0(int fd, int af, int command, int option) throws SocketException;
private native int getIOControl0(int fd, int af, int command) throws SocketException;
private native int getLocalPort(int fd) throws IOException;
private native boolean isConnected0(int fd);

/**
 * Looks up protocol info by name. The long it returns is what the protocol-info constructors store
 * and create passes to create0.
 */
public static long getProtocolInfo(String servName) throws ProtocolException {
   return getProtocolInfo0(servName);
}
/**
 * Element 1 of the returned array is a byte[][] of addresses; connect and bind take its first
 * entry.
 */
public static Object[] /* [String hostname], [byte[][] addresses], [String[] aliases] */
   getHostByAddr(byte[] address) throws IOException {
   return getHostByAddr0(address);
}
public static Object[] /* [String hostname], [byte[][] addresses], [String[] aliases] */
   getHostByName(String hostname) throws IOException {
   return getHostByName0(hostname);
}

/**
 * This is select() clone. Returned number int is total number of occurred events
 * in all SocketSets combined. When a socket awaits for these kinds of events,
 * it can be set to wait accordingly. For instance when TCP socket is 
 * waiting to accept connection, it awaits for incoming connection which
 * socket accept() does on Java.
 */
public static int select(SocketSet readfds, SocketSet writefds, SocketSet exceptfds, long timeout)
   throws IOException {
   // A timeout of 0 leaves both parts at 0. For example 2500 ms gives seconds = 2 and microseconds
   // = 500 * 1000 = 500000.
   int seconds = 0;
   int microseconds = 0;
   if (timeout != 0) {
      seconds = (int) (timeout / 1000L);
      microseconds = (((int) (timeout % 1000)) * 1000);
   }
   // A null set is passed as 0, so callers may watch only the event kinds they need.
   return select0(readfds != null ? readfds.fdSet : 0,
                  writefds != null ? writefds.fdSet : 0,
                  exceptfds != null ? exceptfds.fdSet : 0,
                  seconds,
                  microseconds);
}

/**
 * Set only by bind on an AF_INET socket and returned by getOption(SO_BINDADDR).
 */
InetAddress localAddress;
/**
 * Non-null only after a secure connect or accept. Then the stream getters return its streams, and
 * close closes it too.
 */
SecureSocketsLayer ssl;
/**
 * fd0 is the native descriptor, -1 once closed. timeout holds the SO_TIMEOUT value in
 * milliseconds, which getOption returns without asking the native side.
 */
int fd0, af, type, protocol, group, flags, timeout;
boolean stream = true;
/**
 * Produced by getTimeval and passed to each blocking native call; 0 until SO_TIMEOUT or a timed
 * connect changes it.
 */
long timeval;
/**
 * Handed to create0. The constructors without protocol info leave it at 0.
 */
long protocolInfo;

/**
 * Stores the socket parameters only. No native socket exists until create is called.
 */
public MultiSocketImpl(int af, int type, int protocol, int group, int flags)
{
   localAddress = null;
   ssl = null;
   fd0 = 0;
   this.af = af;
   this.type = type;
   this.protocol = protocol;
   this.group = group;
   this.flags = flags;
   timeout = 0;
   timeval = 0L;
   protocolInfo = 0;
   stream = true;
}
/**
 * The values af, type and protocol of -1 (see FROM_PROTOCOL_INFO) defer to the protocol info
 * looked up by name. With af at -1, connect, bind, listen and accept return without doing
 * anything, and close closes only the socket that create made of the protocol info.
 */
public MultiSocketImpl(String protocolInfoString, int group, int flags) throws ProtocolException {
   protocolInfo = getProtocolInfo(protocolInfoString);
   this.af = -1;
   this.type = -1;
   this.protocol = -1;
   this.group = group;
   this.flags = flags;
}
/**
 * Like the five-argument constructor, but create0 also receives the given protocol info.
 */
public MultiSocketImpl(int af, int type, int protocol, long protocolInfo, int group, int flags) {
   this(af, type, protocol, group, flags);
   this.protocolInfo = protocolInfo;
}
/**
 * Sets af, type and protocol to -1 so that the native side takes them from the protocol info.
 */
public MultiSocketImpl(long protocolInfo, int group, int flags) {
   this(-1, -1, -1, group, flags);
   this.protocolInfo = protocolInfo;
}
/**
 * Defaults to an Internet stream socket with protocol IPPROTO_IP.
 */
public MultiSocketImpl(int group, int flags) {
   this(AF_INET, SOCK_STREAM, IPPROTO_IP, group, flags);
}
/**
 * Reads the descriptor back from the Java FileDescriptor rather than the fd0 field; after create
 * both hold the same number.
 */
public final int getFd0() throws SocketException {
   try {
      return fd0Field.getInt(fd);
   } catch (IllegalAccessException e) {
      throw new SocketException(Support.stackTrace(e));
   }
}
public synchronized void create(boolean stream) throws IOException {
   // A deferred socket whose protocol info is also -1 has nothing to create from, so no socket is
   // made.
   if (af == -1 && protocolInfo == -1) return;
   this.stream = stream;
   // Only a type of 0 is chosen from the stream flag: true gives SOCK_STREAM, false gives
   // SOCK_DGRAM.
   if (type == 0) {
      type = stream ? SOCK_STREAM : SOCK_DGRAM;
   }
   this.fd = new FileDescriptor();
   // Until create0 returns the socket counts as closed, so that a failed create closes no descriptor.
   fd0 = -1;
   // If create0 throws, fd0 stays -1, so isClosed reports true and close skips close0.
   fd0 = create0(af, type, protocol, protocolInfo, group, flags);
   try {
      // Stores fd0 in the new FileDescriptor so that code working with SocketImpl.fd sees the
      // native socket.
      fd0Field.setInt(fd, fd0);
   } catch (IllegalAccessException e) {
      throw new IOException(Support.stackTrace(e));
   }
}
/**
 * Any IOException, whether from the lookup or from connecting, closes the socket before it is
 * rethrown.
 */
public void connect(String host, int port) throws UnknownHostException, IOException {
   if (af == -1) return;
   try {
      // Element 1 of the lookup result holds the addresses; index 0 picks the first one resolved.
      addr = ((byte[][]) getHostByName(host)[1])[0]; // first of the resolved addresses
      connectToAddress(addr, port);
   } catch (IOException e) {
      close();
      throw e;
   }
}
public void connect(InetAddress address, int port) throws IOException {
   if (af == -1) return;
   try {
      // The InetAddress is turned back into text and resolved through the native lookup, so the
      // bytes come from the same source as connect(String).
      addr = ((byte[][]) getHostByName(address.getHostAddress())[1])[0];
      connectToAddress(addr, port);
   } catch (IOException e) {
      close();
      throw e;
   }
}
public void connect(SocketAddress remoteAddr, int timeout)
    throws IOException {
   // Only InetSocketAddress is supported; any other SocketAddress throws ClassCastException.
   InetSocketAddress iaddr = (InetSocketAddress)remoteAddr;
   // The timeout limits the connect alone: connect0 waits as long as the timeval in force.
   long timeval = this.timeval;
   this.timeval = getTimeval(timeval, timeout);
   // An unresolved address is resolved by host name in connect(String); a resolved one goes
   // through connect(InetAddress).
   if (iaddr.isUnresolved())
      connect(iaddr.getHostName(), iaddr.getPort());
   else
      connect(iaddr.getAddress(), iaddr.getPort());
   // Puts back the timeval saved before the connect, so later reads keep the SO_TIMEOUT wait.
   this.timeval = timeval;
}
/**
 * Takes raw address bytes and skips name resolution. addr and port are recorded before the
 * attempt.
 */
public void connect(byte[] address, int port) throws IOException {
   if (af == -1) return;
   this.addr = address;
   this.port = port;
   try {
     connectToAddress(address, port);
   } catch (IOException e) {
     close();
     throw e;
   }
}
private void connectToAddress(byte[] address, int port) throws IOException {
   // With SOCKS, the plain connection goes to the proxy and the proxy is then asked to reach
   // address and port.
   if (usingSocks())  {
       doSOCKSConnect(address, port);
   } else {
       doConnect(address, port);
   }
   // When secure, a SecureSocketsLayer is layered over the socket after the plain connect (and
   // the SOCKS command, if any). The stream getters then return its streams.
   if (secure) {
      ssl = new SecureSocketsLayer();
      try {
         ssl.setSocket(this);
      } catch (IllegalAccessException e) {
         throw new SocketException(Support.stackTrace(e));
      }
      ssl.connect();
   }
}
/**
 * Checks the parameter type for each option and reduces it to a flag and an integer for
 * setOption0; SO_TIMEOUT stays on the Java side.
 */
public void setOption(int option, Object param) throws SocketException {
   boolean flag = true;
   int  n = 0;
   switch (option) {
   case TCP_NODELAY:
      /* Fall through */
   case SO_KEEPALIVE:
      // TCP_NODELAY and SO_KEEPALIVE take a Boolean; true sends n = 1, false sends n = 0.
      if (param == null || !(param instanceof Boolean))
         throw new SocketException ("Bad parameter for option");
      flag = ((Boolean)param).booleanValue();
      n = flag ? 1 : 0;
      break;
   // The local address is fixed by bind and cannot be changed through setOption.
   case SO_BINDADDR:
      throw new SocketException("Cannot re-bind socket");
   // A Boolean sends flag false with n = 0, and an Integer sends flag true with its value as n.
   // For example, Integer 5 sends (true, 5).
   case SO_LINGER:
      if (param == null || !(param instanceof Integer) && !(param instanceof Boolean))
         throw new SocketException ("Bad parameter for option");
      if (param instanceof Boolean)
         flag = false;
      else n = ((Integer)param).intValue();
      break;
   case SO_SNDBUF:
      /* Fall through */
   case SO_RCVBUF:
      if (param == null || !(param instanceof Integer))
         throw new SocketException ("Bad parameter for option");
      n = ((Integer)param).intValue();
      break;
   // The value is not sent to the native socket; it only changes timeout and timeval, which later
   // blocking calls use.
   case SO_TIMEOUT:
      if (param == null || !(param instanceof Integer))
         throw new SocketException ("Bad parameter for option");
      int to = ((Integer)param).intValue();
      // A negative timeout makes no sense.
      if (to < 0) {
        throw new IllegalArgumentException("timeout < 0");
      }
      long timeval = this.timeval;
      timeout = to;
      this.timeval = getTimeval(timeval, to);
      return;
   // Options outside this switch are refused before any native call is made.
   default:
      throw new SocketException ("unrecognized TCP option: " + option);
   }
   setOption0(fd0, option, flag, n);
   return;
}
public Object getOption(int option) throws SocketException {
   // SO_TIMEOUT comes from the stored field and never reaches getOption0.
   if (option == SO_TIMEOUT) {
      return new Integer(timeout);
   }
   int result = getOption0(fd0, option);
   switch(option) {
   case TCP_NODELAY:
      /* Fall through */
   case SO_KEEPALIVE:
      return new Boolean(result != 0);
   case SO_BINDADDR:
      return localAddress;
   case SO_LINGER:
      // A native result of -1 is reported as Boolean false, and any other value as the Integer
      // linger time.
      return result == -1 ?  new Boolean(false) : new Integer(result);
   case SO_SNDBUF:
      /* Fall through */
   case SO_RCVBUF:
      return new Integer(result);
   default:
      return null;
   }
}

/**
 * Opens a plain connection to the proxy, sends a CONNECT request for the real destination, and
 * reads the reply code.
 */
private void doSOCKSConnect(byte[] address, int port)
    throws IOException {
    connectToSocksServer();
    sendSOCKSCommandPacket(COMMAND_CONNECT, address, port); 
    switch (getSOCKSReply()) {
      case REQUEST_REJECTED_DIFF_IDENTS:
        throw new SocketException("User name does not match identd name");

      case REQUEST_REJECTED:
        /* Fall through */
      case REQUEST_REJECTED_NO_IDENTD:
        throw new SocketException("SOCKS server cannot connect to identd");

      // A granted request returns normally, and the socket then carries traffic to the
      // destination.
      case REQUEST_GRANTED:
    }
}

/**
 * The reply must arrive as exactly eight bytes from one read, with byte 0 equal to 0. Byte 1, the
 * reply code, is returned.
 */
private int getSOCKSReply() throws IOException {
    // Reads the raw socket directly, because the secure layer has not been added yet.
    InputStream in = new OwnSocketInputStream(this);
    byte[] data = new byte[8];
    int nread, bytesToRead = data.length;
    if ((nread = in.read(data)) != bytesToRead) {
        throw new SocketException("Malformed reply from SOCKS server");
    }
            
    if (data[0] != 0) {
        throw new SocketException("Malformed reply from SOCKS server");
    }
    return data[1];  
}

private void connectToSocksServer() throws IOException {
    // Checked again here, so a property removed since usingSocks was checked leaves the socket
    // unconnected.
    String socksServer = System.getProperty(socksServerProp);
    if (socksServer == null) return;
    
    byte[] addr = InetAddress.getByName(socksServer).getAddress();
    int port;
    try {
        // socksProxyPort defaults to 1080; a value that is not a number is reported as a
        // SocketException.
        String port_str = System.getProperty(socksPortProp, 
                                        socksDefaultPortStr);
        port = Integer.parseInt(port_str);
    } catch (NumberFormatException e) {
        throw new SocketException("Bad port number format");
    }
            
    // Uses the same doConnect as a direct connection, so address, addr and port record the proxy,
    // not the final destination.
    doConnect(addr, port);
}

/**
 * Makes up to three connect0 attempts. A ProtocolException closes the socket and recreates it
 * (retry 1 and 2); the third one is rethrown.
 */
private void doConnect(byte[] destAddr, int port) throws IOException {
        address = InetAddress.getByAddress(destAddr);
        int retry = 0;
        while (true) {
         try {
            // Passes the current timeval, so a timed connect waits only as long as the caller
            // allowed.
            connect0(fd0, af, timeval, destAddr, port);
            addr = destAddr;
            this.port = port;
            // A socket that was not bound first gets the local port the native side assigned
            // during connect.
            if (localport == 0) localport = getLocalPort(fd0);
            return;
         } catch (ProtocolException e) {
            close();
            retry++;
            if (retry < 3) create(stream);
            else throw e;
         } catch (IOException e) {
            close();
            throw e;
         }
      }
}

/**
 * Writes the whole request through a raw output stream on this socket, which is already connected
 * to the proxy.
 */
private void sendSOCKSCommandPacket(
        int commandNum, byte[] destAddr, int destPort) 
        throws IOException {
    byte[] packet = makeCommandPacket(commandNum, destAddr, destPort);
    OutputStream out = new OwnSocketOutputStream(this);
    out.write(packet);        
}

/**
 * Builds the SOCKS 4 request: version, command, two-byte port, address bytes, the user name, and a
 * terminating 0 byte.
 */
private byte[] makeCommandPacket(
        int command, byte[] destAddr, int destPort) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(9);
    
    buf.write(SOCKS_PROTO_VERS);
    buf.write(command);
    // Port in big-endian order. For example 1080 = 0x0438 gives bytes 0x04 and 0x38.
    buf.write((destPort >> 8) & 0xff);
    buf.write((destPort >> 0) & 0xff);
    // All address bytes are written as given. With a 4-byte address and user name "bob" the packet
    // is 1+1+2+4+3+1 = 12 bytes.
    buf.write(destAddr, 0, destAddr.length);
    
    // Uses the platform's default charset to turn the user.name property into bytes.
    byte[] userName = System.getProperty("user.name").getBytes();
              
    buf.write(userName, 0, userName.length);
    buf.write(0);
    
    return buf.toByteArray();
}

private boolean usingSocks() {
    return System.getProperty(socksServerProp) != null;
}
/**
 * A null address binds to no specific address. Otherwise the address is re-resolved by text
 * through the native lookup, as connect does.
 */
public synchronized void bind(InetAddress address, int port) throws IOException {
    bind(address != null ? ((byte[][]) getHostByName(address.getHostAddress())[1])[0] : null, port);
}
public synchronized void bind(byte[] localAddr, int localport) throws IOException {
   if (af == -1) return;
   bind0(fd0, af, localAddr, localport);
   this.localAddr = localAddr;
   // A port of 0 lets the native side pick one, and the chosen port is read back with
   // getLocalPort.
   this.localport = (localport != 0) ?
       localport : getLocalPort(fd0);
   if (af == AF_INET) this.localAddress = InetAddress.getByAddress(localAddr != null ? localAddr : new byte[4]);
}
public synchronized void listen(int backlog) throws IOException {
   if (af == -1) return;
   listen0(fd0, backlog);
}
/**
 * The new connection's descriptor goes into a fresh FileDescriptor installed in s. s also gets
 * this listener's local port.
 */
public synchronized void accept(SocketImpl s) throws IOException {
   if (af == -1) return;
   FileDescriptor fd = new FileDescriptor();
   try {
      // timeval bounds the wait for an incoming connection.
      int fd0 = accept0(this.fd0, af, timeval, s);
      // For a MultiSocketImpl target, fd0 is set too, so its native calls use the accepted
      // descriptor.
      if (s instanceof MultiSocketImpl) {
         ((MultiSocketImpl) s).fd0 = fd0;
      }
      fd0Field.setInt(fd, fd0);
      fdField.set(s, fd);
      localportField.setInt(s, localport);
      // The accepted socket is secured as the server end of the handshake.
      if (secure) {
         MultiSocketImpl m = (MultiSocketImpl) s;
         m.secure = true;
         m.ssl = new SecureSocketsLayer();
         m.ssl.setSocket(s);
         m.ssl.accept();
      }
   } catch (IllegalAccessException e) {
      throw new IOException(Support.stackTrace(e));
   }
}
/**
 * A socket is secure only after connect or accept has created ssl, so these getters need a
 * connected socket when secure is set.
 */
public synchronized InputStream getInputStream() throws IOException {
   return secure ? ssl.getInputStream() : new OwnSocketInputStream(this);
}
public synchronized OutputStream getOutputStream() throws IOException {
   return secure ? ssl.getOutputStream() : new OwnSocketOutputStream(this);
}
/**
 * Blocking read that waits as long as timeval allows and returns what read0 reports.
 */
public int read(byte[] buffer, int offset, int count) throws IOException {
   return read0(fd0, timeval, buffer, offset, count);
}
public void write(byte[] buffer, int offset, int count) throws IOException {
   write0(fd0, buffer, offset, count);
}
/**
 * Receives into the given packet and waits as long as timeval allows; send0 takes no timeval.
 */
public void receive(MultiDatagramPacket mpacket) throws IOException {
   receive0(fd0, af, timeval, mpacket);
}
public void send(MultiDatagramPacket mpacket) throws IOException {
   send0(fd0, af, mpacket);
}
/**
 * Writes go straight to the native socket, so there is nothing to flush.
 */
public void flush() {
}
public int available() throws IOException {
   return available0(fd0);
}
/**
 * Passes the command and option to the native layer together with af, so the meaning of the
 * command can depend on the address family.
 */
public void setIOControl(int command, int option) throws SocketException {
   setIOControl0(fd0, af, command, option);
}
public int getIOControl(int command) throws SocketException {
   return getIOControl0(fd0, af, command);
}
public void close() throws IOException {
   // Repeated close is a no-op once fd0 is -1, and a deferred socket that never got a native
   // socket closes nothing.
   if ((af == -1 && protocolInfo == -1) || fd0 == -1) return;
   // close0 also takes timeval, so a closing wait is bounded by the same timeout as reads.
   close0(fd0, timeval);
   if (ssl != null) ssl.close();
   // Marks the socket closed for isClosed and for later close calls.
   fd0 = -1;
}
public void shutdownInput() throws SocketException {
   shutdownInput0(fd0);
}
public void shutdownOutput() throws SocketException {
   shutdownOutput0(fd0);
}
/**
 * Urgent data is not supported; the byte is dropped.
 */
public void sendUrgentData(int data) throws IOException {
}
/**
 * The remote address is printed as hex bytes together with the ports and the native descriptor.
 */
public String toString() {
   return "MultiSocketImpl[address=" +
      Support.toHexString(getAddress()) + ", port=" + getPort() +
      ", localport=" + getLocalPort() + ", fd=" + fd0 + "]";
}
/**
 * This relies on the -1 set by close (or by a create that failed). A new socket starts with fd0 at
 * 0, so it does not count as closed.
 */
public boolean isClosed() {
   return fd0 == -1;
}
/**
 * Asks the native layer about the current fd0 rather than keeping a connected flag.
 */
public boolean isConnected() {
   return isConnected0(fd0);
}
/**
 * Closes a socket that was never closed explicitly when it is collected; a failure there is
 * ignored.
 */
protected void finalize() {
   try {
      close();
   } catch (IOException e) {}
}
}
