/*
 * Holds one IMAP session, made of a JavaMail store and one open folder, for the connection
 * classes. Each public constructor passes to openServer, which logs in, opens or creates the named
 * folder for reading and writing, and keeps both objects in fields. closeServer closes the folder
 * with expunge and then the store. clone gives a second client that points at the same store and
 * folder.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class OwnImap4Client extends OwnNetworkClient {
/**
 * When set, each new mail session prints JavaMail protocol debugging.
 */
public static boolean DEBUG = false;

public static final int IMAP4_PORT = 143;
public static final int IMAP4_SECURE_PORT = 993;
Store store = null;
IMAPFolder folder = null;

/**
 * Only used by clone, which fills in the shared store and folder itself.
 */
private OwnImap4Client(){
	}

public OwnImap4Client(String host, int port,
					   String user,
					   String psw,
					   String folder,
					   boolean secure)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	openServer(host, port, user, psw, folder, secure);
	}

public OwnImap4Client(String host,
					   String user,
					   String psw,
					   String folder)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	openServer(host, user, psw, folder);
	}

public OwnImap4Client(String host,
					   int port,
					   String user,
					   String psw)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	openServer(host, port, user, psw, null, false);
	}

public OwnImap4Client(String host,
					   String user,
					   String psw)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	openServer(host, user, psw, null);
	}

/**
 * Returns a new client sharing the store and folder of this one
 */
public Object clone(){
	// The copy shares the same store and folder. A closeServer on either one closes objects that
	// the other still refers to.
	OwnImap4Client clone = new OwnImap4Client();
	clone.store = store;
	clone.folder = folder;
	return clone;
	}

public void openServer(String host, int port,
				 String user, String psw,
				 String category,
				 boolean secure)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	// Opening again first closes the current folder and store.
	if(store != null)
		closeServer();
	// -1 means no port was given: 993 is used when secure, otherwise 143.
	if(port == -1)
		port = secure ? IMAP4_SECURE_PORT : IMAP4_PORT;
	this.host = host;
	this.port = port;
	Session session
	= Session.getInstance(new Properties(),
						  null);
	if(DEBUG)
		session.setDebug(true);
	// Picks the "imaps" or "imap" store provider according to the secure flag.
	store = session.getStore("imap" + (secure ? "s" : ""));
	try{
		if(!store.isConnected())
			store.connect(host, port, user, psw);
		}
	catch(AuthenticationFailedException afe){
		// A rejected login becomes a LoginException that carries the realm from makeRealm.
		throw new LoginException(afe.getMessage(), makeRealm());
		}
	// A null or blank folder name means INBOX. For example, "  Work " becomes "Work".
	if(category == null || (category = category.trim()).equals(""))
		category = "INBOX";
	folder = (IMAPFolder)store.getFolder(category);
	if(!folder.exists()){
		// A missing folder is created so it can hold both messages and subfolders.
		folder.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
		}
	// Opened for reading and writing, so message flags such as seen and deleted can be changed.
	folder.open(Folder.READ_WRITE);
	}

public void openServer(String host, String user, String psw, String cat)
throws
IOException,
NoSuchProviderException,
MessagingException,
LoginException{
	openServer(host, -1, user, psw, cat, false);
	}

public void closeServer() throws IOException{
	try{
		if(folder != null){
			// Closing with expunge removes the messages flagged as deleted.
			folder.close(true);
			folder = null;
			}
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
	finally{
	// The store is closed even if closing the folder failed. If both fail, the exception from the
	// store is the one thrown.
	try{
		if(store != null){
			store.close();
			store = null;
			}
		}
	catch(MessagingException me){
		throw new IOException(Support.stackTrace(me));
		}
		}
	}
}
