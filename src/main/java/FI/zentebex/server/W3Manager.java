/*
 * Runs remote administration commands sent to the server by HTTP PUT, each reply going back as a
 * serialized object. The request body is an object stream holding a port number, a command name
 * and one parameter object. Deserialization accepts only java.lang and java.util classes and
 * arrays of them, plus primitive arrays, and rejects proxy classes. doPut looks up the W3Server
 * for that port, stores the stream, server and parameter in instance fields, then runs the
 * matching handler from the static commands map. Each handler replies through respond: a true
 * flag, then an object. Any failure sends a false flag and a stack trace. The iterator fields keep
 * their position between requests, which lets the "first" and "next" commands walk a collection
 * one entry per call.
 */
package FI.zentebex.server;

import FI.zentebex.OwnFtpURLConnection;
import FI.zentebex.OwnGopherURLConnection;
import FI.zentebex.OwnHttpURLConnection;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Step;
import FI.zentebex.common.Support;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Instance fields hold per-request state, so correct handling depends on doPut being synchronized.
 * Then only one command at a time can use the streams, the parameter and the shared iterators.
 */
public class W3Manager extends HttpServlet {

  //--------------------------------------------------------------------------+

  static final long serialVersionUID = 0L;

  //--------------------------------------------------------------------------+

  static final String    db_not_found = "User database not found";
  /**
   * Maps each command string read from the request to its handler; the table is static and filled
   * once, so every instance of this servlet shares it.
   */
  static HashMap<String, CommandAdapter> commands = new HashMap();

  static {
    // The parameter must be an Object[]; it is handed to the user database unchanged, and a wrong
    // type fails with a ClassCastException that the caller gets as a false reply.
    commands.put("save user", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.userDatabase == null)
        throw new Exception(db_not_found);
      m.w3.userDatabase.saveUser((Object[])m.parameter);
      m.respond("User saved");
    }});
    commands.put("search user", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.userDatabase == null)
        throw new Exception(db_not_found);
      // A null result is turned into an exception so the client gets a false flag and a trace
      // instead of a true flag with a null object.
      Object[] entry = m.w3.userDatabase.searchUser((String)m.parameter);
      if (entry == null)
        throw new Exception("No user found");
      m.respond(entry);
    }});
    commands.put("first user", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.userDatabase == null)
        throw new Exception(db_not_found);
      Object[] entry = m.w3.userDatabase.firstUser();
      if (entry == null)
        throw new Exception("No first user");
      m.respond(entry);
    }});
    // No cursor field of this servlet is used here; the position between first user and next user
    // is whatever the user database itself tracks.
    commands.put("next user", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.userDatabase == null)
        throw new Exception(db_not_found);
      Object[] entry = m.w3.userDatabase.nextUser();
      if (entry == null)
        throw new Exception("No next user");
      m.respond(entry);
    }});
    commands.put("remove user", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.userDatabase == null)
        throw new Exception(db_not_found);
      m.w3.userDatabase.removeUser((String)m.parameter);
      m.respond("User removed");
    }});
    commands.put("clean ftp cache", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The test is a reference comparison with Boolean.FALSE, so only that exact attribute value
      // stops the command; an absent attribute lets the cleaning call go ahead.
      if (m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/ftp") == Boolean.FALSE)
        throw new Exception("No ftp cache found");
      OwnFtpURLConnection.cleanCache(m.getServletConfig().getServletContext());
      m.respond("Started to clean ftp cache");
    }});
    commands.put("clean gopher cache", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/gopher") == Boolean.FALSE)
        throw new Exception("No gopher cache found");
      OwnGopherURLConnection.cleanCache(m.getServletConfig().getServletContext());
      m.respond("Started to clean gopher cache");
    }});
    commands.put("clean http cache", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/http") == Boolean.FALSE)
        throw new Exception("No http cache found");
      OwnHttpURLConnection.cleanCache(m.getServletConfig().getServletContext());
      m.respond("Started to clean http cache");
    }});
    commands.put("empty server log", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // With verbose output or log level 0 there are no log files to empty, so the command is
      // refused.
      if (m.w3.verbose || m.w3.logLevel == 0) throw new Exception("No server log found");
      for (int i = 0; i < m.w3.logLevel; i++) {
        // Each log entry is locked while its stream is swapped. Reopening the file with
        // FileOutputStream without append truncates it to zero length.
        synchronized (m.w3.logs[i]) {
          m.w3.logs[i].stream.close();
          m.w3.logs[i].stream = new BufferedOutputStream(new FileOutputStream(m.w3.logs[i].file));
        }
      }
      if (m.w3.logLevel > 2) m.w3.startLog();
      m.respond("Server log emptied");
    }});
    commands.put("read data file", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String name = (String)m.parameter;
      // Keeps only the text after the last '/' or platform separator, so the file always resolves
      // inside the data directory; for example "../conf/users" becomes "users", and a name with
      // neither separator gives max(-1,-1)+1 = 0, keeping the whole name.
      name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1);
      File   file = new File(m.w3.dataDirectory, name);
      if (!file.exists())
        throw new Exception("No file " + m.parameter + " found");
      // The true flag is written and flushed through the object stream before raw bytes go to the
      // same underlying output. This keeps the header ahead of the content. The file content
      // follows with no length prefix, so it ends where the response ends.
      m.oout.writeBoolean(true);
      m.oout.flush();
      FileInputStream fin = new FileInputStream(file);
      try {
        int i;
        while ((i = fin.read(m.buffer)) > 0) m.out.write(m.buffer, 0, i);
      } finally {
        try {
          m.out.flush();
        } finally {
          fin.close();
        }
      }
    }});
    commands.put("write data file", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String name = (String)m.parameter;
      // Strips directory parts the same way as read data file, so the written file stays in the
      // data directory.
      name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1);
      String path = m.w3.dataDirectory + "/" + name;
      File   file = new File(path + ".new");
      // The output file is opened before the true flag is sent, so a failure to create it still
      // reaches the client as a false reply. Content goes to name.new and is handed to
      // W3Server.changeNames with the final path only after the body is fully copied.
      FileOutputStream fout = new FileOutputStream(file);
      m.oout.writeBoolean(true);
      m.oout.flush();
      try {
        int i;
        while ((i = m.in.read(m.buffer)) > 0) fout.write(m.buffer, 0, i);
      } finally {
        fout.close();
      }
      W3Server.changeNames(file, path);
    }});
    commands.put("reload parameters", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // A port of -1 marks a disabled server instance, whose parameters are not reloaded.
      if (m.w3.port == -1)
        throw new Exception("Server instance is disabled");
      m.w3.readParameters();
      m.respond("Parameters reloaded");
    }});
    commands.put("put domain", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The parameter is an Object[] of name, Vector of paths, authentication servlet name and
      // second name; an empty servlet name selects the basic servlet and an empty second name is
      // stored as null.
      String name  = (String)((Object[])m.parameter)[0];
      Vector paths = (Vector)((Object[])m.parameter)[1];
      Domain domain = m.w3.domainEntries.get(name);
      String servletName = (String)((Object[])m.parameter)[2];
      W3Servlet servlet = (
        (servletName.equals("")) ? m.w3.basic : m.w3.w3context.servlets.get(servletName)
      );
      if (servlet == null)
        throw new Exception("Authentication servlet not found");
      String secondName = (String)((Object[])m.parameter)[3];
      if (secondName.equals("")) secondName = null;
      // For an existing domain its old paths are first deleted from the path pool, so paths
      // dropped from the new list no longer resolve to it; the same Domain object is then updated
      // in place.
      if (domain != null) {
        m.w3.domainEntries.remove(name);
        Enumeration e = domain.paths.elements();
        while (e.hasMoreElements()) {
          m.w3.domains.delete((String)e.nextElement());
        }
        domain.paths      = paths;
        domain.auth       = servlet;
        domain.secondName = secondName;
      } else {
        domain = new Domain(name, paths, servlet, secondName);
      }
      Enumeration e = paths.elements();
      while (e.hasMoreElements()) m.w3.domains.add((String)e.nextElement(), domain);
      m.w3.domainEntries.put(name, domain);
      m.respond("Domain put");
    }});
    commands.put("get domain", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      Domain domain = m.w3.domainEntries.get(m.parameter);
      if (domain == null)
        throw new Exception("No domain " + m.parameter + " found");
      // This reply has three elements and leaves out the second name, unlike first domain and next
      // domain, which send four with an empty string for a null second name.
      m.respond(new Object[] {domain.name, domain.paths, domain.auth.getServletName()});
    }});
    commands.put("first domain", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Starts a fresh iterator, so each first domain resets the walk that next domain continues.
      m.domainIter = m.w3.domainEntries.entrySet().iterator();
      if (!m.domainIter.hasNext())
        throw new ServletException("No domains");
      Domain domain = (Domain)((Map.Entry)m.domainIter.next()).getValue();
      m.respond(new Object[] {domain.name, domain.paths, domain.auth.getServletName(), (domain.secondName != null) ? domain.secondName : ""});
    }});
    commands.put("next domain", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // If first domain was never called on this instance, next domain starts from the beginning.
      if (m.domainIter == null)
        m.domainIter = m.w3.domainEntries.entrySet().iterator();
      if (!m.domainIter.hasNext())
        throw new ServletException("No next domain");
      Domain domain = (Domain)((Map.Entry)m.domainIter.next()).getValue();
      m.respond(new Object[] {domain.name, domain.paths, domain.auth.getServletName(), (domain.secondName != null) ? domain.secondName : ""});
    }});
    commands.put("drop domain", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      Domain domain = m.w3.domainEntries.get(m.parameter);
      if (domain == null)
        throw new ServletException("No domain " + m.parameter + " found");
      Enumeration e = domain.paths.elements();
      while (e.hasMoreElements()) m.w3.domains.delete((String)e.nextElement());
      m.w3.domainEntries.remove(m.parameter);
      m.respond("Domain dropped");
    }});
    commands.put("save domains", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Writes to domains.new and hands it to W3Server.changeNames with the final path after
      // closing, so the new file only takes the final name once complete.
      String path = m.w3.dataDirectory + "/" + "domains";
      File   file = new File(path + ".new");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.println("\n# Domains saved by W3Server at " + new Date() + "\n");
      Iterator i = m.w3.domainEntries.entrySet().iterator();
      Domain domain;
      String domainName;
      StringBuffer line;
      Enumeration e;
      while (i.hasNext()) {
        domain = (Domain)((Map.Entry)i.next()).getValue();
        domainName = domain.name;
        // Each line has the form name[:servlet][;secondName]=paths, where the servlet part is
        // written only for a non-basic servlet. For example, domain "admin" with servlet "auth",
        // second name "x" and paths /a and /b gives "admin:auth;x=/a /b".
        if (!domain.auth.equals(m.w3.basic)) {
          domainName += ":" + domain.auth.getServletName();
        }
        if (domain.secondName != null) {
          domainName += ";" + domain.secondName;
        }
        line = new StringBuffer();
        e = domain.paths.elements();
        // nextElement is called before hasMoreElements is checked, so each domain needs at least
        // one path; an empty Vector throws NoSuchElementException and the save fails before the
        // rename.
        while (true) {
          line.append((String)e.nextElement());
          if (!e.hasMoreElements()) break;
          line.append(" ");
        }
        writer.println(domainName + "=" + line.toString());
      }
      writer.close();
      W3Server.changeNames(file, path);
      m.respond("Domains saved");
    }});
    commands.put("put servlet", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The parameter array holds name, class name, init parameter Hashtable and two Booleans,
      // passed in that order to the W3Servlet constructor.
      Object[] parms = (Object[])m.parameter;
      W3Servlet w3servlet = m.w3.w3context.servlets.get(parms[0]);
      // An existing servlet of the same name is removed and destroyed before the replacement is
      // built, so at most one instance per name stays in the servlet table.
      if (w3servlet != null) {
        m.w3.w3context.servlets.remove(parms[0]);
        w3servlet.servlet.destroy();
        w3servlet.servlet = null;
      }
      w3servlet = new W3Servlet(m.w3.w3context,
        (String)parms[0], (String)parms[1], (Hashtable)parms[2], ((Boolean)parms[3]).booleanValue(), ((Boolean)parms[4]).booleanValue(), false);
      m.w3.w3context.setServlet(w3servlet);
      // The new servlet is registered in every case but loaded only when it is not disabled.
      if (!w3servlet.disabled) m.w3.w3context.loadServlet(w3servlet);
      m.respond("Servlet put");
    }});
    commands.put("get servlet", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      W3Servlet w3servlet = m.w3.w3context.servlets.get(m.parameter);
      if (w3servlet == null)
        throw new Exception("No servlet " + m.parameter + " found");
      // The reply order matches the parameter order that put servlet takes, so a client can edit
      // an entry and send it back.
      m.respond(new Object[] {w3servlet.getServletName(), w3servlet.className,
        w3servlet.initParameters, new Boolean(w3servlet.isNative),
        new Boolean(w3servlet.disabled)});
    }});
    commands.put("first servlet", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Starts a new walk over the servlet table that next servlet continues, and starts over on
      // each call.
      m.servletIter = m.w3.w3context.servlets.values().iterator();
      if (!m.servletIter.hasNext())
        throw new ServletException("No servlets");
      W3Servlet w3servlet = (W3Servlet)m.servletIter.next();
      m.respond(new Object[] {w3servlet.getServletName(), w3servlet.className,
        w3servlet.initParameters, new Boolean(w3servlet.isNative),
        new Boolean(w3servlet.disabled)});
    }});
    commands.put("next servlet", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.servletIter == null)
        m.servletIter = m.w3.w3context.servlets.values().iterator();
      if (!m.servletIter.hasNext())
        throw new ServletException("No next servlet");
      W3Servlet w3servlet = (W3Servlet)m.servletIter.next();
      m.respond(new Object[] {w3servlet.getServletName(), w3servlet.className,
        w3servlet.initParameters, new Boolean(w3servlet.isNative),
        new Boolean(w3servlet.disabled)});
    }});
    // Each servlet is written as "name className", with "  :disabled" appended when disabled. Its
    // init parameters follow on tab-indented key="value" lines, and a blank line ends each entry.
    commands.put("save servlets", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String path = m.w3.dataDirectory + "/" + "servlets";
      File   file = new File(path + ".new");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.println("\n# Servlets saved by W3Server at " + new Date() + "\n");
      Iterator i = m.w3.w3context.servlets.values().iterator();
      W3Servlet w3servlet;
      Hashtable table;
      while (i.hasNext()) {
        w3servlet = (W3Servlet)i.next();
        writer.println(w3servlet.getServletName() + " " + w3servlet.className +
          (w3servlet.disabled ? "  :disabled" : ""));
        table = w3servlet.initParameters;
        if (table != null) {
          Iterator ii = table.entrySet().iterator();
          while (ii.hasNext()) {
            Map.Entry entry = (Map.Entry)ii.next();
            // Values go through encode so that a quote or backslash inside a value cannot end the
            // quoted string early.
            writer.println("\t" + entry.getKey() + "=\"" + encode((String)entry.getValue()) + "\"");
          }
        }
        writer.println();
      }
      writer.close();
      W3Server.changeNames(file, path);
      m.respond("Servlets saved");
    }});
    commands.put("put path", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The parameter is a String[] of cache kind and path. The cache attribute for that kind must
      // be an Object[] holding a RegexpPool and a Map, and anything else is refused.
      String which = ((String[])m.parameter)[0];
      Object cache = m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/" + which);
      if (!(cache instanceof Object[]))
        throw new Exception("No " + which + " cache paths found");
      String path = ((String[])m.parameter)[1];
      Object[] caches = (Object[])cache;
      ((RegexpPool)caches[0]).add(path, path);
      ((Map)caches[1]).put(path, path);
      m.respond("Path put");
    }});
    commands.put("first path", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      Object cache = m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/" + m.parameter);
      if (!(cache instanceof Object[]))
        throw new Exception("No " + m.parameter + " cache paths found");
      // The listing map is cast to TreeMap here, so paths come out in key order, and since each
      // key is its own path they are sorted.
      m.pathIter = ((TreeMap)((Object[])cache)[1]).values().iterator();
      if (!m.pathIter.hasNext())
        throw new Exception("No paths");
      m.respond(m.pathIter.next());
    }});
    commands.put("next path", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Unlike the other next commands, this one does not start a new walk, so first path must
      // have been called on this instance.
      if ((m.pathIter == null) || (!m.pathIter.hasNext()))
        throw new Exception("No next path");
      m.respond(m.pathIter.next());
    }});
    commands.put("drop path", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String name = ((String[])m.parameter)[0];
      Object cache = m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/" + name);
      if (!(cache instanceof Object[]))
        throw new Exception("No " + name + " cache paths found");
      Object[] caches = (Object[])cache;
      String path = ((String[])m.parameter)[1];
      ((RegexpPool)caches[0]).delete(path);
      ((TreeMap)caches[1]).remove(path);
      m.respond("Path dropped");
    }});
    commands.put("save paths", new CommandAdapter() {  void execute(W3Manager m) throws Exception {
      Object cache = m.w3.w3context.getAttribute("FI.zentebex.server.W3Server/cache/" + m.parameter);
      if (!(cache instanceof Object[]))
        throw new Exception("No " + m.parameter + " cache paths found");
      TreeMap paths = (TreeMap)((Object[])cache)[1];
      // Writes <kind>_cache_paths with one path per line in sorted order and hands it to
      // W3Server.changeNames once closed; this header has no leading blank line and uses
      // Support.dateFormat.
      String path = m.w3.dataDirectory + "/" + m.parameter + "_cache_paths";
      File   file = new File(path + ".new");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.println("# Cache paths saved by W3Server at " + Support.dateFormat.format(new Date()) + "\n");
      Iterator i = paths.values().iterator();
      while (i.hasNext()) writer.println(i.next());
      writer.close();
      W3Server.changeNames(file, path);
      m.respond("Paths saved");
    }});
    commands.put("put virtual", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The parameter is a String[] of name and target; the name goes into the path pool with a
      // VirtualPathTarget and into the name-to-target map used for listing and saving.
      String name  = ((String[])m.parameter)[0];
      String value = ((String[])m.parameter)[1];
      m.w3.virtualPaths.add(name, new VirtualPathTarget(name, value));
      m.w3.virtualPathMap.put(name, value);
      m.respond("Virtual path put");
    }});
    commands.put("get virtual", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String value = m.w3.virtualPathMap.get(m.parameter);
      if (value == null)
        throw new Exception("No virtual path " + m.parameter + " found");
      m.respond(new String[] {(String)m.parameter, value});
    }});
    commands.put("first virtual", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      m.virtualPathIter = m.w3.virtualPathMap.entrySet().iterator();
      if (!m.virtualPathIter.hasNext())
        throw new ServletException("No virtual paths");
      Map.Entry entry = (Map.Entry)m.virtualPathIter.next();
      m.respond(new String[] {(String)entry.getKey(), (String)entry.getValue()});
    }});
    commands.put("next virtual", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.virtualPathIter == null)
        m.virtualPathIter = m.w3.virtualPathMap.entrySet().iterator();
      if (!m.virtualPathIter.hasNext())
        throw new ServletException("No next name");
      Map.Entry entry = (Map.Entry)m.virtualPathIter.next();
      m.respond(new String[] {(String)entry.getKey(), (String)entry.getValue()});
    }});
    commands.put("drop virtual", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Removes the name from both the pool and the map, keeping them consistent with put virtual.
      m.w3.virtualPaths.delete((String)m.parameter);
      m.w3.virtualPathMap.remove(m.parameter);
      m.respond("Virtual path dropped");
    }});
    commands.put("save virtuals", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String path = m.w3.dataDirectory + "/" + "virtual_paths";
      File   file = new File(path + ".new");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.println("\n# Virtual paths saved by W3Server at " + new Date() + "\n");
      Iterator i = m.w3.virtualPathMap.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        // Each line is the name and target separated by one space.
        writer.println(entry.getKey() + " " + entry.getValue());
      }
      writer.close();
      W3Server.changeNames(file, path);
      m.respond("Virtual paths saved");
    }});
    commands.put("put type", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // The parameter holds the type name, a Vector of extensions and a Vector of step strings of
      // the form "[.]mime:servlet".
      String type = (String)((Object[])m.parameter)[0];
      Vector extensions = (Vector)((Object[])m.parameter)[1];
      Vector steps = (Vector)((Object[])m.parameter)[2];
      if (!steps.isEmpty()) {
        Vector filter = new Vector();
        Enumeration e = steps.elements();
        while (e.hasMoreElements()) {
          // A step such as ".text/x:ssi" gives mime name "text/x", servlet "ssi" and start true; a
          // step without ':' makes nextToken throw NoSuchElementException.
          StringTokenizer tokens = new StringTokenizer((String)e.nextElement(), ":");
          String mimeName = tokens.nextToken().trim();
          String servletName = tokens.nextToken().trim();
          boolean start;
          if (start = (mimeName.startsWith("."))) {
            mimeName = mimeName.substring(1);
          }
          W3Servlet w3servlet = m.w3.w3context.servlets.get(servletName);
          // The whole filter is built before anything is stored, so an unknown servlet fails the
          // command with the filters and type tables left as they were.
          if (w3servlet == null)
            throw new Exception("Servlet " + servletName + " not found");
          filter.addElement(new Step(mimeName, w3servlet, start));
        }
        W3Server.filters.put(type, filter);
      } else {
        W3Server.filters.remove(type);
      }
      Enumeration e = extensions.elements();
      // Each extension is mapped to the type, and the type keeps the full extension list for
      // listing and saving.
      while (e.hasMoreElements())
        m.w3.w3context.mimeTypeMap.put((String)e.nextElement(), type);
      m.w3.w3context.mimeTypes.put(type, extensions);
      m.respond("Type put");
    }});
    commands.put("get type", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      Vector extensions = m.w3.w3context.mimeTypes.get(m.parameter);
      if (extensions == null)
        throw new Exception("No mime type " + m.parameter + " found");
      // The reply is built by respondType, so the steps come back in the same text form that put
      // type accepts.
      m.respondType((String)m.parameter, extensions, W3Server.filters.get(m.parameter));
    }});
    commands.put("first type", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Starts a new walk over the type table that next type continues.
      m.typeIter = m.w3.w3context.mimeTypes.entrySet().iterator();
      if (!m.typeIter.hasNext())
        throw new ServletException("No mime types");
      Map.Entry entry = (Map.Entry)m.typeIter.next();
      String type = (String)entry.getKey();
      m.respondType(type, (Vector)entry.getValue(), W3Server.filters.get(type));
    }});
    commands.put("next type", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      if (m.typeIter == null)
        m.typeIter = m.w3.w3context.mimeTypes.entrySet().iterator();
      if (!m.typeIter.hasNext())
        throw new ServletException("No next type");
      Map.Entry entry = (Map.Entry)m.typeIter.next();
      String type = (String)entry.getKey();
      m.respondType(type, (Vector)entry.getValue(), W3Server.filters.get(type));
    }});
    commands.put("drop type", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      Vector extensions = m.w3.w3context.mimeTypes.get(m.parameter);
      if (extensions == null)
        throw new ServletException("No mime type " + m.parameter + " found");
      // Only the extension mappings and the type entry are removed; W3Server.filters is not
      // touched here.
      Enumeration e = extensions.elements();
      while (e.hasMoreElements())
        m.w3.w3context.mimeTypeMap.remove(e.nextElement());
      m.w3.w3context.mimeTypes.remove(m.parameter);
      m.respond("Mime type dropped");
    }});
    commands.put("save types", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      String path = m.w3.dataDirectory + "/" + "mime_types";
      File   file = new File(path + ".new");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.println("\n# Mime types saved by W3Server at " + new Date() + "\n");
      Iterator i = m.w3.w3context.mimeTypes.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        String key = (String)entry.getKey();
        // Each line has the form "type steps"=extensions. For example, type text/html with step
        // .text/x:ssi and extensions html and htm gives "text/html .text/x:ssi"=html htm.
        writer.print("\"" + key);
        Vector filter = W3Server.filters.get(key);
        if (filter != null) {
          Enumeration e = filter.elements();
          while (e.hasMoreElements()) {
            Step step = (Step)e.nextElement();
            writer.print(" " + (step.start ? "." : "") + step.mimeName + ":" + step.w3servlet.getServletName());
          }
        }
        writer.print("\"=");
        Enumeration e = ((Vector)entry.getValue()).elements();
        // As with domains, the first extension is printed before any check, so each type needs at
        // least one extension or the save throws.
        while (true) {
          writer.print(e.nextElement());
          if (e.hasMoreElements()) {
            writer.print(" ");
          } else {
            writer.println();
            break;
          }
        }
      }
      writer.close();
      W3Server.changeNames(file, path);
      m.respond("Types saved");
    }});
    commands.put("stop server", new CommandAdapter() { void execute(W3Manager m) throws Exception {
      // Stopping requires a file named stop_really in the data directory, so the command alone
      // cannot stop the server.
      if (!new File(m.w3.dataDirectory + "/" + "stop_really").exists())
        throw new Exception("Failed to stop server");
      m.w3.end();
      m.respond("Server stopped");
    }});
  }

  //--------------------------------------------------------------------------+

  static String encode(String source) {
    // Puts a backslash before each backslash or double quote, so that a"b\c becomes a\"b\\c; other
    // characters are copied unchanged.
    StringBuffer buffer = new StringBuffer();
    int length = source.length();
    for (int i = 0; i < length; i++) {
      if ("\\\"".indexOf(source.charAt(i)) != -1)
        buffer.append('\\');
      buffer.append(source.charAt(i));
    }
    return buffer.toString();
  }

  //--------------------------------------------------------------------------+

  private transient W3Server       w3;
  /**
   * Raw request and response streams; the data file commands use them directly for file content
   * alongside the object streams.
   */
  private transient InputStream    in;
  private transient OutputStream   out;
  private transient ObjectOutputStream oout;
  /**
   * Walk positions for the first and next commands; they survive between requests on this servlet
   * instance.
   */
  private transient Iterator       pathIter;
  private transient Iterator       domainIter;
  private transient Iterator       servletIter;
  private transient Iterator       typeIter;
  private transient Iterator       virtualPathIter;
  /**
   * The deserialized parameter of the current command; each handler casts it to the shape it
   * expects.
   */
  private transient Object         parameter;
  /**
   * Copy buffer taken from the current request and used by the data file commands.
   */
  private transient byte[]         buffer;

  //--------------------------------------------------------------------------+

  private static boolean isParameterClass(String name) {
    // Counts leading '[' to detect an array. For "[I" the next char is not 'L', so a primitive
    // array is accepted. "[Ljava.lang.String;" is stripped to java.lang.String and accepted by
    // prefix. "java.io.File" is refused.
    int i = 0;
    while (i < name.length() && name.charAt(i) == '[') i++;
    if (i > 0) {
      if (i >= name.length() || name.charAt(i) != 'L') return true;
      name = name.substring(i + 1, name.endsWith(";") ? name.length() - 1 : name.length());
    }
    return name.startsWith("java.lang.") || name.startsWith("java.util.");
  }

  //--------------------------------------------------------------------------+

  void respond(Object object) throws IOException {
    // Each reply is a true flag flushed ahead of the object, the same flag that doPut replaces
    // with false and a stack trace on failure.
    oout.writeBoolean(true);
    oout.flush();
    oout.writeObject(object);
    oout.flush();
  }

  //--------------------------------------------------------------------------+

  void respondType(String type, Vector extensions, Vector filter) throws IOException {
    // Rebuilds each step as "[.]mime:servlet", the same form put type parses, so a type can be
    // read, edited and put back.
    Vector steps = new Vector();
    if (filter != null) {
      Enumeration e = filter.elements();
      while (e.hasMoreElements()) {
        Step step = (Step)e.nextElement();
        steps.addElement((step.start ? "." : "") + step.mimeName + ":" + step.w3servlet.getServletName());
      }
    }
    respond(new Object[] {type, extensions, steps});
  }

  //--------------------------------------------------------------------------+

  public void init(ServletConfig config)
  throws ServletException {
    super.init(config);
  }

  //--------------------------------------------------------------------------+

  // Request body carries the target port, the command name and its parameter as serialized objects
  public synchronized void doPut(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    // Resets the reply stream so the error path knows whether one exists to write to. w3root keeps
    // the request's own server for logging in case the port lookup below sets w3 to null.
    W3Request w3request = (W3Request)request.getAttribute("");
    oout = null;
    W3Server w3root = (w3 = w3request.w3server);
    buffer = w3request.buffer;
    try {
      // Class resolution is limited by isParameterClass and proxy classes are refused, so only
      // plain value types can become the parameter.
      ObjectInputStream oin = new ObjectInputStream(in = request.getInputStream()) {
        protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
          if (!isParameterClass(desc.getName()))
            throw new InvalidClassException(desc.getName(), "Class not accepted as parameter");
          return super.resolveClass(desc);
        }
        protected Class<?> resolveProxyClass(String[] interfaces)
        throws IOException, ClassNotFoundException {
          throw new InvalidClassException("Proxy classes not accepted as parameter");
        }
      };
      // The output stream is created only after the input header has been read, and from here on
      // any failure can be reported to the client.
      oout = new ObjectOutputStream(out = response.getOutputStream());
      // The body must hold, in order, the port as an int, the command name as a String and the
      // parameter object.
      int port = oin.readInt();
      if ((w3 = W3Server.servers.get(new Integer(port))) == null)
        throw new Exception("No server in port " + port);
      String command = (String)oin.readObject();
      parameter = oin.readObject();
      CommandAdapter handler = commands.get(command);
      if (handler == null) throw new Exception("Unknown command");
      // Only a String parameter or the first element of a String[] is put in the log line; other
      // parameter types log the command alone.
      String name = (String)((parameter instanceof String) ? parameter :
        ((parameter instanceof String[]) ? ((String[])parameter)[0] : null));
      log(
        port + ": " + command + ((name != null) ? (" " + name) : "")
      );
      handler.execute(this);
    } catch (Exception e) {
      (w3 != null ? w3 : w3root).log(e);
      // A failure before the output stream exists is only logged; otherwise the client gets a
      // false flag followed by the stack trace text.
      if (oout != null) {
        oout.writeBoolean(false);
        oout.flush();
        oout.writeObject(Support.stackTrace(e));
        oout.flush();
      }
    }
  }

  //--------------------------------------------------------------------------+

}
