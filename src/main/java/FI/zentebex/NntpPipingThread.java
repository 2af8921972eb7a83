/*
 * Renders an NNTP group listing, a server's group list or a single article as HTML into the piping
 * output. In list mode with a group name, it walks article indexes from uc.last down to uc.first
 * and fetches each header through its own client. Once an article is older than the newest item in
 * msgVec, it switches to replaying cached items from msgVec, writing caption rows or fully decoded
 * bodies. In list mode without a group, it reads one group per line from source and writes
 * numbered links. Otherwise it hands the article to uc.decode; on failure it closes and wakes the
 * input stream and deletes a partially written entity.
 */
package FI.zentebex;

import FI.zentebex.common.CharacterDecoder;
import FI.zentebex.common.EntityArchive;
import FI.zentebex.common.EntityCache;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Piping thread class for NNTP servers
 */
class NntpPipingThread extends MsgPipingThread {
  /**
   * Character decoder handed to Support.decodeBody and uc.decode when article bodies are turned
   * into HTML.
   */
  CharacterDecoder decoder;

  /**
   * articleID picks the article in content mode and names its cache path; groupName chooses
   * between listing one group's articles and listing all groups, and is overwritten for each line
   * while listing groups; dateValue and to are only echoed as hidden mobile form fields.
   */
  String articleID = null, dateValue = null, groupName = null, to = null;
  /**
   * list selects listing output over article contents; only is echoed as a hidden mobile form
   * field.
   */
  boolean list = false, only = false;
  OwnNntpClient nntpClient;

  /**
   * Constructor
   */
  NntpPipingThread(OwnNntpURLConnection uc) {
    super(uc);
    cachePath = uc.cachePath;
    host = uc.host;
    // Header fetches in this thread go through a clone of the connection's client rather than the
    // connection's own client object.
    nntpClient = (OwnNntpClient)uc.nntpClient.clone();
    query = uc.query;
  }
  
  /**
   * Read and decode NNTP message asynchronously
   */
  public void run() {
    try {
      if (list) {
        if (groupName != null) {
          // The servlet path table is passed to the HTML stream only when a sender address is
          // given.
          OutputStream htmlOut = Support.getHtmlOutputStream(out, from != null ? uc.servletPathTable : null, uc.charsetName);
          String[] addrInfo = new String[2], minorAddrInfo = new String[2];
          // The port is appended only when the URL names one explicitly (-1 means none), so port
          // 119 yields "host:119" before URL-encoding.
          String encodedHost = URLEncoder.encode(host + (uc.getURL().getPort() != -1 ? ":" + uc.getURL().getPort() : ""), uc.charsetName);
          String encodedGroup = URLEncoder.encode(groupName, uc.charsetName);
          String htmlGroupName = Support.htmlString(groupName);
          String encodedFrom = from != null ? URLEncoder.encode(from, uc.charsetName) : "";
          // Personal part of the sender's own address, later passed to uc.getOthers when working
          // out the other recipients of each article.
          String fromPersonal = from != null ? uc.getAddress(addrInfo, from, host)[0] : null;
          // Query fields that every article link built below starts with.
          String sourceMandatoryFields = "host=" + encodedHost + "&from=" + encodedFrom + "&group=" + encodedGroup;
          writeBytes("<html><head>\n<style type=\"text/css\">\nspan.listcolumn0"
                     + " { width: 20em; clear: left; float: left }\n"
                     + "span.listcolumn { width: 10em; float: left }\n</style>\n<title>" + htmlGroupName
                     + "</title></head><body>\n<base target=\"message\">\n"
                     + "<h1>" + MessageFormat.format(uc.messages.getString("articlesInGroup"),
                     htmlGroupName) + "</h1>\n");
          
          // option field and Main link
          if (!contents) {
            // Mobile output collects articles into a select form, servlet output gets Main and
            // all-contents links, and plain output gets neither.
            if (mobile) {
              // mobile device
              writeBytes("<form action=\"" + path + "\" method=get>\n");
              writeBytes("<select name=item>\n");
            } else if (servlet) {
              // servlet
              writeBytes("<a href=\"" + path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) + (query != null ? "?" + query + "&" : "?") + "new=\" target=_top>" + uc.messages.getString("main") + "</a><br>\n<a href=\"" + path + (query != null ? "?" + query + "&" : "?") + "contents=\" target=_top>" + uc.messages.getString("getAllContents") + "</a><br>\n<hr>\n");
            }
          }
          
          // read message headers into HeaderList
          int n = -1;
          // Date of the last cached item in msgVec, or 0 when the cache is empty or the date
          // cannot be parsed; fetched articles older than this switch the loop to cached items.
          long lastChangeMillis = 0;
          if (!msgVec.isEmpty()) {
            Date date;
            MsgItem message = (MsgItem)msgVec.lastElement();
            lastChangeMillis = (date = uc.parse(message.headerList.getHeaderValue("date"))) == null ? 0 : date.getTime();
          }
          // One MsgItem is reused for every fetched header until the loop switches to cached
          // items.
          MsgItem message = new MsgItem();
          boolean fill = false;
          int count = 0;
          // n starts at the last cached item; once fill is set, the loop also ends when n drops
          // below 0, even if indexes remain.
          for (n = msgVec.size() - 1, uc.index0 = uc.last;
               uc.index0 >= uc.first && (!fill || n >= 0);
               uc.index0--) {
            HeaderList articleHeaderList = null, headerList = new HeaderList();

            // fill from cache or fetch header list
            if (fill) {
              // Cached items are replayed from the back of msgVec, while uc.index0 keeps counting
              // down.
              message = (MsgItem)msgVec.elementAt(n--);
              articleHeaderList = message.headerList;
            } else {
              message.index = uc.index0;
              // A null header list skips this index entirely.
              articleHeaderList = uc.getHeader(nntpClient, message);
            }

            // The article is listed if uc.getHeader accepts its headers, or always when forward is
            // set.
            if (articleHeaderList != null &&
                (uc.getHeader(null, articleHeaderList, headerList, false) || forward)) {
              String value;
              Date date = null;
              // Encoded message ID used for cache file names and link paths; articles without one
              // get no link and no body.
              String messageID = message.msgId != null ? Support.encode(message.msgId, null) : null;

              // stop at articles older than the given time
              if ((value = articleHeaderList.getHeaderValue("date")) != null &&
                  (date = uc.parse(value)) != null &&
                  time != 0 && date.getTime() < time) {
                // Ends the whole listing, not only this article; time 0 disables the check, and a
                // missing or unparsable date never stops it.
                break;
              }

              // continue from cached items once older than the last change
              if (!fill && useCaches) {
                // Example: with the last cached item dated 1000 ms and this article's time 900 ms,
                // fill becomes true; this article is still written and later entries come from
                // msgVec.
                if (message.time > 0 && message.time < lastChangeMillis) {
                  fill = true;
                } else if (messageID != null) {
                  // update cache
                  OwnFile headerFile = new OwnFile(cachePath + messageID + "_");
                  // The header file is the message ID plus "_" in the cache directory and is
                  // written only when absent, so an existing copy is never rewritten.
                  if (!headerFile.exists()) {
                    java.io.OutputStream out = new BufferedOutputStream(new FileOutputStream(headerFile));
                    Support.sendHeaderList(out, articleHeaderList);
                    out.close();
                  }
                }
              }

              // list message captions or full contents
              writeBytes("<!--start-->");
              if (contents) {
                try {
                  // A failed fetch is logged and the article skipped; count is not incremented and
                  // no end marker follows.
                  source = uc.getEntity(uc.networkClient, message);
                } catch (IOException ioExc) {
                  uc.log(getClass().getName(), ioExc);
                  continue;
                }
                if (header) {
                  // send rendered header
                  Support.writeHeader(out, htmlOut, articleHeaderList, uc.charsetName, true);
                }

                // decode message and send body
                if (messageID != null) {
                  // A jar client feeds the source directly and stores parts in an EntityArchive;
                  // other clients wrap it in a FeederInputStream and use an EntityCache, with part
                  // names prefixed "index/messageID/".
                  Support.decodeBody(uc.networkClient instanceof OwnJarClient ? source :
                                     new FeederInputStream(uc, source, uc.networkClient),
                                     out, htmlOut, articleHeaderList, headerList,
                                     decoder, uc.charsetName,
                                     message.index + "/" + messageID + "/",
                                     uc.networkClient instanceof OwnJarClient ?
                                     new EntityArchive(cachePath + messageID) :
                                     new EntityCache(cachePath + messageID),
                                     true, true, false, null);
                }
                htmlOut.write('\n');
                htmlOut.flush();
              } else if (!mobile) {
                // Fills addrInfo; addrInfo[1] becomes the link text below, falling back to the
                // group name.
                String email = uc.getAddress(articleHeaderList, addrInfo, host);
                uc.getOthers(articleHeaderList, fromPersonal, addrInfo[1], host, minorAddrInfo);
                String addrList;
                // Groups in Newsgroups other than the current one are collected, blanks dropped,
                // and put in front of the also-to list.
                if ((value = articleHeaderList.getHeaderValue("newsgroups")) != null) {
                  StringBuffer newAlsoTo = new StringBuffer();
                  StringTokenizer st = new StringTokenizer(value, ",");
                  while (st.hasMoreTokens()) {
                    String group;
                    if (!(group = st.nextToken().trim()).equals("") &&
                        !group.equals(groupName)) {
                      if (newAlsoTo.length() > 0) {
                        newAlsoTo.append(',');
                      }
                      newAlsoTo.append(group);
                    }
                  }
                  // Example: "comp.a, comp.b" read in comp.a with also-to "x" gives "comp.b,x".
                  if (newAlsoTo.length() > 0) {
                    minorAddrInfo[0] = minorAddrInfo[0] != null ?
                      (newAlsoTo.toString() + "," + minorAddrInfo[0]) :
                      newAlsoTo.toString();
                  }
                }
                // Replies go to the current group first, then the sender's address if one was
                // found.
                if (email != null) {
                  addrList = groupName + "," + email;
                } else addrList = groupName;
                // Flags such as auto and header are passed as empty-valued parameters whose
                // presence alone carries the meaning.
                String urlString = path + uc.index0 + (messageID != null ? ("/" + messageID) : "") + "?" + sourceMandatoryFields + "&to=" + URLEncoder.encode(addrList, uc.charsetName) + "&subject=" + (uc.subject != null ? URLEncoder.encode(uc.subject, uc.charsetName) : "") + (minorAddrInfo[0] != null ? ("&alsoto=" + URLEncoder.encode(minorAddrInfo[0], uc.charsetName)) : "") + (minorAddrInfo[1] != null ? ("&alsocc=" + URLEncoder.encode(minorAddrInfo[1], uc.charsetName)) : "") + (signEncoded != null ? ("&sign=" + signEncoded) : "") + (auto ? "&auto=" : "") + (header ? "&header=" : "");
                writeBytes("<span class=\"listcolumn0\">");
                // The caption gets a link only when the article has a message ID; the forward flag
                // is added to this link alone.
                uc.writeLine(out, date, articleHeaderList.getHeaderValue("lines"),
                             messageID != null ? (urlString + (forward ? "&forward=" : "")) : null,
                             target, uc.subject != null ? Support.htmlString(uc.subject) : "(Untitled)",
                             uc.charsetName, mobile);
                // In servlet mode with a sender, the name links to the composition form; without a
                // sender it links to the group's news: URL.
                writeBytes((servlet ? ("<a href=\"" + (from != null ? (urlString + "&form=\" target=composition>") : ("news:" + groupName + "\">"))) : "") + (addrInfo[1] != null ? Support.htmlString(addrInfo[1]) : htmlGroupName) + (servlet ? "</a>" : ""));
                if ((value = articleHeaderList.getHeaderValue("organization")) != null &&
                    !(value = value.trim()).equals("")) {
                  // Organization is MIME-word decoded and appended after the name.
                  Support.writeBytes(htmlOut, ", " + Support.decodeWords(value) + "\000", uc.charsetName);
                }
                writeBytes("<br>\n<hr>\n");
              } else {
                // mobile device
                writeBytes("<option value=\"" + (uc.subject != null ? (uc.subject = Support.htmlString(uc.subject)) : "(Untitled)") + '-' + Integer.toString(uc.index0, 36) + "\">" + (addrInfo[1] != null ? Support.htmlString(addrInfo[1]) : (addrInfo[0] != null ? (Support.htmlString(addrInfo[0]) + ' ') : "")) + (uc.subject != null ? uc.subject : ""));
              }
              writeBytes("\n<!--end-->");
              // Counts only the entries that were actually written.
              count++;
            }
          }
          // ending
          if (!contents && mobile) {
            // mobile device
            writeBytes("</select></form>");
          }
          // Total of written entries, not of indexes scanned.
          writeBytes(MessageFormat.format(uc.messages.getString("numberArticles"), new Long(count)) + "</body></html>");
        } else {
          String line;
          String encodedHost = URLEncoder.encode(host + (uc.getURL().getPort() != -1 ? ":" + uc.getURL().getPort() : ""), uc.charsetName);

          // list newsgroups
          writeBytes("<html><head>\n<style type=\"text/css\">\nspan.listcolumn0" +
                     " { width: 10em; clear: left; float: left }\n" +
                     "span.listcolumn1 { width: 15em; float: left }\n" +
                     "span.listcolumn { width: 15em; float: left }\n" +
                     "</style>\n<title>" + host + "</title></head><body>\n<base target=\"_blank\">\n" +
                     "<h1>" + MessageFormat.format(uc.messages.getString("groupsInHost"), host) +
                     "</h1>\n");
          // "new=" is appended once here so the Main link and every group link carry it.
          query = (query != null ? (query + "&") : "") + "new=";
          if (mobile) {
            // mobile device
            writeBytes("<form action=\"" + path + "\" method=get>\n<input name=ask type=hidden value=\"\">\n");
            if (dateValue != null) {
              writeBytes("<input name=date type=hidden value=\"" + Support.htmlString(dateValue) + "\">\n");
            }
            if (from != null) {
              writeBytes("<input name=from type=hidden value=\"" + Support.htmlString(from) + "\">\n");
            }
            if (only) {
              writeBytes("<input name=only type=hidden value=on>\n");
            }
            if (to != null) {
              writeBytes("<input name=to type=hidden value=\"" + Support.htmlString(to) + "\">\n");
            }
            writeBytes("<select name=\"group\">\n");
          } else if (servlet) {
            // servlet
            writeBytes("<a href=\"" + path.substring(0, path.lastIndexOf('/', path.length() - 1) + 1) + "?" + query + "\" target=_top>" + (uc.messages.getString("main")) + "</a><p>\n");
          }
          // Each line holds a group name followed by two article numbers; i numbers the groups
          // from 1.
          for (int i = 1; (line = Support.readLine(source)) != null; i++) {
            StringTokenizer st = new StringTokenizer(line);
            // Reuses groupName for the current line's group.
            groupName = st.nextToken();
            writeBytes("<!--start-->");
            if (!mobile) {
              // not mobile device
              writeBytes("<span class=\"listcolumn0\">" + String.valueOf(i) + ".</span>\n");
              String articles;
              try {
                // Article count is first minus second plus one, e.g. "comp.x 120 101 y" gives 20;
                // non-numeric values show "-".
                articles = String.valueOf(Integer.parseInt(st.nextToken()) - Integer.parseInt(st.nextToken()) + 1);
              } catch (NumberFormatException nfe) {
                articles = "-";
              }
              writeBytes("<span class=\"listcolumn1\">" + articles + "</span>\n<span class=\"listcolumn\"><a href=\"" + path +
                         "?host=" + encodedHost + "&group=" + URLEncoder.encode(groupName, uc.charsetName) +
                         "&" + query +
                         "\">" + Support.htmlString(groupName) + "</a></span>");
            } else {
              // mobile device
              writeBytes("<option>" + Support.htmlString(groupName));
            }
            writeBytes("<br>\n<!--end-->");
          }
          if (mobile) {
            // mobile device
            writeBytes("</select></form>");
          }
          writeBytes("</body></html>");
        }
      } else {
        // get contents
        uc.decode(source, out, nntpClient, headerList, headerFields, decoder,
                  cachePath + Support.encode(articleID, null),
                  servlet ? (path + "?" + query) : null, path,
                  header, false, from != null, !plain);
      }
      // Closing out ends the piped output; the entity is marked read-only only after a successful
      // run.
      out.close();
      if (entity != null) {
        entity.setReadOnly();
      }
    } catch (Exception exc) {
      try {
        if (in != null) {
          // Closing under the stream's lock and notifying wakes any reader waiting on it instead
          // of leaving it blocked.
          synchronized (in) {
            in.close();
            in.notifyAll();
          }
        }
      } catch (IOException ioExc) {
      } finally {
        if (entity != null) {
          try {
            // Partial entity output is closed and deleted; IOExceptions here are ignored so the
            // original failure is still logged.
            entityOut.close();
            entity.delete("");
          } catch (IOException ioExc) {
          }
        }
        uc.log(getClass().getName(), exc);
      }
    }
  }
}
