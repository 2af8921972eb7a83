/*
 * Opens a JavaMail POP3 store for one account and keeps it, with one open folder, in the store and
 * folder fields that other code reaches directly. Each constructor calls openServer. openServer
 * closes any earlier store, picks a default port, connects, turns a failed login into
 * LoginException and opens the named folder or INBOX read-write. closeServer closes the folder
 * with expunge and then the store. clone hands out a second instance over the same two objects.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class OwnPop3Client extends OwnNetworkClient {
     /**
      * When true, each new session is put in JavaMail debug mode; the field is static, so this
      * applies to every instance.
      */
     public static boolean
          DEBUG = false
     ;

     public static final int
          POP3_PORT = 110
     ,    POP3_SECURE_PORT = 995
     ;

     /**
      * Stays null until openServer connects, and is null again after closeServer; a non-null store
      * makes the next openServer close it first.
      */
     Store store = null;
     POP3Folder folder = null;

     /**
      * Used only by clone, which sets the fields itself without connecting.
      */
     private OwnPop3Client() { };

     public OwnPop3Client(String host, int port, String username, String password, String folder, boolean secure) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          super();

          openServer(host, port, username, password, folder, secure);
     }

     public OwnPop3Client(String host, String username, String password, String folder) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          super();

          openServer(host, username, password, folder);
     }

     public OwnPop3Client(String host, int port, String username, String password) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          super();

          openServer(host, port, username, password, null, false);
     }

     public OwnPop3Client(String host, String username, String password) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          super();

          openServer(host, username, password, null);
     }

     /**
      * The copy shares this store and folder instead of opening its own, so closing either
      * instance closes the connection for both.
      */
     public Object clone() {
          OwnPop3Client pop3Client = new OwnPop3Client();

          pop3Client.store = store;
          pop3Client.folder = folder;

          return pop3Client;
     }

     public void openServer(String host, int port, String username, String password, String folder, boolean secure) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          if (store != null) {
               closeServer();
          }

          // A port of -1, as passed by the four-argument openServer, becomes 995 when secure and
          // 110 otherwise.
          if (port == -1) {
               port = secure ? POP3_SECURE_PORT : POP3_PORT;
          }

          this.host = host;
          this.port = port;

          Session session = Session.getInstance(new Properties(), null);

          if (DEBUG) {
               session.setDebug(true);
          }

          // The store protocol is "pop3s" when secure and "pop3" otherwise.
          store = session.getStore("pop3" + (secure ? "s" : ""));

          try {
               store.connect(host, port, username, password);
          } catch (AuthenticationFailedException authenticationFailedException) {
               // Only a failed login is mapped to LoginException, and it happens before any folder
               // is taken; other MessagingExceptions from connect pass out unchanged.
               throw new LoginException(authenticationFailedException.getMessage(), makeRealm());
          }

          try {
               // A null name, or one that is blank after trimming, selects INBOX; for example "
               // Work " becomes "Work" and "   " becomes INBOX.
               this.folder = (POP3Folder) store.getFolder((folder != null && !(folder = folder.trim()).equals("")) ? folder : "INBOX");

               if (!this.folder.exists()) {
                    this.folder.create(POP3Folder.HOLDS_FOLDERS | POP3Folder.HOLDS_MESSAGES);
               }

               // Read-write mode lets the DELETED flags set on these messages take effect when the
               // folder is closed with expunge.
               this.folder.open(POP3Folder.READ_WRITE);
          } catch (MessagingException messagingException) {
               // The store connected above is closed again, as the caller gets no instance to close.
               closeServer();

               throw messagingException;
          }
     }

     public void openServer(String host, String username, String password, String folder) throws IOException, NoSuchProviderException, MessagingException, LoginException {
          openServer(host, -1, username, password, folder, false);
     }

     public void closeServer() throws IOException {
          try {
               // A folder that a copy has closed already is not closed again.
               if (folder != null && folder.isOpen()) {
                    // Closing with true expunges the messages flagged DELETED, so deletes and
                    // moves done through the folder take effect here.
                    folder.close(true);

                    folder = null;
               }
          } catch (MessagingException messagingException) {
               throw new IOException(Support.stackTrace(messagingException));
          } finally {
               // Runs even when closing the folder failed, so the store is still closed; each
               // MessagingException reaches the caller as an IOException holding its stack trace
               // text.
               try {
                    if (store != null) {
                         store.close();

                         store = null;
                    }
               } catch (MessagingException messagingException) {
                    throw new IOException(Support.stackTrace(messagingException));
               }
          }
     }

}
