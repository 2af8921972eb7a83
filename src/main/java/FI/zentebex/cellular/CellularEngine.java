/*
 * Runs a second web server over cellular datagrams and converts pages between HTML and a
 * line-based phone markup. As a servlet, init reads the datagram type and timing parameters,
 * copies logging, authentication and domain settings from the server found in the servlet context,
 * then calls begin(); getServerSocket and getW3Request supply the cellular socket and request
 * types, and destroy calls end(). The static filter method streams HTML into the markup. It
 * buffers anchor text as link labels and turns form controls into field lines. When a LinkStore is
 * given, it also appends the base-36 numbers of the saved links and forms. The static extend
 * method reads that markup back, collecting Field values and loading the chosen link or form from
 * the LinkStore by those numbers.
 */
package FI.zentebex.cellular;

import FI.zentebex.CellularSocket;
import FI.zentebex.common.Support;
import FI.zentebex.server.Field;
import FI.zentebex.server.Form;
import FI.zentebex.server.Link;
import FI.zentebex.server.LinkStore;
import FI.zentebex.server.W3Context;
import FI.zentebex.server.W3Request;
import FI.zentebex.server.W3Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
Mobile terminal parser and extender.
<br><br>
This class can be used as a servlet serving mobile terminals over
datagrams selected with the "datagramType" initialization parameter.
HTML content can be filtered to simple mobile terminal markup, and
such markup can be extended back to links and forms.
*/
public class CellularEngine extends W3Server
                            implements Servlet {
 /**
  * Shared by all instances; together with the volatile initialized flag it makes
  * EntityEncoding.initialize run only once, for the first instance whose init reaches that point.
  */
 static Boolean initializedLock = new Boolean(true);
 static String language = Locale.getDefault().getLanguage();
 static volatile boolean initialized = false;
 
 /**
  * Kept only so getServletConfig can return it.
  */
 ServletConfig config = null;
 /**
  * Enclosing server taken from the servlet context; it is the source of every default copied in
  * init, the target of isLocal and the logger for the lifecycle messages.
  */
 W3Server w3server = null;

 /**
  * For udp the four or sixteen address bytes from InetAddress, for the other types the bytes of
  * the sender address text; getServerSocket and getHostAddress both read it.
  */
 byte[] bindAddress = null;
 /**
  * Milliseconds; init converts the pollingInterval parameter from seconds, so the default 5 gives
  * 5000.
  */
 int pollingInterval;
 /**
  * One of the CellularSocket constants chosen from datagramType; it decides the port, the form of
  * bindAddress and how getHostAddress reads it.
  */
 int type;

 /**
  * A new socket is built on every call from bindAddress, port and type, so init must have set
  * these first.
  */
 @Override
public ServerSocket getServerSocket() throws IOException {
  return new CellularServerSocket(bindAddress, port, type);
 }

 /**
  * Every request object is bound to this engine rather than to the enclosing server.
  */
 @Override
public W3Request getW3Request() {
  return new CellularRequest(this);
 }

 @Override
public String getHostAddress() {
  try {
   // For udp the bind address holds the raw bytes of an IP address
   if (type == CellularSocket.UDP) return InetAddress.getByAddress(bindAddress).getHostAddress();
  } catch (java.net.UnknownHostException e) {}
  return new String(bindAddress);
 }

 /**
  * No reverse lookup is done; the name is the same text as the address.
  */
 @Override
public String getHostName() {
  return getHostAddress();
 }

 /**
  * The server's own host is local: its pages are served here, for the phone.
  */
 @Override
public boolean isLocal(String host) {
  return w3server.isLocal(host);
 }

 /**
  * init method for servlet interface.
  */
 @Override
public void init(ServletConfig config)
                                          throws ServletException {
  this.config = config;
  // The cast requires the servlet context to be a W3Context; any other context fails here with
  // ClassCastException before anything is set.
  w3server = ((W3Context)config.getServletContext()).getW3Server();
  if (w3server.logLevel > 1) {
   w3server.log("Initializing " + this.getClass().getName());
  }
  
  // 0 = udp, 1 = nbs, 2 = cimd, 3 = mobile
  type = CellularSocket.UDP;
  String param;
  // Matching ignores case; an absent parameter keeps udp, and any value other than the four names
  // aborts init.
  if ((param = config.getInitParameter("datagramType")) != null) {
   param = param.toLowerCase();
   if (param.equals("cimd")) {
    type = CellularSocket.CIMD;
   } else if (param.equals("nbs")) {
    type = CellularSocket.NBS;
   } else if (param.equals("mobile")) {
    type = CellularSocket.MOBILE;
   } else if (!param.equals("udp")) {
    throw new ServletException("Unknown datagram type " + param);
   }
  }

  param = config.getInitParameter("keepAliveTimeout");
  // Parameters are seconds; the default 900 gives 900000 ms. These parsing steps run before the
  // try block, so a non-numeric value leaves init as NumberFormatException rather than
  // ServletException.
  keepAliveTimeout = 1000 * ((param != null) ? Integer.parseInt(param) : 900);

  param = config.getInitParameter("linkLifeSpan");
  // Minutes are converted to milliseconds as a long; the default 10080 gives 604800000 ms. The
  // field is static, so it changes the lifespan for every LinkStore user.
  LinkStore.linkLifeSpan =
   60 * 1000 * ((param != null) ? Long.parseLong(param) : 10080);

  param = config.getInitParameter("pollingInterval");
  pollingInterval = 1000 * ((param != null) ? Integer.parseInt(param) : 5);

  // Both message caps are static on CellularSocket and only change when the parameter is present.
  if ((param = config.getInitParameter("maxPlainMessages")) != null) {
   CellularSocket.setMaxPlainMsgs(Integer.parseInt(param));
  }

  if ((param = config.getInitParameter("maxNbsMessages")) != null) {
   CellularSocket.setMaxNbsMsgs(Integer.parseInt(param));
  }

  // Defaults...
  verbose = w3server.verbose;
  // Settings are shared by reference with the enclosing server, so logging, authentication,
  // domains and virtual paths behave the same; only the W3Context is new.
  logLevel = w3server.logLevel;
  context = w3server.context;
  defaultContext = w3server.defaultContext;
  maxRequests = w3server.maxRequests;
  timeout = w3server.timeout;
  auth = w3server.auth;
  userDatabase = w3server.userDatabase;
  nativeDomain = w3server.nativeDomain;
  domains = w3server.domains;
  virtualPaths = w3server.virtualPaths;
  w3context = new W3Context(w3server);
  for (int i = 0; i < 3; i++) {
   logs[i] = w3server.logs[i];
  }
  
  // Udp uses the connectionless WAP port, and every message-based type uses the TTML port.
  port = ((type == CellularSocket.UDP) ? CellularSocket.WAP_CL_PORT : CellularSocket.TTML_PORT);
  dataDirectory = null;

  try {
   param = config.getInitParameter("bindAddress");
   if (type == CellularSocket.UDP) {
    // With no bindAddress parameter, InetAddress.getByName(null) yields the loopback address.
    InetAddress addr = InetAddress.getByName(param);
    bindAddress = addr.getAddress();
   } else {
    // Bind address for message datagrams
    if (param == null) {
     // Message types fall back to the sms.fromaddr system property and fail init when neither is
     // set.
     param = System.getProperty("sms.fromaddr");
    }
    if (param != null) {
     bindAddress = param.getBytes();
    } else {
     throw new ServletException("Bind address is not specified");
    }
   }

   synchronized(initializedLock) {
    if (!initialized) {
     initialized = true;
     EntityEncoding.initialize(null, null, false);
    }
   }

   // Any non-servlet exception from here or from the address lookups above is rethrown as a
   // ServletException carrying the stack trace text.
   begin();
  } catch (Exception e) {
   if (e instanceof ServletException) {
    throw (ServletException) e;
   }
   throw new ServletException(Support.stackTrace(e));
  }
  return;
 }
    
 
 @Override
public ServletConfig getServletConfig() {
  return this.config;
 }


 @Override
public void service(ServletRequest req,
                     ServletResponse resp) {
  // Nothing is written for servlet requests; this servlet's traffic goes through the server
  // started in init.
  return;
 }


 @Override
public String getServletInfo() {
  return this.getClass().getName();
 }


 @Override
public void destroy() {
  if (w3server.logLevel > 1) {
   w3server.log("Destroying " + this.getClass().getName());
  }
  end();
 }


 /**
  * Drops the query part, then keeps the trimmed text after the last slash: "dir/page.html?x=1"
  * gives "page.html", and "dir/" gives an empty label.
  */
 public static String getLabel(String href) {
  String label;
  int index = href.lastIndexOf('?');
  if (index != -1) {
   label = href.substring(0, index);
  } else {
   label = href;
  }
  index = label.lastIndexOf('/');
  label = label.substring(index + 1).trim();
  return label;
 }

 /**
  * Swaps '_' for Æ and '@' for æ in names and values written into the markup, so "a_b@c" becomes
  * "aÆbæc". restore maps them back, which also turns any Æ or æ in the original text into '_' or
  * '@'.
  */
 public static String modify(String name) {
  return name.replace('_', '\u00c6').replace('@', '\u00e6');
 }

 public static String restore(String name) {
  return name.replace('\u00c6','_').replace('\u00e6','@');
 }


 /**
  * Filter method for converting HTML to TTML.
  */
 public static boolean filter(LinkStore linkStore, InputStream source,
                              OutputStream destination, URL context,
                              boolean direct, boolean html)
                                                            throws IOException,
                                                                   NamingException {
  // While inside an anchor, text is diverted into linkBuffer. linkOS keeps the real output so it
  // can be restored at the closing tag and used for the trailer.
  ByteArrayOutputStream linkBuffer = new ByteArrayOutputStream();
  OutputStream linkOS = destination;
  Vector formFields = null;
  String linkLabel = null, radioName = null;
  String radioType = null;
  String answerLabel = null;
  URL linkURL = null;
  Vector linkList = new Vector(), formList = new Vector();
  int c;
  // One-element array used as an out parameter so Support.convert can report a failed entity;
  // every path that sees it set stops the scan.
  boolean convertFailed[] = new boolean[1];
  // inForm means an accepted form's controls are being recorded; inFormScope is set by any form
  // tag and hides plain text until the closing tag. inText marks a started output line, so block
  // items first emit a newline.
  boolean inForm = false, inLink = false;
  boolean inText = false, inFormScope = false;
  boolean lastPrintable = false;
  // Links and forms are numbered separately from 1 in document order.
  int linkIndex = 1, formIndex = 1;
  while ((c = source.read()) != -1) {
   if (html && (c == '<')) {
    lastPrintable = false;
    int r;
    if ((r = Support.scanTag(source, "a", false)) == 0) {
     // Parse start tag...
     Map tagValues = new HashMap();
     r = Support.scanValues(source, tagValues);
     if (r == -1) {
      break;
     }
     String href = (String)tagValues.get("href");
     linkURL = null;
     // An anchor is kept only when its href resolves against a non-null context; otherwise output
     // is not redirected and its text prints as ordinary text.
     if ((href != null) && (context != null)) {
      try {
       linkURL = new URL(context, href);
       linkLabel = getLabel(href);
       inLink = true;
       destination = linkBuffer;
       linkBuffer.reset();
      } catch (MalformedURLException e) {
      }
     }
    } else if ((r = Support.scanTag(source, "/a", true)) <= 0) {
     // The buffered text, when not blank, replaces the default label taken from the href or an
     // inner image, then the link number is appended. A first anchor href="news/today.html?id=3"
     // with text Headlines prints "Headlines*1", and with no text "today.html*1".
     if (inLink) {
      inLink = false;
      String lb = new String(linkBuffer.toByteArray()).trim();
      if (!lb.equals("")) {
       linkLabel = lb;
      }
      linkList.addElement(new Link(linkURL));
      linkLabel = linkLabel + '*' + (linkIndex++);
      destination = linkOS;
      if (inText) {
       destination.write(' ');
      }
      Support.writeBytes(destination, linkLabel, null);
      inText = true;
     }
    } else if ((r = Support.scanTag(source, "form", true)) == 0 || r == -2)  {
     Map tagValues = new HashMap();
     r = Support.scanValues(source, tagValues);
     if (r == -1) {
      break;
     }
     inFormScope = true;
     inForm = false;
     String action = (String)tagValues.get("action");
     String method = (String)tagValues.get("method");
     if ((action != null) && (method != null) && (context != null)) {
      try {
       Form form = new Form(new URL(context, action), method,
                            (String)tagValues.get("encType"));
       formFields = form.getFields();
       inForm = true;
       if (inText) {
        destination.write('\n');
        inText = false;
       }
       formList.addElement(form);
       // Direct mode omits the '*', giving "><F1" instead of "><F*1"; extend selects a form only
       // from a line without the star.
       Support.writeBytes(destination, "><F" + (direct ? "" : "*") +
                                       formIndex++ + "\n", null);
      } catch (MalformedURLException e) {
      }
     }
     radioType = null;
     radioName = null;
    } else if ((r = Support.scanTag(source, "/form", true)) <= 0) {
     // In direct mode the scan ends at the close of the first accepted form, leaving inForm set so
     // the method returns false.
     if (direct && inForm) {
      break;
     }
     inForm = false;
     inFormScope = false;
    } else if ((r = Support.scanTag(source, "img", true)) == 0) {
     Map tagValues = new HashMap();
     r = Support.scanValues(source, tagValues);
     String s = (String)tagValues.get("alt");
     if (s != null) {
      linkLabel = s;
     } else if ((s = (String)tagValues.get("src")) != null) {
      linkLabel = getLabel(s);
     }
     if (!inLink && (s != null)) {
      s = s.trim();
      if (!s.equals("")) {
       if (inText) {
        destination.write(' ');
       }
       Support.writeBytes(destination, "/" + s + "/", null);
       inText = true;
      }
     }
    } else if ((r = Support.scanTag(source, "script", true)) == 0 ||
               r == -2) {
     // Script content is discarded through the closing script tag; the shared step after the tag
     // chain consumes the rest of that tag.
     while ((r > -1) && (r != '>')) {
      r = source.read();
     }
     if (r == -1) {
      break;
     }
     while ((r = source.read()) != -1) {
      if (r != '<') {
       continue;
      }
      if ((r = Support.scanTag(source, "/script", false)) > 0) {
       while ((r > -1) && (r != '>')) {
        r = source.read();
       }
       if (r == -1) {
        break;
       }
      } else {
       break;
      }
     }
     if (r == -1) {
      break;
     }
    } else if ((r = Support.scanTag(source, "!--", true)) == 0 ||
               r == -2) {
     // Comment bodies are skipped one byte at a time, using mark and reset so each probe for "--"
     // can be undone; the source stream must support mark.
     while (true) {
      source.mark(3);
      r = Support.scanTag(source, "--", false);
      if (r > -1) {
       source.reset();
       if ((r = source.read()) == -1) {
        break;
       }
      } else {
       break;
      }
     }
     if (r == -1) {
      break;
     }
    } else if (((r = Support.scanTag(source, "title", true)) == 0) ||
               (r == -2)) {
     while ((r != -1) && (r != '<' ||
                          (r = Support.scanTag(source, "/title", false)) > 0)) {
      r = source.read();
     }
     if (r == -1) {
      break;
     }
    } else if (((r = Support.scanTag(source, "ttmlaction", true)) == 0) ||
               r == -2) {
     // Text between the ttmlaction tags becomes an action line, so "<ttmlaction>call
     // 123</ttmlaction>" yields "><A call 123><a".
     while (r > -1 && r != '>') {
      r = source.read();
     }
     if (r == -1) {
      break;
     }
     StringBuffer link = new StringBuffer();
     while (((r = source.read()) != -1) && (r != '<')) {
      link.append((char)r);
     }
     if (r == -1) {
      break;
     }
     if (inText) {
      destination.write('\n');
      inText = false;
     }
     Support.writeBytes(destination, "><A " + link.toString() + "><a\n", null);
    } else if (inForm && (r = Support.scanTag(source, "input",
                                              true)) == 0) {
     Map tagValues = new HashMap();
     r = Support.scanValues(source, tagValues);
     String inputType = (String)tagValues.get("type");
     // Text, password and untyped inputs become one line each: "<name:value", or "<<name:value"
     // when a digitentry attribute is present. For example, name="q" value="a_b" gives "<q:aÆb".
     // Their names join the form's fields as plain strings.
     if (inputType == null || inputType.equals("text") ||
        inputType.equals("password")) {
      if ((inputType = (String)tagValues.get("name")) != null) {
       if (inText) {
        destination.write('\n');
        inText = false;
       }
       String fieldMode = "<"; // Simple.
       if (tagValues.containsKey("digitentry")) {
        fieldMode = "<<"; // Digits
       }
       Support.writeBytes(destination, fieldMode + modify(inputType) + ":" +
                          (tagValues.containsKey("value") ?
                           modify((String)tagValues.get("value")) : "") +
                          "\n", null);
       formFields.addElement(inputType);
      }
     } else if (inputType.equals("hidden")) {
      // Hidden inputs print nothing but are stored as Field objects, with an absent name or value
      // becoming empty.
      formFields.addElement
       (new Field((tagValues.containsKey("name") ?
                   (String)tagValues.get("name") : ""),
                   (tagValues.containsKey("value") ? 
                   (String)tagValues.get("value") : ""), true));
     } else if ((inputType.equals("checkbox")) ||
                (inputType.equals("radio"))) {
      String name = (String)tagValues.get("name");
      String value = null;
      if (name != null) {
       value = (String)tagValues.get("value");
       if (inText) {
        destination.write('\n');
        inText = false;
       }
       // A header line, "<." for checkboxes or ">." for radios, is written only when the name or
       // type differs from the previous control, so a run of radios sharing a name forms one
       // group.
       if ((radioName == null) || (!radioName.equals(name)) ||
           !inputType.equals(radioType)) {
        Support.writeBytes(destination, (inputType.equals("checkbox") ?
                                         "<." : ">.") +
                           modify(name) + "\n", null);
        radioName = name;
        radioType = inputType;
       }
       // Each choice line is ".>" plus a marker, then the value or "on". The marker is a space
       // when checked, '#' for an unchecked checkbox and '*' for an unchecked radio. Radios "size"
       // S (checked) and M give ">.size", ".> S", ".>*M". The name is added to the fields once per
       // choice.
       Support.writeBytes(destination, ".>" +
                          (tagValues.containsKey("checked") ? " " :
                           (inputType.equals("checkbox") ? "#" : "*")) +
                          (value != null ? value : "on") + "\n", null);
       formFields.addElement(name);
      }
     } else if (inputType.equals("submit") &&
                tagValues.containsKey("value")) {
      // The submit caption becomes the "><R" line written at the end in direct mode.
      answerLabel = (String)tagValues.get("value");
     }
    } else if (inForm && (r = Support.scanTag(source, "select",
                                              true)) == 0) {
     Map tagValues = new HashMap();
     if ((r = Support.scanValues(source, tagValues)) == -1) {
      break;
     }
     boolean multiple = tagValues.containsKey("multiple");
     String s;
     // A list box is assumed when multiple is set or when size is anything but "1"; only
     // single-line selects store a default Field.
     boolean useList = (multiple || ((s = (String)tagValues.get("size")) != null && !s.equals("1")));
     String name = (String)tagValues.get("name");
     String value = null, currentValue = null;
     if (name != null) {
      if (inText) {
       destination.write('\n');
       inText = false;
      }
      String mode = (multiple ? "<." : ">.");
      Support.writeBytes(destination, mode + modify(name) + "\n", null);
     } 
     StringBuffer optionText = new StringBuffer();
     Map optionValues = null;
     // Option text collects printable characters up to the next tag. Each option is written when
     // that tag arrives, using its value attribute or else its text, with the same markers as
     // checkboxes and radios.
     while ((r = source.read()) != -1) {
      if (r != '<') {
       if (r >= ' ') {
        optionText.append((char)r);
       }
       continue;
      }
      if (name != null && optionValues != null) {
       value = (String)optionValues.get("value");
       if (value == null) {
        value = optionText.toString();
       }
       Support.writeBytes
        (destination, ".>" +
                      (optionValues.containsKey("selected") ? " " :
                                                              (multiple ? "#" : "*")) +
                      modify(value) + "\n", null);
       // The first option written, not the selected one, becomes the default value of a
       // single-line select.
       if (currentValue == null) {
        currentValue = value;
       }
       optionValues = null;
      }
      if (((r = Support.scanTag(source, "option", false)) == 0) ||
          (r == -2)) {
       optionValues = new HashMap();
       if (r == 0) {
        r = Support.scanValues(source, optionValues);
       }
      } else if ((r = Support.scanTag(source, "/select", true)) <= 0) {
       // The closing select tag ends the option loop; the shared step below skips the rest of that
       // tag.
       break;
      }
      while ((r > -1) && (r != '>')) {
       r = source.read();
      }
      if (r == -1) {
       break;
      }
      optionText.setLength(0);
     }
     if (name != null) {
      if (useList) {
       formFields.addElement(name);
      } else if (currentValue != null) {
       formFields.addElement(new Field(name, currentValue, false));
      }
     }
    } else if (inForm && (r = Support.scanTag(source, "textarea",
                                              true)) == 0) {
     Map tagValues = new HashMap();
     r = Support.scanValues(source, tagValues);
     String name = (String)tagValues.get("name");
     StringBuffer input = new StringBuffer();
     // Textarea content is gathered up to the closing tag and written as one "<name:content" line.
     while ((r = source.read()) != -1) {
      if (r != '<') {
       input.append((char)r);
       continue;
      }
      if ((r = Support.scanTag(source, "/textarea", false)) <= 0) {
       break;
      }
      while ((r > -1) && (r != '>')) {
       r = source.read();
      }
      if (r == -1) {
       break;
      }
     }
     if (name != null) {
      if (inText) {
       destination.write('\n');
       inText = false;
      }
      Support.writeBytes(destination, "<" + modify(name) + ":" +
                         modify(input.toString()) + "\n", null);
      formFields.addElement(name);
     }
    }
    // Whatever tag was seen, recognised or not, is consumed up to its '>' so no tag text reaches
    // the output.
    while ((r > -1) && (r != '>')) {
     r = source.read();
    }
    if (r == -1) {
     break;
    }
    continue;
   } else if (html && (c == '&')) {
    // An entity is replaced by its character and then handled like any other byte. An entity that
    // yields -1 is dropped, and a failed conversion ends the scan.
    if ((c = Support.convert(source, convertFailed)) == -1) {
     if (convertFailed[0]) {
      break;
     }
     continue;
    }
   }
   if (inFormScope) {
    // Skip contents of form
    if (convertFailed[0]) {
     break;
    }
    continue;
   }
   // Spaces and control bytes are never printed; a run of them between words becomes one space
   // written before the next word.
   boolean printable = c > ' ';
   if (printable) {
    if (!inText) {
     // Line start
     if ((".<>").indexOf(c) != -1) {
      if (convertFailed[0]) {
       break;
      }
      continue;
     }
    } else if (!lastPrintable) {
     // Separate words split by whitespace or tags
     destination.write(' ');
    }
    destination.write(c);
    inText = true;
   }
   lastPrintable = printable;
   if (convertFailed[0]) {
    break;
   }
  }
  // Without a link store nothing is saved and no trailer is written; main uses this to preview a
  // page.
  if (linkStore == null) {
   linkOS.flush();
   return (!direct || !inForm);
  }
  // Each link is saved in the store, then listed after a ".<" header as "<>*", its stored number
  // in base 36, '-' and its label number. A link numbered 1295 with label 1 gives "<>*zz-1";
  // extend skips such starred lines but resolves "<>zz-1".
  if (!linkList.isEmpty()) {
   boolean headerWritten = false;
   int number = 1;
   Enumeration enumeration = linkList.elements();
   while (enumeration.hasMoreElements()) {
    Link link = (Link)enumeration.nextElement();
    linkStore.saveLink(link);
    if (inText) {
     linkOS.write('\n');
     inText = false;
    }
    if (!headerWritten) {
     Support.writeBytes(linkOS, ".<" + '\n', null);
    }
    headerWritten = true;
    Support.writeBytes(linkOS,  "<>*" + Long.toString(link.getNumber(), 36) +
                       "-" + (number++) + '\n', null);
   }
  }
  // Forms are listed as "><-" plus the base-36 stored number and label number, followed by a bare
  // "><" line that ends extend's parse.
  if (!formList.isEmpty()) {
   int number = 1;
   Enumeration enumeration = formList.elements();
   while (enumeration.hasMoreElements()) {
    Form form = (Form)enumeration.nextElement();
    linkStore.saveLink(form);
    if (inText) {
     linkOS.write('\n');
     inText = false;
    }
    Support.writeBytes(linkOS, "><-" + Long.toString(form.getNumber(), 36) +
                       "-" + (number++) + "\n", null);
   }
   if (inText) {
    linkOS.write('\n');
    inText = false;
   }
   Support.writeBytes(linkOS, "><" + "\n", null);
   if (direct) {
    Support.writeBytes(linkOS,  "><R" + (answerLabel != null ? answerLabel :
                                          "Get answer") + '\n', null);
   }
  }
  linkOS.flush();
  // False only when direct is set and the scan stopped while a form was still open.
  return (!direct || !inForm);
 }


 /**
  * Extension method for converting TTML to form or link.
  * @param fields Parsed fields are added to this vector.
  * @return The referenced link or form, or null if none is referenced.
  */
 public static Link extend(LinkStore linkStore, InputStream source,
                           Vector<Object> fields)
                                          throws IOException,
                                                 NamingException,
                                                 ParseException  {
  int c;
  // Maps each form label from "><-" lines to its stored number, so a "><F" choice appearing
  // anywhere can be resolved once input ends.
  Map formNameTo = new HashMap();
  String fieldName = null, formName = null;
  // True after a "<." header, so every chosen option of a multi-choice adds a Field; false after
  // ">.", where the name is cleared after the first chosen option.
  boolean appending = false;
  // -1 means no link reference was found.
  long linkNumber = -1l;
  while ((c = source.read()) != -1) {
   // Lines starting with '<' carry link replies, multi-choice headers and text fields; a lone "<"
   // line is ignored.
   if (c == '<') {
    if ((c = source.read()) == -1) {
     break;
    }
    if (c == '\n') {
     continue;
    } else if (c == '>') {
     if ((c = source.read()) == -1) {
      break;
     }
     if (c == '\n') {
      continue;
     }
     if (c == '*') {
      while ((c = source.read()) != -1 && (c != '\n')) {
       ;
      }
      if (c == -1) {
       break;
      }
      continue;
     }
     // Link reference: number before '-'
     StringBuffer numberBuffer = new StringBuffer();
     // Leading spaces are skipped and the number runs to '-' or end of line. The first reference
     // ends the parse, and the rest of the available input is skipped. An empty number makes
     // parseLong throw NumberFormatException.
     while (c == ' ') {
      c = source.read();
     }
     if (c != -1 && c != '\n') {
      do {
       numberBuffer.append((char)c);
      } while ((c = source.read()) != -1 && (c != '-') && (c != '\n'));
     }
     // Discard rest...
     source.skip(source.available());
     // Base 36 as written by filter: "<>zz-1" gives 1295.
     linkNumber = Long.parseLong(numberBuffer.toString(), 36);
     break;
    } else if (c == '.') {
     StringBuffer fieldBuffer = new StringBuffer();
     while ((c = source.read()) != -1 && (c != '\n')) {
      fieldBuffer.append((char)c);
     }
     if (c == -1) {
      break;
     }
     fieldName = restore(fieldBuffer.toString());
     appending = true;
    } else {
     if (c == '<') {
      if ((c = source.read()) == -1) {
       break;
      } else if (c == '\n') {
       continue;
      }
     }
     StringBuffer fieldBuffer = new StringBuffer();
     fieldBuffer.append((char)c);
     // The name ends at ':'; a line without one is ignored.
     while ((c = source.read()) != -1 && (c != ':') && (c != '\n')) {
      fieldBuffer.append((char)c);
     }
     if (c == -1) {
      break;
     } else if (c == '\n') {
      continue;
     }
     String name = restore(fieldBuffer.toString());
     fieldBuffer.setLength(0);
     // Spaces after the colon are skipped and the rest of the line is the value, so "<qÆx: hello"
     // adds Field "q_x" with "hello".
     while (((c = source.read()) != -1) && (c == ' ') && (c != '\n')) {
      ;
     }
     while (((c != '\n') && (c != -1))) {
      fieldBuffer.append((char)c);
      c = source.read();
     }
     fields.addElement(new Field(name, restore(fieldBuffer.toString()), false));
     if (c == -1) {
      break;
     }
    }
   } else if (c == '>') {
    // Lines starting with '>' can select a form, map form labels, start a single-choice group or
    // end the parse. ">>" lines and other "><" lines such as "><A" or "><R" are skipped.
    if ((c = source.read()) == -1) {
     break;
    }
    if (c == '\n') {
     continue;
    }
    if (c == '>') {
     if ((c = source.read()) == -1) {
      break;
     }
     if (c == '\n') {
      continue;
     }
     // Rest of a >> line is skipped
    } else if (c == '<') {
     if ((c = source.read()) == -1) {
      break;
     }
     if (c == 'F') {
      if ((c = source.read()) == -1) {
       break;
      } else if (c == '\n') {
       continue;
      }
      // Only an unstarred "><F" line names the chosen form. A later one replaces an earlier one, a
      // blank label clears the choice, and starred lines are skipped below.
      if (c != '*') {
       StringBuffer numberBuffer = new StringBuffer();
       do {
        numberBuffer.append((char)c);
       } while ((c = source.read()) != -1 && (c != '\n'));
       formName = numberBuffer.toString().trim();
       if (formName.equals("")) {
        formName = null;
       }
       continue;
      }
     } else if (c == '-') {
      StringBuffer numberBuffer = new StringBuffer();
      while ((c = source.read()) != -1 && (c != '-') && (c != '\n')) {
       numberBuffer.append((char)c);
      }
      if (c == -1) {
       break;
      } else if (c == '\n') {
       continue;
      }
      // The stored number is the base-36 text before the second '-', and the key is the rest of
      // the line: "><-zz-2" maps "2" to 1295.
      Long ln = new Long(Long.parseLong(numberBuffer.toString(), 36));
      numberBuffer.setLength(0);
      while ((c = source.read()) != -1 && (c != '\n')) {
       numberBuffer.append((char)c);
      }
      formNameTo.put(numberBuffer.toString(), ln);
      if (c == -1) {
       break;
      }
      continue;
     } else if (c == '\n') {
      // Discard rest...
      source.skip(source.available());
      // A bare "><" line ends parsing; filter writes one after its form listing.
      break;
     }
    } else if (c == '.') {
     StringBuffer fieldBuffer = new StringBuffer();
     while ((c = source.read()) != -1 && (c != '\n')) {
      fieldBuffer.append((char)c);
     }
     if (c == -1) {
      break;
     }
     fieldName = restore(fieldBuffer.toString());
     appending = false;
     continue;
    }
    while ((c = source.read()) != -1 && (c != '\n')) {
     ;
    }
    if (c == -1) {
     break;
    }
   } else if (c == '\n') {
    continue;
   } else if (c == '.') {
    // Option lines apply only while a group name is set. '#' and '*' mean not chosen, and any
    // other marker chooses the option. Under ">.size", ".> S" adds Field "size" with "S" and
    // clears the name, so a second chosen radio line is ignored.
    if ((c = source.read()) != -1) {
     if (c == '\n') {
      continue;
     } else if (c == '>' && fieldName != null) {
      if ((c = source.read()) != -1) {
       if (c == '\n') {
        continue;
       } else if ((c == '#') || (c == '*')) {
        // Skip options that are not selected
        while ((c = source.read()) != -1 && (c != '\n')) {
         ;
        }
        if (c == -1) {
         break;
        }
       } else {
        StringBuffer fieldBuffer = new StringBuffer();
        while (c == ' ') {
         c = source.read();
        }
        while (c != -1 && c != '\n') {
         fieldBuffer.append((char)c);
         c = source.read();
        }
        fields.addElement(new Field(fieldName,
                                    restore(fieldBuffer.toString()),
                                    false));
        if (c == -1) {
         break;
        }
        if (!appending) {
         fieldName = null;
        }
       }
      } else {
       break;
      }
     } else {
      // Skip the rest of the line
      while ((c = source.read()) != -1 && (c != '\n')) {
       ;
      }
      if (c == -1) {
       break;
      }
     }
    } else {
     // A '.' that is the last byte of the input ends the parse.
     break;
    }
   } else {
    // Plain text lines are skipped whole.
    while (c != '\n' && (c = source.read()) != -1) {
     ;
    }
    if (c == -1) {
     break;
    }
   }
  }
  // A link reference wins over a form choice, and a chosen form label with no "><-" entry raises
  // ParseException.
  if ((linkNumber == -1l) && (formName == null)) {
   return null;
  }
  if (linkNumber != -1l) {
   return linkStore.loadLink(linkNumber, false);
  } else if (formName != null) {
   Long number;
   if ((number = (Long)formNameTo.get(formName)) == null) {
    throw new ParseException("Failed to find form link", 0);
   } else {
    return linkStore.loadLink(number, true);
   }
  } else {
   return null;
  }
 }


 /**
  * Test method.
  */
 public static void main(String args[]) {
  // With a URL argument, fetches it and prints the filtered markup without a link store, treating
  // it as HTML only when Support.getParameters on the content type gives text/html, ignoring case.
  // Otherwise it parses markup from standard input and prints the collected fields.
  try {
   if (args.length > 0 ) {
    URLConnection urlc = (new URL(args[0])).openConnection();
    urlc.setUseCaches(false);
    String contentType = urlc.getContentType();
    CellularEngine.filter(null, urlc.getInputStream(), System.out,
                          urlc.getURL(), false, ((contentType != null) &&
                          (Support.getParameters(contentType, null).
                           equalsIgnoreCase("text/html"))));
   } else {
    Vector linksAndForms = new Vector();
    extend(null, System.in, linksAndForms);
    System.out.println("fields=" + linksAndForms);
   }
   System.out.flush();
  } catch (Exception e) {
   e.printStackTrace();
  }
 }
}
