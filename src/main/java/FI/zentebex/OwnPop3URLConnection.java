/*
 * Serves a POP3 mailbox as a URL connection. connect resolves the host and credentials and sets up
 * a cache directory per host, user and category; it may answer from a cached file, and otherwise
 * calls open to log in and build the message list. The static useClient chooses between two modes,
 * JavaMail through OwnPop3Client or raw POP3 commands over OwnNetworkClient, and getEntity,
 * delete, move and close each branch on it. Message items are held in msgVec, sorted, and in msgs,
 * keyed by Message-ID or unique id; delete and move drop them from msgs and reset their cache
 * entry. Moving to a category happens one message at a time between openCategoryObject and
 * closeCategoryObject, either by folder copy or by re-reading the message through a cloned
 * connection and sending it to a mailto URL.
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
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;
import javax.servlet.ServletContext;

/**
 * Acts as the Comparator that open passes to Collections.sort for msgVec.
 */
public class OwnPop3URLConnection extends OwnMsgURLConnection implements Cloneable, Comparator<MsgItem> {


     /**
     State used while moving messages into a category.
     **/
     class Category {

          /**
           * category is sent as the X-Category header on each forwarded message; from is the
           * address of the mailto URL the message is sent to.
           */
          String
               category,
               from
          ;

          /**
           * ucIn reads each message from this mailbox and ucOut sends it on; both are kept across
           * move calls so they can be reused, and closeCategoryObject disconnects ucOut.
           */
          OwnURLConnection
               ucIn = null,
               ucOut = null
          ;

          /**
           * Copy buffer of Support.bufferLength bytes, left null for the "destruction" category.
           */
          byte[]
               buffer = null
          ;

     }



     /**
      * The clone shares networkClient, msgs, msgVec and the login state with this connection, so
      * move can fetch messages over the session that is already open without logging in again.
      */
     public Object clone() {
          OwnPop3URLConnection clon = new OwnPop3URLConnection(url);

          clon.networkClient = networkClient;
          clon.msgs = msgs;
          clon.cachePath = cachePath;
          clon.host = host;
          clon.msgVec = msgVec;
          clon.loggedIn = loggedIn;

          return clon;
     }

     public String getCacheRoot() {
          return cacheRoot;
     }

     /**
      * Returns a clone of the stored list, so a caller can change it without altering the item
      * held in msgs and msgVec; the networkClient argument is not used.
      */
     public synchronized HeaderList getHeader(OwnNetworkClient networkClient, MsgItem msgItem) throws IOException, ParseException {
          return (HeaderList) msgItem.headerList.clone();
     }

     /**
      * True for the pop3s protocol, as set in the constructor; it selects port 995 and a secure
      * socket, or a "pop3s" store in client mode.
      */
     boolean secure = false;

     /**
      * In client mode the folder is searched for a Message-ID equal to msgId (a message without
      * one is taken by its number), and the first match's raw stream is returned. Otherwise RETR
      * is sent, the headers are skipped and the dot-terminated body is returned.
      */
     public synchronized InputStream getEntity(OwnNetworkClient networkClient, MsgItem msgItem) throws IOException, ParseException {
          if (useClient) {
               try {
                    MessageIDTerm
                         messageIDTerm = new MessageIDTerm(msgItem.msgId)
                    ;

                    // A message without a Message-ID went by its unique id; it is taken by its number, as RETR does.
                    Message[]
                         messages = (msgItem.headerList.getHeaderValue("message-id") == null) ? new Message[] {((OwnPop3Client) networkClient).folder.getMessage(msgItem.index)} : ((OwnPop3Client) networkClient).folder.search(messageIDTerm)
                    ;

                    // search gives an empty array when nothing matches, and a missing message is
                    // reported as an IOException naming the id.
                    if (messages == null || messages.length == 0) {
                         throw new IOException("Message " + msgItem.msgId + " not found");
                    } else {
                         // getRawInputStream gives the content without the headers, with any
                         // transfer encoding intact, which matches the body-only stream of the
                         // RETR branch.
                         return ((MimeMessage) messages[0]).getRawInputStream();
                    }
               } catch (MessagingException messagingException) {
                    throw new IOException(Support.stackTrace(messagingException));
               }
          } else {
               // index is the server's message number, taken in open from LIST or from
               // getMessageNumber.
               networkClient.sendServer("RETR " + msgItem.index + "\r\n");

               checkOK(networkClient);

               // The headers that RETR sends first are parsed and dropped, since the item already
               // holds them, so the returned stream starts at the body.
               new HeaderList().setHeaders(networkClient.serverInput);

               // Once fetched, the item no longer carries the X-Unread marker that open may have
               // added.
               msgItem.headerList.remove("X-Unread");

               return Support.getDotInputStream(networkClient.serverInput);
          }
     }

     /**
      * Looks the message up by the thread's uniqueID; an id that is not in msgs is ignored, so
      * repeating a delete does nothing.
      */
     void delete(MsgPipingThread msgPipingThread) throws IOException {
          MsgItem
               msgItem = msgPipingThread.msgs.get(msgPipingThread.uniqueID)
          ;

          if (msgItem == null) {
               return;
          }

          // In client mode the message is only flagged here; it is expunged when closeServer
          // closes the folder.
          if (useClient) {
               try {
                    ((OwnPop3Client) networkClient).folder.getMessage(msgItem.index).setFlag(Flags.Flag.DELETED, true);
               } catch (MessagingException messagingException) {
                    throw new IOException(Support.stackTrace(messagingException));
               }
          } else {
               // DELE goes out by message number over the thread's own network client, not this
               // connection's.
               msgPipingThread.networkClient.sendServer("DELE " + msgItem.index + "\r\n");

               try {
                    checkOK(msgPipingThread.networkClient);
               } catch (IOException ioException) {
                    // Only a broken connection is fatal here
                    if (ioException instanceof SocketException) {
                         throw ioException;
                    }
               }
          }

          // The item is dropped from msgs whether or not the server accepted DELE, and its cached
          // entity, named by the encoded unique id, is reset.
          msgPipingThread.msgs.remove(msgPipingThread.uniqueID);

          new EntityCache(msgPipingThread.cachePath + Support.encode(msgPipingThread.uniqueID, null)).reset();
     }

     /**
      * Builds the per-category state that move and closeCategoryObject take. In client mode this
      * is an open folder of that name, created if missing; in raw mode it is a Category. The name
      * "destruction", in any letter case, gives null in client mode and a Category without buffer
      * in raw mode.
      */
     Object openCategoryObject(String category, String from) throws IOException {
          if (useClient) {
               try {
                    if (category.equalsIgnoreCase("destruction")) {
                         return null;
                    } else {
                         Folder
                              folder = ((OwnPop3Client) networkClient).store.getFolder(category)
                         ;

                         if (!folder.exists()) {
                              folder.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
                         }

                         folder.open(Folder.READ_WRITE);

                         return folder;
                    }
               } catch (MessagingException messagingException) {
                    throw new IOException(Support.stackTrace(messagingException));
               }
          } else {
               Category
                    objectCategory = new Category()
               ;

               objectCategory.category = category;
               objectCategory.from = from;
               objectCategory.buffer = category.equalsIgnoreCase("destruction") ? null : new byte[Support.bufferLength];

               return objectCategory;
          }
     }

     /**
      * Copies one message to the category and then removes it from the mailbox; a uniqueID that is
      * missing from msgs is ignored.
      */
     void move(MsgPipingThread msgPipingThread, Object categoryObject) throws IOException {
          MsgItem
               msgItem = msgPipingThread.msgs.get(msgPipingThread.uniqueID)
          ;

          if (msgItem == null) {
               return;
          }

          if (useClient) {
               try {
                    Message
                         message = ((OwnPop3Client) networkClient).folder.getMessage(msgItem.index)
                    ;

                    ((OwnPop3Client) networkClient).folder.copyMessages(new Message[] { message }, (Folder) categoryObject);

                    // Copying leaves the original in place; the DELETED flag makes the expunge on
                    // folder close remove it.
                    message.setFlag(Flags.Flag.DELETED, true);
               } catch (MessagingException messagingException) {
                    throw new IOException(Support.stackTrace(messagingException));
               }

               msgPipingThread.msgs.remove(msgPipingThread.uniqueID);

               new EntityCache(msgPipingThread.cachePath + Support.encode(msgPipingThread.uniqueID, null)).reset();

               return;
          }

          URL
               url = new URL("pop3://" + host + "/" + msgItem.index + "/" + Support.encode(msgPipingThread.uniqueID, null) + "?forward=on&remove=on");

          // The clone is made once per category object and then pointed at each further message
          // with set.
          if (((Category) categoryObject).ucIn == null) {
               ((Category) categoryObject).ucIn = (OwnURLConnection) clone();
          }

          ((Category) categoryObject).ucIn.set(url);

          // The thread's Authorization value is passed on to the read.
          if (msgPipingThread.authorization != null) {
               ((Category) categoryObject).ucIn.setRequestProperty("Authorization", msgPipingThread.authorization);
          }

          // The message is sent to the category's from address.
          url = new URL("mailto:" + ((Category) categoryObject).from);

          // The sending connection is reused only when it allows keep-alive and accepts the new
          // URL; otherwise the old one is disconnected and a new one is opened with this servlet
          // context.
          if (((Category) categoryObject).ucOut != null && ((Category) categoryObject).ucOut.mayKeepAlive() && ((Category) categoryObject).ucOut.check(url)) {
               ((Category) categoryObject).ucOut.set(url);
          } else {
               if (((Category) categoryObject).ucOut != null) {
                    ((Category) categoryObject).ucOut.disconnect();

                    ((Category) categoryObject).ucOut = null;
               }

               ((Category) categoryObject).ucOut = openConnection(url);
               ((Category) categoryObject).ucOut.setServletContext(servletContext);
          }

          InputStream
               inputStream = ((Category) categoryObject).ucIn.getInputStream()
          ;

          // Any status other than 200 on the read stops the move before anything is sent.
          if (((Category) categoryObject).ucIn.getResponseCode() != HTTP_OK) {
               throw new IOException("Wrong status " + ((Category) categoryObject).ucIn.getResponseCode());

          }

          String
               header = null
          ;

          // Header fields are counted from 1, so entry 0, which holds the status line, is skipped;
          // each other field becomes a request property of the send.
          for (int i = 1; (header = ((Category) categoryObject).ucIn.getHeaderFieldKey(i)) != null; i++) {
               ((Category) categoryObject).ucOut.addRequestProperty(header, ((Category) categoryObject).ucIn.getHeaderField(i));
          }

          ((Category) categoryObject).ucOut.setRequestProperty("X-Category", ((Category) categoryObject).category);

          OutputStream
               outputStream = ((Category) categoryObject).ucOut.getOutputStream()
          ;

          int
               length
          ;

          // Copies through the category's buffer until read returns 0 or -1.
          for (byte[] buffer = ((Category) categoryObject).buffer; (length = inputStream.read(buffer)) > 0; outputStream.write(buffer, 0, length)) {
          }

          // Closing the output stream ends the request body before the response is read.
          outputStream.close();

          ((Category) categoryObject).ucIn.closeStreams();

          inputStream = ((Category) categoryObject).ucOut.getInputStream();

          // Both 200 and 204 count as success for the send.
          if (((Category) categoryObject).ucOut.getResponseCode() != HTTP_OK && ((Category) categoryObject).ucOut.getResponseCode() != HTTP_NO_CONTENT) {
               throw new IOException("Wrong status " + ((Category) categoryObject).ucOut.getResponseCode());
          }

          if (inputStream != null) {
               // Any response body is read and dropped.
               while ((length = inputStream.read(((Category) categoryObject).buffer)) > 0) {
               }
          }

          ((Category) categoryObject).ucOut.closeStreams();

          ((Category) categoryObject).ucIn.complete();
     }

     /**
      * In client mode the folder is closed with expunge, which removes the moved originals from
      * it; failures are ignored and a null object from "destruction" is skipped. In raw mode only
      * the sending connection is disconnected.
      */
     void closeCategoryObject(Object categoryObject) {
          if (useClient) {
               try {
                    if (categoryObject != null) {
                         ((Folder) categoryObject).close(true);
                    }
               } catch (MessagingException messagingException) {
               }

               return;
          }

          if (categoryObject == null || ((Category) categoryObject).ucOut == null) {
          } else {
               ((Category) categoryObject).ucOut.disconnect();

               ((Category) categoryObject).ucOut = null;

               return;
          }
     }

     /**
      * Root under which connect builds each host, user and category cache directory.
      */
     public static String
          cacheRoot = "cache/pop3/"
     ;

     /**
      * The interval is in milliseconds, so 86400000 is 24 hours, and a negative value turns
      * cleaning off; cacheCleaningTime holds the time returned by the last cleaning.
      */
     public static long
          cacheCleaningInterval = 86400000l
     ,    cacheCleaningTime = 0
     ;

     /**
      * Runs the three-argument cleanCache over cacheRoot and keeps the time it returns for
      * checkCacheCleaning.
      */
     public static void cleanCache(ServletContext servletContext) {
          cacheCleaningTime = cleanCache(servletContext, cacheRoot, cacheCleaningInterval);
     }



     public OwnPop3URLConnection(URL url) {
          super(url);

          // The protocol is compared without regard to case, so "POP3S" is also secure.
          secure = url.getProtocol().equalsIgnoreCase("pop3s");
     }

     public String getVersion() {
          return version;
     }

     /**
      * Cleans once more than cacheCleaningInterval milliseconds have passed since
      * cacheCleaningTime; with the starting time of 0, the first check cleans.
      */
     public void checkCacheCleaning() {
          if (cacheCleaningInterval < 0) {
          } else {
               if (System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval) {
                    cleanCache(servletContext);
               }
          }
     }

     /**
      * Does nothing when a client is already open or when the username or password is empty.
      * Otherwise it logs in, directly or through the proxy, and fills msgVec and msgs, unless
      * list() returns true after the login.
      */
     public void open() throws IOException, ParseException {
          if (networkClient != null) {
          } else {
               if (username.equals("") || password.equals("")) {
               } else {
                    if (useProxy) {
                         proxyConnect(proxyHost, proxyPort);
                    } else {
                         if (useClient) {
                              try {
                                   String
                                        category = getRequestProperty("x-category")
                                   ;

                                   // url.getPort() is -1 when the URL has no port, and
                                   // OwnPop3Client turns that into the default port; the
                                   // x-category request property names the folder, which is INBOX
                                   // when empty.
                                   networkClient = new OwnPop3Client(host, url.getPort(), username, password, category, secure);

                                   if (timeout > 0) {
                                        networkClient.setTimeout(timeout);
                                   }

                                   loggedIn = true;

                                   // When list() returns true, the messages are not read again
                                   // here.
                                   if (list()) {
                                        return;
                                   }

                                   // first and last end as the lowest and highest message numbers
                                   // added; with no messages they stay at Integer.MAX_VALUE and 0.
                                   first = Integer.MAX_VALUE;
                                   last = 0;

                                   Message[]
                                        messages = ((OwnPop3Client) networkClient).folder.getMessages()
                                   ;

                                   for (int i = 0; i < messages.length; i++) {
                                        MimeMessage
                                             message = (MimeMessage) messages[i]
                                        ;

                                        // A Message-ID already in msgs is skipped, so each message
                                        // is added only once.
                                        if (msgs.containsKey(message.getMessageID())) {
                                        } else {
                                             int
                                                  index = message.getMessageNumber()
                                             ;

                                             HeaderList
                                                  headerList = new HeaderList()
                                             ;

                                             Header
                                                  header = null
                                             ;

                                             Enumeration headerEnumeration = message.getAllHeaders();

                                             while (headerEnumeration.hasMoreElements()) {
                                                  header = (Header) headerEnumeration.nextElement();

                                                  headerList.append(new FI.zentebex.common.Header(header.getName(), header.getValue()));
                                             }

                                             MsgItem
                                                  msgItem = new MsgItem(headerList, null, null, index)
                                             ;

                                             // As with the commands, a message without a Message-ID goes by its unique id.
                                             if (msgItem.msgId == null) {
                                                  msgItem.msgId = ((OwnPop3Client) networkClient).folder.getUID(message);
                                             }


                                             // The header cache file is the encoded id plus "_"
                                             // under cachePath, and it is written only when it
                                             // does not exist yet.
                                             if (useCaches && msgItem.msgId != null) {
                                                  String
                                                       name = Support.encode(msgItem.msgId, null)
                                                  ;

                                                  OwnFile
                                                       file = new OwnFile(cachePath + name + "_")
                                                  ;

                                                  if (file.exists()) {
                                                  } else {
                                                       BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                                                       Support.sendHeaderList(bufferedOutputStream, headerList);
                                                       bufferedOutputStream.close();
                                                  }
                                             }

                                             // X-Unread is added after the cache file is written,
                                             // so the cached headers do not carry it; getEntity
                                             // removes it from the item again.
                                             if (!message.isSet(Flags.Flag.SEEN)) {
                                                  headerList.replace(new FI.zentebex.common.Header("X-Unread", "true"));
                                             }

                                             msgVec.addElement(msgItem);


                                             // An item without an id stays in msgVec but cannot be
                                             // found in msgs.
                                             if (msgItem.msgId != null) {
                                                  msgs.put(msgItem.msgId, msgItem);
                                             }

                                             first = Math.min(first, index);
                                             last = Math.max(last, index);
                                        }
                                   }

                                   // msgVec is sorted with this connection as the comparator, and
                                   // then the session is saved.
                                   Collections.sort(msgVec, this);

                                   saveSession();
                              } catch (MessagingException messagingException) {
                                   // An AuthenticationFailedException ends open without an
                                   // exception; any other MessagingException becomes an
                                   // IOException.
                                   if (messagingException instanceof AuthenticationFailedException) {
                                   } else {
                                        throw new IOException(Support.stackTrace(messagingException));
                                   }
                              }
                         } else {
                              // Without a port in the URL, 995 is used for pop3s and 110
                              // otherwise.
                              networkClient = new OwnNetworkClient(host, (url.getPort() != -1) ? url.getPort() : (secure ? OwnPop3Client.POP3_SECURE_PORT : OwnPop3Client.POP3_PORT), secure ? OwnSocket.SECURE : OwnSocket.NORMAL, localAddress, localPort);

                              if (timeout > 0) {
                                   networkClient.setTimeout(timeout);
                              }

                              // Reads the greeting the server sends on connect.
                              checkOK(networkClient);

                              try {
                                   // Each of USER and PASS must be answered by +OK; a refusal
                                   // other than a broken socket returns without setting loggedIn
                                   // and without a message list.
                                   networkClient.sendServer("USER " + username + "\r\n");

                                   checkOK(networkClient);

                                   networkClient.sendServer("PASS " + password + "\r\n");

                                   checkOK(networkClient);

                                   loggedIn = true;
                              } catch (IOException ioException) {
                                   if (ioException instanceof SocketException) {
                                        throw ioException;
                                   } else {
                                        return;
                                   }
                              }

                              if (list()) {
                                   return;
                              }

                              List<Integer>
                                   list = new ArrayList<Integer>()
                              ;

                              first = Integer.MAX_VALUE;
                              last = 0;

                              // LIST answers with one line per message whose first token is the
                              // message number; for example the line "3 1200" adds 3.
                              networkClient.sendServer("LIST\r\n");

                              checkOK(networkClient);

                              String
                                   line = null
                              ;

                              InputStream
                                   inputStream = Support.getDotInputStream(networkClient.serverInput)
                              ;

                              while ((line = Support.readLine(inputStream)) != null) {
                                   int
                                        j = Integer.parseInt(new StringTokenizer(line).nextToken())
                                   ;

                                   list.add(new Integer(j));

                                   first = Math.min(first, j);
                                   last = Math.max(last, j);
                              }

                              int
                                   listSize = list.size()
                              ;

                              for (int k = 0; k < listSize; k++) {
                                   int
                                        index = list.get(k).intValue()
                                   ;

                                   // TOP with 0 lines returns only the headers of each message.
                                   networkClient.sendServer("TOP " + index + " 0\r\n");

                                   // An IOException for one message, such as a reply that is not
                                   // +OK, leaves out only that message.
                                   try {
                                        checkOK(networkClient);

                                        HeaderList
                                             headerList = new HeaderList()
                                        ;

                                        inputStream = Support.getDotInputStream(networkClient.serverInput);

                                        headerList.setHeaders(inputStream);

                                        // The rest of the TOP reply is read to its end, so it does
                                        // not mix with the reply to the next command.
                                        while(inputStream.read() != -1) {
                                        }

                                        MsgItem
                                             msgItem = new MsgItem(headerList, null, null, index)
                                        ;

                                        // A message without a Message-ID goes by its unique id of UIDL.
                                        if (msgItem.msgId == null) {
                                             networkClient.sendServer("UIDL " + index + "\r\n");

                                             // The UIDL reply keeps only the text after its last
                                             // space, so "+OK 3 abc" gives "abc".
                                             msgItem.msgId = checkOK(networkClient).trim().replaceFirst(".* ", "");
                                        }

                                        if (useCaches && msgItem.msgId != null) {
                                             String
                                                  name = Support.encode(msgItem.msgId, null)
                                             ;

                                             OwnFile
                                                  file = new OwnFile(cachePath + name + "_")
                                             ;

                                             if (file.exists()) {
                                             } else {
                                                  BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                                                  Support.sendHeaderList(bufferedOutputStream, headerList);
                                                  bufferedOutputStream.close();
                                             }
                                        }

                                        msgVec.addElement(msgItem);


                                        if (msgItem.msgId != null) {
                                             msgs.put(msgItem.msgId, msgItem);
                                        }
                                   } catch (IOException ioException) {
                                   }
                              }

                              // Sorted the same way as in client mode, and then the session is
                              // saved.
                              Collections.sort(msgVec, this);

                              saveSession();
                         }
                    }
               }
          }
     }

     /**
      * Nothing is closed here in client mode. For a direct raw connection, QUIT is sent and its
      * reply read, with failures ignored, before the inherited close.
      */
     public void close() {
          if (useClient) {
          } else {
               if (networkClient == null || useProxy) {
               } else {
                    try {
                         networkClient.sendServer("QUIT\r\n");

                         checkOK(networkClient);
                    } catch (IOException ioException) {
                    }
               }

               super.close();
          }
     }

     public void connect() throws IOException {
          // The host comes from the URL, else from pop3ServerHost, else from the pop3.host system
          // property; when none gives one, an IOException is thrown.
          if ((host = url.getHost()).equals("") && (host = pop3ServerHost) == null && (host = System.getProperty("pop3.host")) == null) {
               throw new IOException("No host");
          }

          getBasicCredentials();

          // Without a username the response is an unauthorized stream and no server is contacted.
          if (username == null || username.equals("")) {
               in = origin = getUnauthorizedStream("Messaging authorization required");
               inputDone = true;
          } else {
               String
                    category = getRequestProperty("x-category")
               ;

               // For example host Mx, user u1 and category " Sent " give cache/pop3/mx/u1/Sent/.
               cachePath = cacheRoot + host.toLowerCase() + "/" + username + "/" + (((category != null && !(category = category.trim()).equals("")) ? category + "/" : ""));

               OwnFile
                    file = new OwnFile(cachePath.replace('/', File.separatorChar))
               ;

               // The canonical directory must lie inside cacheRoot, so a username or category with
               // ".." that would lead out of it is refused.
               if (!isWithin(new File(cacheRoot.replace('/', File.separatorChar)), file)) {
                    throw new IOException("Invalid cache path");
               }

               if (file.exists()) {
               } else {
                    file.mkdirs();
               }

               StringTokenizer
                    st = new StringTokenizer(path, "/")
               ;

               // With more than two path segments, the second names a cache file and the third
               // goes to checkCacheFile, so /a/b/c gives b and c; when that file is inside the
               // cache directory and the check returns true, no login happens.
               if (st.countTokens() > 2) {
                    st.nextToken();

                    setCheckCaches(true);

                    String
                         cacheName = st.nextToken()
                    ;

                    if (isWithin(file, new File((cachePath + cacheName).replace('/', File.separatorChar))) && checkCacheFile(cachePath + cacheName, st.nextToken())) {
                         return;
                    }
               }

               try {
                    // A ParseException from open reaches the caller as an IOException holding its
                    // stack trace text.
                    open();
               } catch (ParseException parseException) {
                    throw new IOException(Support.stackTrace(parseException));
               }
          }
     }

     /**
      * Compares canonical paths, so ".." and symbolic links are resolved first; the separator
      * added to the base keeps a sibling such as cache/pop3x from counting as inside cache/pop3.
      */
     private static boolean isWithin(File base, File file) throws IOException {
          String
               basePath = base.getCanonicalPath(),
               filePath = file.getCanonicalPath()
          ;

          return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
     }

     /**
      * A null reply, which means the stream ended, or any reply not starting with +OK throws
      * IOException carrying that reply; a +OK reply is returned.
      */
     final String checkOK(OwnNetworkClient networkClient) throws IOException {
          String
               reply = null
          ;

          if ((reply = Support.readLine(networkClient.serverInput)) == null || !reply.startsWith("+OK")) {
               throw new IOException(reply);
          }

          return reply;
     }

     /**
      * defaultUseCaches is static, so this setting applies to every connection.
      */
     public void setDefaultUseCaches(boolean defaultUseCaches) {
          this.defaultUseCaches = defaultUseCaches;
     }

     public boolean getDefaultUseCaches() {
          return defaultUseCaches;
     }

     public int getDefaultPort() {
          return OwnPop3Client.POP3_PORT;
     }

     public boolean usingProxy() {
          return useProxy;
     }

     public String getProxyHost() {
          return proxyHost;
     }

     public int getProxyPort() {
          return proxyPort;
     }

     /**
      * Selects JavaMail mode for every connection; the default, false, uses raw POP3 commands.
      */
     static boolean
          useClient = false
     ;

     /**
      * The field is static, so the new interval applies to every connection.
      */
     public void setCacheCleaningInterval(long cacheCleaningInterval) {
          this.cacheCleaningInterval = cacheCleaningInterval;
     }

     /**
      * useProxy makes open connect through proxyHost and proxyPort, and makes close skip QUIT.
      */
     public static boolean
          defaultUseCaches = false
     ,    useProxy = false
     ;

     /**
      * pop3ServerHost is the fallback host in connect when the URL has none.
      */
     public static String
          pop3ServerHost = null
     ,    proxyHost = null
     ;

     public static int
          proxyPort = 80
     ;

     public static String
          version = OwnPop3URLConnection.class.getName() + '/' + "2000-5-10"
     ;

}
