/*
 * Serves a message store kept as JAR files under a cache root, acting as a URL connection in three
 * roles that connect() picks from request properties. As a receiving server it downloads a message
 * JAR from another host and links it into category directories. As a serving side it returns a
 * cached file to a requesting host. As a local client it lists a user's linked messages or opens
 * one JAR entry. Reads go through getInputStream, which hands list or message rendering to a
 * MsgPipingThread writing into a pipe, while getOutputStream starts the same kind of thread on
 * what the caller writes. The per-user lists msgs and msgVec can be parked in the HTTP session by
 * saveSession and restored by list(), and deletion counts down a reference file so a JAR is
 * removed with its last link.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.OwnLock;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;

import javax.servlet.ServletContext;

/**
 * Message URL connection for reading messages.
 *
 */
public class OwnMsgURLConnection extends OwnSmtpURLConnection implements Cloneable, Comparator<MsgItem>
{
  /**
   * Cache cleaning interval in milliseconds.
   */
  public static long cacheCleaningInterval = 86400000L;

  /**
   * Last cache cleaning time.
   */
  public static long cacheCleaningTime = 0;

  /**
   * Cache root directory.
   */
  public static String cacheRoot = "cache/msg/";

  // Proxy support
  public static boolean useProxy = false;
  /**
   * Used by connect() only when useProxy is set; otherwise remote hosts are reached directly.
   */
  public static String proxyHost = null;
  /**
   * Also the port for a direct connection when the URL carries no port, that is when getPort()
   * returns -1.
   */
  public static int proxyPort = 80;
  /**
   * Second choice for the message host when the URL host is empty, tried before the msg.host
   * system property; also passed to mailRequestProperties when posting.
   */
  public static String msgServerHost = null;

  /**
   * Built by connect() or list() and keyed by each item's msgId; getInputStream looks items up
   * here by the unique ID taken from the path or the item parameter.
   */
  Map<String, MsgItem> msgs = null;    // message items by message id
  /**
   * Current reader or writer thread; closeStreams locks on it and clears it, and complete() reads
   * its action, remove flag and unique ID.
   */
  MsgPipingThread piping = null;
  /**
   * Prefix onto which message file names are appended without another separator, so it must end in
   * one, as the default cacheRoot does.
   */
  String cachePath;
  /**
   * Resolved in connect() from the URL or its fallbacks; part of the session attribute key, so
   * saveSession and list() must see the same value.
   */
  String host;
  /**
   * Items sorted by time through compare(); connect() sets last to its final index.
   */
  Vector<MsgItem> msgVec = null;
  /**
   * Set from the forward query parameter; when true getInputStream returns the message without
   * starting the piping thread.
   */
  boolean forward = false;

  /**
   * Snapshot of one user's list state, stored in the HTTP session under a key made of class name,
   * host and user name.
   */
  class SessionObject
  {
    Map<String, MsgItem> msgs;
    Vector<MsgItem> msgVec; // For list()
    /**
     * Bounds copied to and from the inherited fields of the same names.
     */
    int first;
    int last; // For list()
  }

  /**
   * Constructs a message URL connection.
   * @param url Uniform Resource Locator.
   */
  public OwnMsgURLConnection(URL url)
  {
    super(url);
    return;
  }

  /**
   * Makes a new connection for the same URL that shares, not copies, the network client, message
   * map and vector, so changes through one are seen by the other; login state is carried over, the
   * piping thread and forward flag are not.
   */
  public Object clone()
  {
    OwnMsgURLConnection connection = new OwnMsgURLConnection(url);
    connection.networkClient = networkClient;
    connection.msgs = msgs;
    connection.cachePath = cachePath;
    connection.host = host;
    connection.msgVec = msgVec;
    connection.loggedIn = loggedIn;
    return connection;
  }

  /**
   * Starts a cleaning pass when more than cacheCleaningInterval ms have passed since the last one,
   * and a negative interval turns cleaning off; both values are static, so with the default
   * 86400000 ms all connections together start at most one pass a day.
   */
  public void checkCacheCleaning()
  {
    if (cacheCleaningInterval >= 0 && System.currentTimeMillis()-cacheCleaningTime > cacheCleaningInterval)
      cleanCache(servletContext);
    return;
  }

  /**
   * Stores the current list state so a later list() with no reload needed can skip rebuilding it;
   * an existing SessionObject under the key is updated in place and set again, and nothing happens
   * without a session.
   */
  public void saveSession()
  {
    if (httpSession != null)
    {
      SessionObject sessionObject = (SessionObject)httpSession.getAttribute(getClass().getName()+"/sessionObject/"+host+"/"+username);
      if (sessionObject == null)
        sessionObject = new SessionObject();
      sessionObject.msgs = msgs;
      sessionObject.msgVec = msgVec;
      sessionObject.first = first;
      sessionObject.last = last;
      httpSession.setAttribute(getClass().getName()+"/sessionObject/"+host+"/"+username, sessionObject);
    }
    return;
  }

  /**
   * Initialize local message data.
   * @return true if previous message data is available, false otherwise.
   */
  public boolean list()
    throws IOException
  {
    // Initialization
    if (!reloadNeeded() && httpSession != null)
    {
      // Same key as saveSession; a session hit restores all four fields and returns true without
      // touching disk.
      SessionObject sessionObject = (SessionObject)httpSession.getAttribute(getClass().getName()+"/sessionObject/"+host+"/"+username);
      if (sessionObject != null)
      {
        msgs = sessionObject.msgs;
        msgVec = sessionObject.msgVec;
        first = sessionObject.first;
        last = sessionObject.last;
        return true;
      }
    }
    // From here the lists start empty, so a false return with caching off or no cache directory
    // leaves an empty list.
    msgVec = new Vector<MsgItem>();
    msgs = new HashMap<String, MsgItem>();
    if (!useCaches)
      return false;
    // Get current UID's and headers
    File dir = new File(cachePath);
    if (!dir.exists())
      return false;
    String fileNames[] = dir.list();
    for (int i = 0; i < fileNames.length; i ++)
    {
      String uniqueID = fileNames[i];
      // Only names ending in an underscore are read as header files; each is keyed by its
      // message-id header, so two files with the same message-id leave only the later one in msgs
      // while both stay in msgVec.
      if (uniqueID.endsWith("_"))
      {
        File file = new File(dir, uniqueID);
        FileInputStream is = new FileInputStream(file);
        try
        {
          HeaderList hlist = new HeaderList(is);
          String msgId = hlist.getHeaderValue("message-id");
          MsgItem msgItem = new MsgItem(hlist, msgId, msgId, i);
          msgVec.addElement(msgItem);
          msgs.put(msgId, msgItem);
        }
        catch (ParseException e)
        {
          // A file that fails to parse is logged and left out, and the rest of the listing
          // continues.
          log(getClass().getName(), e);
        }
        is.close();
      }
    }
    // Sorted by time as in connect(); each item's index stays its position in the raw directory
    // listing, not the sorted one.
    Collections.sort(msgVec, this);
    return false;
  }

  /**
   * Orders by ascending time and reduces the long difference to its sign instead of casting it,
   * which could overflow int: times 5000 and 3000 give diff 2000 and result 1.
   */
  public int compare(MsgItem i1, MsgItem i2)
  {
    long diff = i1.time-i2.time;
    return diff < 0 ? -1 : diff == 0 ? 0 : 1;
  }

  /**
   * Root for message, link and reference files; both the receiving and the listing branches of
   * connect() build their paths from it.
   */
  public String getCacheRoot()
  {
    return cacheRoot;
  }

  public synchronized HeaderList getHeader(OwnNetworkClient nc, MsgItem msgItem)
    throws IOException, ParseException
  {
    // Returns a clone so callers can change headers without altering the stored item; nc is not
    // used.
    return (HeaderList)msgItem.headerList.clone();
  }

  /**
   * Opens the message JAR at cachePath plus the item's msgId and returns the stream of its entry
   * named 1; nc must be the OwnJarClient that connect() creates on the local path, or the cast
   * fails.
   */
  public synchronized InputStream getEntity(OwnNetworkClient nc, MsgItem msgItem)
    throws IOException, ParseException
  {
    ((OwnJarClient)nc).openServer(cachePath+msgItem.msgId);
    return ((OwnJarClient)nc).jarFile.getInputStream(((OwnJarClient)nc).jarFile.getEntry("1"));
  }

  /**
   * Drops one link to a message: reads the message file name from the user's link file, deletes
   * the link, then reads the count from the .ref file beside the message. A count of 1 deletes the
   * JAR and writes back 0; a count of 3 keeps it and writes 2.
   */
  void delete(MsgPipingThread piping)
    throws IOException
  {
    // Get message file name
    DataInputStream di = null;
    String msgId;
    try
    {
      di = new DataInputStream(new FileInputStream(new OwnFile(cachePath+username+"/"+Support.encode(piping.uniqueID, null))));
      // Link files hold the target file name in modified UTF-8, as the receiving branch of
      // connect() writes it.
      msgId = di.readUTF();
    }
    finally
    {
      if (di != null)
        di.close();
    }
    // Remove
    new OwnFile(cachePath+username+"/"+Support.encode(piping.uniqueID, null)).delete();
    di = null;
    OwnFile reference;
    int refCount;
    try
    {
      di = new DataInputStream(new FileInputStream(reference = new OwnFile(cachePath+msgId+".ref")));
      refCount = di.readInt();
    }
    finally
    {
      if (di != null)
        di.close();
    }
    // The JAR is deleted before the count is rewritten, so its .ref file remains with a count of
    // 0.
    if (refCount <= 1)
    {
      // Physical deletion
      new OwnFile(cachePath+msgId).delete();
    }
    DataOutputStream dos = null;
    try
    {
      dos = new DataOutputStream(new FileOutputStream(reference));
      refCount --;
      dos.writeInt(refCount);
    }
    finally
    {
      if (dos != null)
        dos.close();
    }
    return;
  }

  /**
   * Hook that yields no category object; move and closeCategoryObject below do nothing with it.
   */
  Object openCategoryObject(String username, String uniqueID)
    throws IOException
  {
    return null;
  }

  void move(MsgPipingThread piping, Object categoryObject)
    throws IOException
  {
  }

  void closeCategoryObject(Object categoryObject)
  {
  }

  // Tell whether a file lies within a base directory
  private static boolean isInside(File base, File file)
    throws IOException
  {
    // Canonical paths resolve '..' and symbolic links, so a name like ../x is judged by where it
    // really points.
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (filePath.equals(basePath))
      return true;
    // Appending the separator keeps out siblings that share a prefix: base /c/msg accepts /c/msg/a
    // but rejects /c/msgx.
    return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  // Return a unique file name
  OwnFile makeUniqueFile(OwnFile dir)
  {
    OwnFile file;
    // The current time in base 36, so the bare name is taken only if another file was made in the
    // same millisecond.
    String id = Long.toString(System.currentTimeMillis(), 36); // Base 36 == 0-9a-z
    int n = 0;
    // Each collision adds an underscore and a base-36 counter: n of 10 yields id_a, n of 36 yields
    // id_10.
    while ((file = new OwnFile(dir, id+(n > 0 ? "_"+Integer.toString(n, 36) : ""))).exists())
      n ++;
    return file;
  }

  /**
   * Cleans message cache directory.
   */
  public static void cleanCache(ServletContext servletContext)
  {
    // Stamped before the thread starts so later checks within the interval do not start another
    // pass; the thread is given now minus the interval as its cutoff.
    cacheCleaningTime = System.currentTimeMillis();
    OwnFile cacheDir = new OwnFile(cacheRoot);
    if (cacheDir.exists())
      new MsgCacheCleaning(servletContext, cacheDir, cacheCleaningTime-cacheCleaningInterval).start();
    return;
  }

  /**
   * @see java.net.URLConnection#connect
   */
  public void connect()
    throws IOException
  {
    // Servers
    if (networkClient == null)
    {
      // Message server
      String jarName = getRequestProperty("X-Msg-Jar"); // jar file name
      // A jar name means this side receives: it fetches that message from the X-Msg-Host host and
      // files it locally.
      if (jarName != null)
      {
        String msgHost = getRequestProperty("X-Msg-Host");
        // Get stream
        OwnFile root = new OwnFile(getCacheRoot().replace('/', File.separatorChar));
        if (!root.exists())
          root.mkdirs();
        OwnFile file = makeUniqueFile(root);
        int nr = 0;
        try
        {
          // The inner request carries X-Msg-Host and no X-Msg-Jar, the combination the serving
          // branch below answers.
          OwnMsgURLConnection urlConnection = new OwnMsgURLConnection(new URL("msg", msgHost, "/"+jarName));
          if (verbose)
            log("Getting message from "+urlConnection);
          try
          {
            urlConnection.setRequestProperty("X-Msg-Host", url.getHost());
            InputStream is = urlConnection.getInputStream();
            // Read, save and destroy
            if (verbose)
              synchronized (System.out)
              {
                // Synchronized on System.out so headers printed by parallel connections do not
                // interleave.
                Support.sendMessage(System.out, (HeaderList)urlConnection.getHeaderFields());
              }
            byte mb[] = new byte[Support.bufferLength];
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
              // Copies until read returns 0 or -1.
              for (int n1; (n1 = is.read(mb)) > 0; )
                bufferedOutputStream.write(mb, 0, n1);
            }
            finally
            {
              bufferedOutputStream.close();
            }
          }
          finally
          {
            urlConnection.disconnect();
          }
          if (verbose)
            log("Got message file "+file+" of length "+file.length());
          // One link file for each category directory
          StringTokenizer st = new StringTokenizer(path, "/");
          StringTokenizer stc = new StringTokenizer(st.nextToken(), ",");
          while (stc.hasMoreTokens())
          {
            String category = stc.nextToken();
            // Rejects categories that would leave the root, such as '..' or '../other'.
            if (!isInside(new File(root.getPath()), new File(root.getPath(), category)))
              throw new IOException("Invalid category " + category);
            // Make category directory
            OwnFile categoryDir = new OwnFile(root, category);
            if (!categoryDir.exists())
              categoryDir.mkdirs();
            // Write file name
            OwnFile categoryFile;
            categoryFile = new OwnFile(categoryDir, file.getName());
            DataOutputStream dos = null;
            try
            {
              dos = new DataOutputStream(new FileOutputStream(categoryFile));
              // The link stores only the message file's name; readers put the cache root in front
              // of it.
              dos.writeUTF(file.getName());
            }
            finally
            {
              if (dos != null)
                dos.close();
            }
            // nr counts links written so far; if a later category throws, the finally still keeps
            // the file because nr is above 0, but no .ref file is written.
            nr ++;
          }
          // Write number of categories
          if (nr > 0)
          {
            // The count starts at the number of links, 2 for a first segment of a,b, and delete()
            // counts it down.
            OwnFile reference = new OwnFile(file.getPath()+".ref");
            DataOutputStream dos = null;
            try
            {
              dos = new DataOutputStream(new FileOutputStream(reference));
              dos.writeInt(nr);
            }
            finally
            {
              if (dos != null)
                dos.close();
            }
          }
        }
        finally
        {
          // Kept while the category files refer to it
          if (nr == 0)
            file.delete();
        }
        // Pretend that everything went ok
        headerFields = new HeaderList();
        // The receiver answers 204 with no body; in is null and input is marked done, so
        // getInputStream returns at once.
        headerFields.append(new Header("", "HTTP/1.1 204"));
        mayKeepAlive = true;
        inputDone = true;
        cached = false;
        in = null;
        return;
      }
      // Message client
      String msgHost = getRequestProperty("X-Msg-Host");
      // X-Msg-Host without a jar name is the serving side: the path is read straight from the
      // cache root and sent as application/x-msg.
      if (msgHost != null)
      {
        // Message server side message request
        File file = new File(getCacheRoot(), path);
        // Stops paths such as /../x from reaching outside the cache root.
        if (!isInside(new File(getCacheRoot()), file))
          throw new IOException("Invalid path " + path);
        if (verbose)
          log("Returning "+file+" to "+msgHost);
        in = origin = new BufferedInputStream(new FileInputStream(file));
        headerFields = new HeaderList();
        headerFields.append(new Header("", protocol+" "+HTTP_OK+" OK"));
        headerFields.replace(new Header("Last-Modified", Support.format(new Date(lastModified = file.lastModified()))));
        headerFields.replace(new Header("Content-Type", contentType = "application/x-msg"));
        headerFields.replace(new Header("Content-Length", String.valueOf(contentLength = (int)file.length())));
        if (verbose)
          synchronized (System.out)
          {
            Support.sendMessage(System.out, headerFields);
          }
        mayKeepAlive = true;
        inputDone = true;
        cached = false;
        return;
      }
      // The URL host falls back to msgServerHost and then to the msg.host system property; an
      // empty URL host with neither set fails.
      host = url.getHost();
      if (host.equals("") && (host = msgServerHost) == null)
        if ((host = System.getProperty("msg.host")) == null)
          throw new IOException("No host");
      getBasicCredentials();
      // Without a user name nothing is opened; the caller gets a stream asking for credentials,
      // and input is marked done.
      if (username == null || username.equals(""))
      {
        // No user name, request authorization
        in = origin = getUnauthorizedStream("Messaging authorization required");
        inputDone = true;
        return;
      }
      boolean local = false;
      InetAddress addr = InetAddress.getByName(host);
      // Only the loopback address or this machine's own address count as local; any other host is
      // relayed.
      if (addr.equals(InetAddress.getByName("127.0.0.1")) || addr.equals(InetAddress.getLocalHost()))
        local = true;
      if (!local)
      {
        // Relayed through the configured proxy, or straight to the host on the URL port or else
        // proxyPort.
        if (useProxy)
          proxyConnect(proxyHost, proxyPort);
        else
          proxyConnect(host, url.getPort() != -1 ? url.getPort() : proxyPort);
        return;
      }
      // The local path reads JAR files directly; getEntity later casts this client back.
      networkClient = new OwnJarClient();
      cachePath = getCacheRoot();
      StringTokenizer st = new StringTokenizer(path, "/");
      // countTokens is tested first, so the first segment is consumed only for paths of three or
      // more segments: for /0/link/entry the first lacks '@', the second names the link file and
      // the third the JAR entry.
      if (st.countTokens() > 2 && st.nextToken().indexOf('@') == -1)
      {
        // Inline message
        try
        {
          // Open server, jar input stream and header fields
          String uniqueID;
          DataInputStream di = null;
          try
          {
            String linkPath = getCacheRoot()+username+"/"+st.nextToken();
            // The link path is checked against the cache root like the other paths.
            if (!isInside(new File(getCacheRoot()), new File(linkPath)))
              throw new IOException("Invalid path " + path);
            di = new DataInputStream(new FileInputStream(new OwnFile(linkPath)));
            uniqueID = di.readUTF();
          }
          finally
          {
            if (di != null)
              di.close();
          }
          ((OwnJarClient)networkClient).openServer(getCacheRoot()+uniqueID);
          JarEntry je = ((OwnJarClient)networkClient).jarFile.getJarEntry(st.nextToken());
          in = ((OwnJarClient)networkClient).jarFile.getInputStream(je);
          headerFields = new HeaderList();
          headerFields.append(new Header("", protocol+" "+HTTP_OK+" OK"));
          byte ba[] = je.getExtra();
          // Headers in the entry's extra field are parsed after its first four bytes, which the
          // ZIP format gives to the field ID and length.
          if (ba != null)
            HeaderList.parseHeaders(new ByteArrayInputStream(ba, 4, ba.length-4), headerFields, false);
          // Last-Modified and Content-Length are taken from the entry's time and size.
          headerFields.replace(new Header("Last-Modified", Support.format(new Date(lastModified = je.getTime()))));
          headerFields.replace(new Header("Content-Length", String.valueOf(contentLength = (int)je.getSize())));
          mayKeepAlive = true;
          inputDone = true;
          cached = false;
        }
        catch (ParseException e)
        {
          // Header parse errors surface as IOException carrying the stack trace text.
          throw new IOException(Support.stackTrace(e));
        }
        return;
      }
      // Listing path: the user's directory holds one link file per message, written by the
      // receiving branch for a category of that name.
      loggedIn = true;
      useCaches = false;
      first = 0;
      last = 0;
      msgs = new HashMap<String, MsgItem>();
      File dir = new File(getCacheRoot()+username+"/");
      // A missing directory gives an empty list, and last then becomes -1.
      String fileNames[] = dir.exists() ? dir.list() : new String[0];
      msgVec = new Vector<MsgItem>(fileNames.length);
      for (int i = 0; i < fileNames.length; i ++)
      {
        // Link file name
        String linkName = fileNames[i];
        // Get file name
        String fileName;
        DataInputStream di = null;
        try
        {
          di = new DataInputStream(new FileInputStream(new File(dir, linkName)));
          fileName = di.readUTF();
        }
        finally
        {
          if (di != null)
            di.close();
        }
        // Header fields
        HeaderList hlist = new HeaderList();
        ((OwnJarClient)networkClient).openServer(cachePath+fileName);
        // Message headers come from the JAR manifest's main attributes, with Manifest-Version left
        // out.
        for (Map.Entry<Object, Object> e : ((OwnJarClient)networkClient).jarFile.getManifest().getMainAttributes().entrySet())
        {
          Attributes.Name name = (Attributes.Name)e.getKey();
          if (name.equals(Attributes.Name.MANIFEST_VERSION))
            continue;
          hlist.append(new Header(name.toString(), (String)e.getValue()));
        }
        // Put to user's queue
        msgVec.addElement(new MsgItem(hlist, fileName, linkName, i));
      }
      // Sorting comes before last and msgs are filled, so both follow the sorted order.
      Collections.sort(msgVec, this);
      last = msgVec.size()-1;
      for (int i = 0; i <= last; i ++)
      {
        MsgItem mi = msgVec.elementAt(i);
        msgs.put(mi.msgId, mi);
      }
      return;
    }
    return;
  }

  /**
   * @see java.net.URLConnection#getInputStream
   */
  public InputStream getInputStream()
    throws IOException
  {
    // The receiving, serving and inline branches of connect() set in and mark input done, so they
    // end here.
    if (inputDone)
      return in;
    // After getOutputStream, reading first waits for the writer thread through closeStreams, then
    // returns the relayed server reply or an empty 204.
    if (doOutput)
    {
      // POST
      closeStreams();
      inputDone = true;
      useCaches = false;
      if (proxied)
      {
        // Give access to message server output
        if (networkClient == null)
          throw new IOException("Not connected");
        in = networkClient.serverInput;
        checkInput();
        return in;
      }
      if (!loggedIn)
        return in = getUnauthorizedStream("Authorization required");
      cached = false;
      mayKeepAlive = true;
      headerFields = new HeaderList();
      headerFields.append(new Header("", "HTTP/1.1 204"));
      in = null;
      return null;
    }
    else
    {
      try
      {
        // The inputDone check below returns whatever connect() left in when it finished the
        // request itself.
        connect();
      }
      catch (LoginException e)
      {
        // in has been replaced with UnauthorizedInputStream,
        // just return it.
      }
    }
    if (inputDone)
      return in;
    inputDone = true;
    setRequestMethod();
    setRequestFields();
    if (proxied)
      return getInput(false);
    if (!loggedIn)
      return in = getUnauthorizedStream("Authorization required");
    mayKeepAlive = true;
    // Make piping thread
    filling = piping = new MsgPipingThread(this);
    piping.mobile = isMobile();
    int only = 0;
    String dateTime = null;
    String uid = null;
    // auto, contents, delete, forward, header, only, plain, remove and secureSend turn on when the
    // parameter is present at all, whatever its value.
    if (query != null)
    {
      // Parse query
      HashMap parameters = new HashMap();
      parseQuery(query, parameters);
      piping.auto = Support.getParameter(parameters, "auto") != null;
      piping.category = getRequestProperty("x-category");
      piping.categories = getRequestProperty("x-categories");
      piping.contents = Support.getParameter(parameters, "contents") != null;
      dateTime = Support.getParameter(parameters, "date");
      piping.delete = Support.getParameter(parameters, "delete") != null;
      forward = Support.getParameter(parameters, "forward") != null;
      piping.forward = forward;
      piping.from = Support.getParameter(parameters, "from");
      piping.header = Support.getParameter(parameters, "header") != null;
      uid = Support.getParameter(parameters, "item");
      only = Support.getParameter(parameters, "only") != null ? 1 : 0;
      piping.plain = Support.getParameter(parameters, "plain") != null;
      piping.remove = Support.getParameter(parameters, "remove") != null;
      piping.replyTo = Support.getParameter(parameters, "replyTo");
      piping.signEncoded = Support.getParameter(parameters, "sign");
      // The signature and send host are URL-encoded in the connection's charset before the thread
      // uses them.
      if (piping.signEncoded != null)
        piping.signEncoded = URLEncoder.encode(piping.signEncoded, charsetName);
      piping.sendHostEncoded = Support.getParameter(parameters, "sendHost");
      if (piping.sendHostEncoded != null)
        piping.sendHostEncoded = URLEncoder.encode(piping.sendHostEncoded, charsetName);
      piping.secureSend = Support.getParameter(parameters, "secureSend") != null;
    }
    // Time filtering applies only with the only parameter; getTime is given the date parameter and
    // the request cookies, otherwise the time is 0.
    piping.time = only != 0 ? getTime(dateTime, getCookies(getRequestHeaderFields())) : 0;
    piping.lock = null;
    // Index and unique id or requestor from the path
    StringTokenizer st = new StringTokenizer(path, "/");
    // A numeric first segment is the list index, optionally followed by an encoded unique ID; a
    // segment with '@' names the requestor instead, and any other segment makes parseInt throw
    // NumberFormatException.
    if (st.hasMoreTokens())
    {
      String token = st.nextToken().trim();
      if (token.indexOf('@') == -1)
      {
        // Keys
        index = Integer.parseInt(token);
        if (st.hasMoreTokens())
          piping.uniqueID = Support.decode(st.nextToken());
      }
      else
        piping.from = token; // Set requestor
    }
    // Empty from and replyTo values are treated as absent.
    if (piping.from != null && piping.from.equals(""))
      piping.from = null;
    if (piping.replyTo != null && piping.replyTo.equals(""))
      piping.replyTo = null;
    checkCacheCleaning();
    // Set piping parameters
    piping.msgVec = msgVec;
    piping.msgs = msgs;
    piping.headerFields = new HeaderList();
    piping.headerFields.append(new Header("", "HTTP/1.1 200 OK"));
    headerFields = piping.headerFields;
    // With neither a path ID nor an item parameter the list page is built: HTML marked not
    // cacheable, action 1.
    if (piping.uniqueID == null && uid == null)
    {
      piping.headerFields.append(new Header("Content-Type", "text/html"));
      piping.headerFields.append(new Header("Cache-Control", "no-cache"));
      piping.headerFields.append(new Header("Pragma", "no-cache"));
      if (only != 0)
        setTime();
      piping.action = 1;
      HeaderList headerSource = piping.headerFields;
      headerList = piping.headerList = new HeaderList();
      Support.copyHeaderList(headerSource, piping.headerList);
    }
    else
    {
      // delete only flags the item for removal and returns no body; complete() removes it only
      // while the thread's action is 0, and this path does not set action.
      if (piping.delete)
      {
        piping.remove = true;
        return in = null;
      }
      if (piping.mobile)
        piping.plain = true;
      if (uid != null)
        piping.uniqueID = uid.substring(uid.lastIndexOf('-')+1);
      MsgItem msgItem = piping.msgs.get(piping.uniqueID);
      if (msgItem == null)
        throw new IOException("No message found");
      try
      {
        in = getEntity(networkClient, msgItem);
        headerList = piping.headerList = (HeaderList)msgItem.headerList.clone();
      }
      catch (ParseException e)
      {
        throw new IOException(e.toString());
      }
      // Forwarding copies the message headers into the response and returns before the thread is
      // started.
      if (forward)
      {
        Support.copyHeaderList(piping.headerList, piping.headerFields);
        return checkMessage(true);
      }
      else
        try
        {
          // Reads the message headers from the entity stream into both lists; the last argument is
          // the inverse of plain.
          getHeader(in, piping.headerList, piping.headerFields, !piping.plain);
        }
        catch (ParseException e)
        {
          throw new IOException(e.toString());
        }
    }
    // Target application wrapper
    if (params != null)
      piping.target = params.get("target");
    piping.servlet = requestRoot != null;
    // Prefix for generated links: the request root under a servlet, else empty for a path ending
    // in '/', else the last segment plus '/', so /0/abc gives abc/.
    piping.path = piping.servlet ? requestRoot : (path.endsWith("/") ? "" : path.substring(path.lastIndexOf('/')+1)+"/");
    // Start message piping
    piping.setup(this);
    in = new BufferedInputStream(piping.in = new PipedInputStream(piping.out = new PipedOutputStream()));
    piping.start();
    return checkMessage(true);
  }

  /**
   * @see java.net.URLConnection#getOutputStream
   */
  public OutputStream getOutputStream()
    throws IOException
  {
    // doOutput is set before connect() so that a later getInputStream takes its POST path.
    doOutput = true;
    connect();
    if (!proxied && !loggedIn)
      throw new LoginException("Authorization required", url.getHost()+(getDefaultPort() != -1 ? ":"+(url.getPort() != -1 ? url.getPort() : getDefaultPort()) : ""));
    setRequestMethod();
    setDefaultRequestFields();
    if (proxied)
      return getOutput();
    // MSG piping for contents
    filling = piping = new MsgPipingThread(this);
    // Authorization is saved for the thread before it is removed from the request headers below.
    piping.authorization = getRequestProperty("authorization");
    // Set piping parameters
    piping.msgVec = msgVec;
    piping.msgs = msgs;
    PipedInputStream pi = new PipedInputStream();
    // The caller writes into sink, and the other end of the pipe is kept in in.
    sink = new PipedOutputStream(pi);
    in = pi;
    // Start message piping
    piping.setup(this);
    String contentType;
    // Form posts become action 2; anything else is a raw message, action 3, whose request headers
    // become the message headers and whose recipients come from mailRequestProperties.
    if ((contentType = getRequestProperty("content-type")) != null && (contentType = contentType.trim()).equalsIgnoreCase("application/x-www-form-urlencoded"))
      piping.action = 2;
    else
    {
      piping.action = 3;
      // The sender's credentials are not stored in the message
      unsetRequestProperty("authorization");
      piping.headerList = piping.headerFields = requestHeaderFields;
      setRequestPropertiesFromQuery();
      String s = mailRequestProperties(new String [2], msgServerHost);
      if (s != null)
        piping.to(s);
    }
    // closeStreams calls lock() on this lock before finishing the connection.
    piping.lock = new OwnLock(true);
    piping.start();
    return sink;
  }

  public void complete()
    throws IOException
  {
    // Removal runs only for direct reads whose thread action is 0, with remove set and the unique
    // ID present in msgs.
    if (!proxied && piping != null && piping.action == 0 && piping.remove && msgs.containsKey(piping.uniqueID))
      delete(piping);
    return;
  }

  public synchronized void closeStreams()
  {
    // Locks on the thread's lock while it is still running before the inherited close; an
    // interrupt restores the flag and returns without closing the inherited streams.
    if (!proxied && piping != null && piping.isAlive() && piping.lock != null)
    {
      try
      {
        piping.lock.lock();
        piping = null;
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
    }
    super.closeStreams();
    return;
  }

  public boolean usingProxy()
  {
    // Reports the static proxy setting, not whether this connection was relayed.
    return useProxy;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  /**
   * The forward flag as parsed by the last getInputStream call.
   */
  public boolean getForward()
  {
    return forward;
  }
}
