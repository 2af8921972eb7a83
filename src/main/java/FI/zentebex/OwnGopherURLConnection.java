/*
 * Provides a URL connection for Gopher resources that either serves a cached copy or sends one
 * selector line to the server and returns the reply as a stream. The type of each request comes
 * from the second character of the path. That type picks the reported content type, chooses
 * whether the reply is read as dot-terminated text, and decides whether a menu is piped through
 * GopherPipingThread to be turned into HTML. getInputStream runs connect, which may satisfy the
 * request from the cache, before getInput. The cache, proxy and interval settings are static, so
 * every Gopher connection shares them.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.REException;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.ServletContext;

/**
 * Gopher fetch (RFC 1436)
 */
public class OwnGopherURLConnection extends OwnURLConnection {
/**
 * Used when the URL gives no port, and also passed to checkCacheFile when looking up a cached
 * copy.
 */
public static final int GOPHER_PORT = 70;
// A week
public static long cacheCleaningInterval = 7 * 24 * 60 * 60 * 1000;
// Two days
public static long cacheRefreshingInterval = 2 * 24 * 60 * 60 * 1000;
/**
 * Time of the last cleaning. Starting at zero means the first checkCacheCleaning call with a
 * non-negative interval cleans the cache.
 */
public static long cacheCleaningTime = 0;
public static String cacheRoot = "cache/gopher/";
/**
 * Static, so setDefaultUseCaches changes this for every Gopher connection at once.
 */
public static boolean defaultUseCaches = false;

/**
 * When true, open connects through proxyHost and proxyPort, and getInput hands the whole exchange
 * to the superclass.
 */
public static boolean useProxy = false;
public static String proxyHost = null;
public static int proxyPort = 80;
	
/**
 * Maps a Gopher item type character to the Content-Type header reported to the caller. A type not
 * listed here is reported as content/unknown.
 */
static HashMap types = new HashMap();
static{
	types.put(new Character('0'), "text/plain; charset=ISO-8859-1");
	types.put(new Character('1'), "text/html");
	types.put(new Character('2'), "text/plain; charset=ISO-8859-1");
	types.put(new Character('3'), "text/plain; charset=ISO-8859-1");
	// BinHex
	types.put(new Character('4'), "application/mac-binhex40");
	types.put(new Character('5'), "application/octet-stream"); // DOS
	// UUEncoded
	types.put(new Character('6'), "application/octet-stream");
	types.put(new Character('7'), "text/html"); // Full-Text Search
	types.put(new Character('8'), "application/x-telnet");
	types.put(new Character('9'), "application/octet-stream"); // Binary
	types.put(new Character('+'), "text/plain; charset=ISO-8859-1"); // Server
	types.put(new Character('T'), "application/x-tn3270"); // TN3270
	types.put(new Character('g'), "image/gif");
	}
GopherPipingThread piping;
/**
 * Set by getInput from the path. A search item, type 7, is changed to 1 once its query is
 * attached, so the reply is treated as a menu.
 */
char type;

public static void cleanCache(ServletContext sc){
	// Stores the time returned by the shared cleanCache so checkCacheCleaning can measure the next
	// interval from it.
	cacheCleaningTime = cleanCache(sc, cacheRoot, cacheCleaningInterval);
	}

public OwnGopherURLConnection(URL url){
	super(url);
	}

public void checkCacheCleaning(){
	// A negative interval turns automatic cleaning off.
	if(cacheCleaningInterval >= 0
	   && System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval)
		cleanCache(servletContext);
	}

public void open() throws IOException{
	// Does nothing if a client is already open, so calling this more than once is harmless.
	if(networkClient != null)
		return;
	if(useProxy){
		proxyConnect(proxyHost, proxyPort);
		return;
		}
	networkClient = new OwnNetworkClient(url.getHost(),
									   url.getPort() != -1
									   ? url.getPort() : GOPHER_PORT, OwnSocket.NORMAL, localAddress, localPort);
	if(timeout > 0)
		networkClient.setTimeout(timeout);
	}

public void connect() throws IOException{
	if(connected)
		return;
	// If a cached copy is used, no network connection is opened.
	if(checkCacheFile(cacheRoot, GOPHER_PORT))
		return;
	open();
	}

public InputStream getInput(boolean caching) throws IOException{
	if(useProxy)
		return super.getInput(caching);
	if(verbose)
		requestHeaderFields.dump(logStream);
	// Gopher sends one reply per connection, so the connection is never kept for reuse.
	mayKeepAlive = false;
	// The character after the leading slash is the item type. A path of "/" or "" falls back to
	// '1', so the root is treated as a menu.
	type = path.length() > 1 ? path.charAt(1) : '1';
	String contentType = (String)types.get(new Character(type));
	if(contentType == null)
		contentType = "content/unknown";
	headerFields = new HeaderList();
	// The status line is made up locally, because Gopher replies carry no headers.
	headerFields.append(new Header("", "HTTP/1.1 200 OK"));
	headerFields.append(new Header("Content-Type", contentType));
	requestTime = System.currentTimeMillis();
	GopherPipingThread gp = new GopherPipingThread(this);
	filling = gp;
	gp.mobile = isMobile();
	// Submitting target in Requestline
	path = path.length() > 2 ? Support.decodePath(path.substring(2)) : "";
	gp.title = Support.htmlString(url.getHost());
	if(query != null){
		// Coming here from Submit call
		HashMap h = new HashMap();
		parseQuery(query, h);
		String q = Support.getParameter(h, "");
		// The query value is the parameter with an empty name. For a search item it is appended to
		// the selector after a tab. For other items it is only used as the page title.
		if(q != null){
			// Query, instead of direct selector
			if(type == '7'){
				path += '\t' + q;
				type = '1';
				}
			else
				gp.title = Support.htmlString(q);
			}
		}
	else if(type == '7'){
		// A search item with no query gets a small local HTML page that asks for search terms
		// through isindex. Nothing is sent to the server in this case.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Support.writeBytes(os, "<html><head><title>" + gp.title + "</title>\n",
						   charsetName);
		Support.writeBytes(os, "<h1>" + gp.title + "</h1>" + "<isindex></head></html>", charsetName);
		byte[] ba = os.toByteArray();
		headerFields.append(new Header("Content-Length", String.valueOf(ba.length)));
		Support.copyHeaderList(headerFields, headerList = new HeaderList());
		return in = new ByteArrayInputStream(ba);
		}
	Support.copyHeaderList(headerFields, headerList = new HeaderList());
	// Tries to send the request up to numberOfTries times, logging each failed attempt. The last
	// failure is rethrown.
	for(int i = 1; i <= numberOfTries; ++i){
		try{
			Support.writeBytes(networkClient.serverOutput,
							   path + "\r\n", null);
			networkClient.serverOutput.flush();
			break;
			}
		catch(IOException ioe){
			if(i == numberOfTries)
				throw ioe;
			log("Retrying to make request");
			}
		}
	in = networkClient.serverInput;
	boolean convertToHTML = type == '1';
	// Type characters that order below '4', such as '0' to '3' and '+', are read as dot-terminated
	// text and converted to text.
	if(type < '4' || type == '+')
		in = Support.getTextInputStream(Support.getDotInputStream(in));
	// Only menus go through HTML conversion. Other types return the stream as checked by
	// checkMessage.
	if(!convertToHTML)
		return checkMessage(cacheHeaders);
	// For Folder leaves
	else if(params != null){
		String filter = params.get("filter");
		if(filter != null){
			try{
				// An optional filter parameter becomes a regular expression for menu entries. If
				// the pattern is invalid, the filter is dropped and the menu is not filtered.
				gp.listFilter = new RegexpPool();
				gp.listFilter.add(filter, Boolean.TRUE);
				}
			catch(REException re){
				gp.listFilter = null;
				}
			}
		}
	gp.setup(this);
	in = new BufferedInputStream(gp.in = new PipedInputStream(gp.out = new PipedOutputStream()));
	gp.start();
	return in;
	}

/**
 * User called for input - check if it is cached
 */
public InputStream getInputStream() throws IOException{
	// Later calls return the same stream without sending another request.
	if(inputDone)
		return in;
	cached = false;
	connect();
	// connect may already have supplied input from the cache, so it is checked again before the
	// request is built.
	if(inputDone)
		return in;
	inputDone = true;
	setRequestMethod();
	setRequestFields();
	return getInput(false);
	}

public void setDefaultUseCaches(boolean b){
	defaultUseCaches = b;
	}

public boolean getDefaultUseCaches(){
	return defaultUseCaches;
	}

/**
 * Returns the default port to use for the Gopher protocol.
 */
public int getDefaultPort(){
	return GOPHER_PORT;
	}

/**
 * Enquires if the proxy server is to be used for this protocol.
 */
public boolean usingProxy(){
	return useProxy;
	}

/**
 * Returns the host name of the proxy server.
 */
public String getProxyHost(){
	return proxyHost;
	}

/**
 * Returns the port number of the proxy server.
 */
public int getProxyPort(){
	return proxyPort;
	}

/**
 * The intervals are static, so these setters apply to every Gopher connection.
 */
public void setCacheCleaningInterval(long l){
	cacheCleaningInterval = l;
	}

public void setCacheRefreshingInterval(long l){
	cacheRefreshingInterval = l;
	}

public long getCacheRefreshingInterval(){
	return cacheRefreshingInterval;
	}
}
