/*
 * Gives mailbox access over IMAP through the message URL connection framework. connect finds the
 * host, reads basic credentials and builds a per-user cache directory, and it either serves a
 * cached entry or calls open. open logs in through OwnImap4Client, turns each message's headers
 * into a MsgItem and sorts the list. getEntity, delete and move then work on the shared client's
 * open folder. Missing credentials produce an authorization-required reply instead of a
 * connection. clone copies references, so a clone works on the same session and message tables as
 * the original.
 */
package FI.zentebex;

import FI.zentebex.common.EntityCache;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

public class OwnImap4URLConnection extends OwnMsgURLConnection implements Cloneable {
// One day
public static long cacheCleaningInterval = 24 * 60 * 60 * 1000;
/**
 * Zero makes the first checkCacheCleaning with a non-negative interval clean at once.
 */
public static long cacheCleaningTime = 0;
public static String cacheRoot = "cache/imap4/";
public static boolean defaultUseCaches = false;

public static boolean useProxy = false;
public static String proxyHost = null;
public static int proxyPort = 80;

/**
 * Server used when the URL has no host, checked before the imap4.host system property.
 */
public static String imap4ServerHost = null;

/**
 * Set from the URL protocol: only "imap4s" selects a secure connection.
 */
boolean secure = false;

/**
 * Duplicate this share pointer object
 */
public Object clone(){
	// Only references are copied, so the clone and the original share one client, message table,
	// cache path and login state.
	OwnImap4URLConnection clone = new OwnImap4URLConnection(url);
	clone.networkClient = networkClient;
	clone.msgs = msgs;
	clone.cachePath = cachePath;
	clone.host = host;
	clone.msgVec = msgVec;
	clone.loggedIn = loggedIn;
	return clone;
	}

public String getCacheRoot(){
	return cacheRoot;
	}

public synchronized
HeaderList getHeader(OwnNetworkClient nc, MsgItem mi)
throws
IOException,
ParseException{
	// Returns a copy, so callers can change the list without touching the stored headers.
	return (HeaderList)mi.headerList.clone();
	}

public synchronized
InputStream getEntity(OwnNetworkClient nc, MsgItem mi)
throws
IOException,
ParseException{
	try{
		// Looks up the message by UID and marks it seen. It also drops X-Unread, so later header
		// lists show it as read. The raw MIME bytes are returned without being parsed.
		Message msg = ((OwnImap4Client)nc).folder.getMessageByUID(mi.uid);
		msg.setFlag(Flags.Flag.SEEN, true);
		mi.headerList.remove("X-Unread");
		return ((MimeMessage)msg).getRawInputStream();
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
	}

void delete(MsgPipingThread mp) throws IOException{
	MsgItem mi = (MsgItem)mp.msgs.get(mp.uniqueID);
	// An id that is not in the table is ignored.
	if(mi == null)
		return;
	try{
		((OwnImap4Client)networkClient).folder.getMessage(mi.index).setFlag(Flags.Flag.DELETED, true);
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
	mp.msgs.remove(mp.uniqueID);
	// Clears the cache entry, whose name is the encoded unique id.
	new EntityCache(mp.cachePath + Support.encode(mp.uniqueID, null)).reset();
	}

Object openCategoryObject(String category,
						   String pass) throws IOException{
	try{
		if(category.equalsIgnoreCase("destruction")){
			// Returns no folder for this category name. closeCategoryObject skips a null.
			return null;
			}
		Folder fol = ((OwnImap4Client)networkClient).store.getFolder(category);
		// A target folder that does not exist is created before being opened for reading and
		// writing.
		if(!fol.exists())
			fol.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
		fol.open(Folder.READ_WRITE);
		return fol;
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
	}

void move(MsgPipingThread mp, Object category) throws IOException{
	MsgItem mi = (MsgItem)mp.msgs.get(mp.uniqueID);
	if(mi == null)
		return;
	try{
		Message m = ((OwnImap4Client)networkClient).folder.getMessage(mi.index);
		((OwnImap4Client)networkClient).folder.copyMessages(new Message[]{m}, (Folder)category);
		// A move is a copy into the target folder followed by a delete flag on the original.
		m.setFlag(Flags.Flag.DELETED, true);
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
	mp.msgs.remove(mp.uniqueID);
	new EntityCache(mp.cachePath + Support.encode(mp.uniqueID, null)).reset();
	}

void closeCategoryObject(Object obj){
	if(obj != null){
		// Closes with expunge and ignores any failure.
		try{
			((Folder)obj).close(true);
			}
		catch(MessagingException me){}
		}
	}

public static void cleanCache(ServletContext sc){
	cacheCleaningTime = cleanCache(sc, cacheRoot, cacheCleaningInterval);
	}

public OwnImap4URLConnection(URL url){
	super(url);
	secure = url.getProtocol().equalsIgnoreCase("imap4s");
	}

public void checkCacheCleaning(){
	if(cacheCleaningInterval >= 0
	   && System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval)
		cleanCache(servletContext);
	}

public void open() throws IOException{
	// Depends on connect having checked that username is not null. With empty credentials nothing
	// is opened.
	if(networkClient != null
	   || username.equals("")
	   || password.equals(""))
		return;
	if(useProxy){
		proxyConnect(proxyHost, proxyPort);
		return;
		}
	try{
		String category = getRequestProperty("x-category");
		// A URL without a port passes -1, which OwnImap4Client turns into 143 or 993.
		networkClient = 
		new OwnImap4Client(host, url.getPort() != -1
						   ? url.getPort() : -1,
						   username, password, category, secure);
		if(timeout > 0)
			networkClient.setTimeout(timeout);
		loggedIn = true;
		// When list() returns true, the message list is not rebuilt here.
		if(list())
			return;
		// Starting values for the lowest and highest message numbers. An empty folder leaves them
		// at Integer.MAX_VALUE and 0.
		first = Integer.MAX_VALUE;
		last = 0;
		Message[] msgArray = ((OwnImap4Client)networkClient).folder.getMessages();
		for(int i = 0; i < msgArray.length; ++i){
			MimeMessage msg = (MimeMessage)msgArray[i];
			long uid =
			((OwnImap4Client)networkClient).folder.getUID(msg);
			// Messages already known by Message-ID are not added twice; one without it goes by its UID.
			String id = msg.getMessageID() != null ? msg.getMessageID() : String.valueOf(uid);
			if(msgs.containsKey(id))
				continue;
			int msgNumber = msg.getMessageNumber();
			HeaderList hl = new HeaderList();
			Enumeration enumer = msg.getAllHeaders();
			while(enumer.hasMoreElements()){
				Header header = (Header)enumer.nextElement();
				hl.append(new FI.zentebex.common.Header(header.getName(), header.getValue()));
				}
			// Adds the UID under the header name "-".
			hl.append(new FI.zentebex.common.Header("-", String.valueOf(uid)));
			MsgItem mi = new MsgItem(hl, id,
									  null, msgNumber);
			// The header file, named with the encoded id plus '_', is written only once. It is
			// written before X-Unread is added, so the cached headers never include that flag.
			if(useCaches && mi.msgId != null){
				String fileName = Support.encode(mi.msgId, null);
				OwnFile file = new OwnFile(cachePath + fileName + '_');
				if(!file.exists()){
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					Support.sendHeaderList(bos, hl);
					bos.close();
					}
				}
			if(!msg.isSet(Flags.Flag.SEEN)){
				// replace is used, so the flag is never added twice.
				hl.replace(new FI.zentebex.common.Header("X-Unread", "true"));
				}
			msgVec.addElement(mi);
			if(mi.msgId != null)
				msgs.put(mi.msgId, mi);
			first = Math.min(first, msgNumber);
			last = Math.max(last, msgNumber);
			}
		// This connection is also the comparator that orders the list.
		Collections.sort(msgVec, this);
		saveSession();
		}
	catch(MessagingException me){
		// A failed authentication returns without a message list. Other mail errors become an
		// IOException whose message is the stack trace.
		if(me instanceof AuthenticationFailedException)
			return;
		throw new IOException(Support.stackTrace(me));
		}
	}

/**
 * Opens the IMAP4 connection when the request has credentials,
 * otherwise sets an authorization required reply as input
 */
public void connect() throws IOException{
	host = url.getHost();
	// The host is taken first from the URL, then from imap4ServerHost, then from the imap4.host
	// system property. If none gives a host, the request fails.
	if(host.equals("")
	   && (host = imap4ServerHost) == null
	   && (host = System.getProperty("imap4.host")) == null)
		throw new IOException("No host");
	getBasicCredentials();
	if(username != null && !username.equals("")){
		String category = getRequestProperty("x-category");
		// For example, host "Mail.Host", user "bob" and category "Work" give
		// "cache/imap4/mail.host/bob/Work/". Without a category, the path ends at the user.
		cachePath = cacheRoot + host.toLowerCase() + "/" + username + '/'
			+ ((category == null || (category = category.trim()).equals("")) ? "" : (category + '/'));
		// Rejects a user or category that would place the cache outside cacheRoot, such as one
		// containing "..".
		if(!isWithin(cacheRoot, cachePath))
			throw new IOException("Invalid cache path");
		OwnFile cp = new OwnFile(cachePath.replace('/', File.separatorChar));
		if(!cp.exists())
			cp.mkdirs();
		StringTokenizer tokens = new StringTokenizer(path, "/");
		// A path with at least three segments, such as "/a/b/c", names a cache entry "b" under
		// cachePath. "c" is passed to checkCacheFile, and a hit skips the login.
		if(tokens.countTokens() > 2){
			// Skip the first path element
			tokens.nextToken();
			setCheckCaches(true);
			String entryPath = cachePath + tokens.nextToken();
			if(!isWithin(cachePath, entryPath))
				throw new IOException("Invalid cache path");
			if(checkCacheFile(entryPath,
							   tokens.nextToken()))
				return;
			}
		open();
		}
	else{
		in = origin = getUnauthorizedStream("Messaging authorization required");
		inputDone = true;
		}
	}

private static boolean isWithin(String base, String path) throws IOException{
	String b = new File(base.replace('/', File.separatorChar)).getCanonicalPath();
	String p = new File(path.replace('/', File.separatorChar)).getCanonicalPath();
	// Compares canonical paths with a separator added to the base. For example, "cache/ab" does
	// not count as inside "cache/a", but "cache/a/x" does.
	return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

/**
 * Static, so this changes the default for every IMAP connection.
 */
public void setDefaultUseCaches(boolean b){
	defaultUseCaches = b;
	}

public boolean getDefaultUseCaches(){
	return defaultUseCaches;
	}

/**
 * Returns the default port to use for the IMAP4 protocol.
 */
public int getDefaultPort(){
	return OwnImap4Client.IMAP4_PORT;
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

public void setCacheCleaningInterval(long l){
	cacheCleaningInterval = l;
	}
}
