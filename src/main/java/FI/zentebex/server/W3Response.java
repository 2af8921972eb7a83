/*
 * Collects a servlet's response body in a buffer, runs the conversion steps registered for its
 * content type, and decides the head before any body byte leaves. Writes through output or the
 * writer land in buf; check sends them once bufferSize is reached, unless steps are pending.
 * commit settles Not Modified, Content-Length, byte ranges and chunked or connection-delimited
 * framing, then calls complete on the request. filter hands buf to each pending step's servlet in
 * turn, and close finishes with the whole remaining body. Status and header setters do nothing
 * during an include or after commit.
 */
package FI.zentebex.server;

import FI.zentebex.ChunkedOutputStream;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Step;
import FI.zentebex.common.Support;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a W3Request. The body is buffered while the conversion
 * steps of its content type are pending or while it fits in the buffer;
 * then the head goes out with Content-Length, or the body follows chunked
 * (HTTP/1.1) or up to the end of the connection. Not Modified and byte
 * ranges are answered here.
 */
public class W3Response implements HttpServletResponse {

  /**
   * Separates the parts of a multipart/byteranges body and ends it with a closing delimiter.
   */
  static final String BOUNDARY = "W3ByteRanges";

  W3Request w3request;
  /**
   * Holds body bytes not yet sent; send moves them to body and empties it.
   */
  ByteArrayOutputStream buf = new ByteArrayOutputStream();
  int bufferSize = Support.bufferLength;
  /** Where the body goes once committed, null when it has none. */
  OutputStream body;
  ChunkedOutputStream chunked;
  RangeOutputStream ranges;
  /** Conversion steps of the content type, and how many have been run. */
  Vector<Step> steps;
  /**
   * Index of the next step to run; filter increments it before the step's servlet writes.
   */
  int done = 0;
  boolean committed = false, closed = false, stepsChecked = false;
  /** Set after sendError and sendRedirect: later output is dropped. */
  boolean finished = false;
  /** Nesting of includes: the included servlets may not change the head. */
  int includes = 0;
  /** Body bytes sent. */
  long count = 0;
  String contentType, characterEncoding;
  Locale locale;
  PrintWriter writer;

  /**
   * After sendError or sendRedirect set finished, writes are dropped; otherwise they are buffered
   * and may trigger a send.
   */
  ServletOutputStream output = new ServletOutputStream() {
    public void write(int b) throws IOException {
      if (finished) return;
      buf.write(b);
      check();
    }
    public void write(byte[] b, int off, int len) throws IOException {
      if (finished) return;
      buf.write(b, off, len);
      check();
    }
  };

  W3Response(W3Request w3request) {
    this.w3request = w3request;
  }

  /**
   * Sends the buffer when it is full and no conversion is pending.
   */
  void check() throws IOException {
    // While steps are pending, the buffer grows past bufferSize, because a conversion needs the
    // whole body.
    if (buf.size() >= bufferSize && !pending()) {
      if (!committed) commit(false);
      send();
    }
  }

  void send() throws IOException {
    if (body != null) {
      // With no body stream (304, 204, 416, status below 200, or HEAD), the bytes are discarded
      // but still cleared, and count leaves them out.
      buf.writeTo(body);
      count += buf.size();
    }
    buf.reset();
  }

  /**
   * Tells whether conversion steps are still to be run on the body: those of
   * the content type of a successful response that either always apply or
   * (marked start) convert to a type the client accepts.
   */
  boolean pending() {
    // If status or content type is not yet set, stepsChecked stays false, and a later call
    // computes the list.
    if (!stepsChecked && w3request.status == SC_OK && contentType != null) {
      stepsChecked = true;
      Vector<Step> all = W3Server.filters.get(Support.getParameters(contentType, null).toLowerCase());
      String accept = w3request.getHeader("accept");
      if (all != null) {
        steps = new Vector<Step>();
        for (Step step : all) {
          // A start step is kept only when the Accept header contains its mimeName, ignoring case;
          // with no Accept header it is dropped.
          if (step.start && (accept == null || accept.toLowerCase().indexOf(step.mimeName.toLowerCase()) == -1)) continue;
          steps.addElement(step);
        }
      }
    }
    return steps != null && done < steps.size();
  }

  /**
   * Runs the pending conversion steps, each with method FILTER and the
   * output of the previous one as its request body.
   */
  void filter() throws ServletException, IOException {
    // Each step's servlet writes into this same response. Once the last step has started, pending
    // is false, so its output may commit and the loop ends.
    while (!committed && pending()) {
      Step step = steps.get(done++);
      // The writer is flushed so that its characters are in buf before the bytes are taken.
      if (writer != null) writer.flush();
      w3request.filter(contentType, buf.toByteArray());
      buf.reset();
      // The writer and type are dropped so the next servlet makes a writer with its own encoding.
      // Headers describing the old body are removed because the converted body differs.
      writer = null;
      contentType = characterEncoding = null;
      String[] names = {"Content-Type", "Content-Length", "ETag", "Last-Modified", "Accept-Ranges"};
      for (int i = 0; i < names.length; i++) w3request.responseHeaderList.remove(names[i]);
      step.w3servlet.getServlet().service(w3request, this);
    }
  }

  /**
   * Decides the status and the framing of the body and sends the head.
   * @param finishing the whole body is in the buffer
   */
  void commit(boolean finishing) throws IOException {
    W3Request r = w3request;
    boolean head = "HEAD".equals(r.store.method);
    if (r.status == SC_OK) {
      long since = -1;
      try {
        since = r.getDateHeader("if-modified-since");
      } catch (IllegalArgumentException e) {
      }
      String modified = getHeader("last-modified");
      Date date = modified != null ? Support.parse(modified) : null;
      // Dates are compared in whole seconds: Last-Modified 10:00:00.700 against If-Modified-Since
      // 10:00:00 gives 304. An unparsable If-Modified-Since header leaves since at -1.
      if (since != -1 && date != null && date.getTime() / 1000 <= since / 1000) {
        r.status = SC_NOT_MODIFIED;
        r.responseHeaderList.remove("Content-Length");
      }
    }
    // Only when the whole body is in hand, and only for a status that carries a body, is the
    // length known.
    if (finishing && getHeader("content-length") == null && r.status >= 200 && r.status != SC_NO_CONTENT
        && r.status != SC_NOT_MODIFIED) setContentLength(buf.size());
    // range needs the Content-Length set just above.
    if (r.status == SC_OK && !head) range();
    if (r.status == SC_NOT_MODIFIED || r.status == SC_NO_CONTENT || r.status == SC_REQUESTED_RANGE_NOT_SATISFIABLE || r.status < 200 || head) buf.reset();
    else {
      if (getHeader("content-length") == null) {
        // The protocol is compared as a string, so "HTTP/1.0" gets no chunking. Without a length
        // or chunking, the closed connection marks the end of the body.
        if (!r.mobile && r.protocol.compareTo("HTTP/1.1") >= 0) {
          r.responseHeaderList.replace(new Header("Transfer-Encoding", "chunked"));
          body = chunked = new ChunkedOutputStream(r.out);
        }
        else r.keepAlive = false;
      }
      if (body == null) body = r.out;
      // The placeholder from range had no stream; it is rebuilt around the real body, keeping its
      // ranges and part heads.
      if (ranges != null) body = ranges = new RangeOutputStream(body, ranges.ranges, ranges.heads);
    }
    committed = true;
    r.complete();
  }

  /**
   * Answers a Range request of a complete entity with 206 and its ranges,
   * several as a multipart/byteranges body, or 416 when none is satisfiable.
   */
  void range() {
    W3Request r = w3request;
    String range = r.getHeader("range"), ifRange = r.getHeader("if-range"), length = getHeader("content-length");
    // The request is served in full unless the Range field starts with "bytes=", the length is
    // known, and any If-Range exactly equals the ETag or Last-Modified value.
    if (range == null || length == null || !range.trim().startsWith("bytes=")
        || (ifRange != null && !ifRange.equals(getHeader("etag")) && !ifRange.equals(getHeader("last-modified")))) return;
    int total = Integer.parseInt(length.trim());
    TreeSet<ByteRange> set = new TreeSet<ByteRange>(new ByteRangeComparator());
    StringTokenizer st = new StringTokenizer(range.substring(range.indexOf('=') + 1), ",");
    try {
      while (st.hasMoreTokens()) {
        String s = st.nextToken().trim();
        int i = s.indexOf('-');
        ByteRange byteRange = new ByteRange();
        // Suffix range: with total 1000, "-300" gives 700 to 999, and "-5000" gives 0 to 999.
        if (i == 0) byteRange.firstBytePos = Math.max(0, total - Integer.parseInt(s.substring(1)));
        else byteRange.firstBytePos = Integer.parseInt(s.substring(0, i));
        // "500-" runs to 999, and "0-2000" is clamped to 999. A token without '-' throws inside
        // substring and so ends up ignored.
        byteRange.lastBytePos = i <= 0 || i == s.length() - 1 ? total - 1 : Math.min(total - 1, Integer.parseInt(s.substring(i + 1)));
        // A range that starts past the end is dropped: "1500-" with total 1000 gives first 1500 >
        // last 999.
        if (byteRange.firstBytePos <= byteRange.lastBytePos) set.add(byteRange);
      }
    } catch (RuntimeException e) {
      // a malformed Range field is ignored
      return;
    }
    if (set.isEmpty()) {
      // With no satisfiable range, the answer is 416 with length 0, and commit then drops the
      // buffered body.
      r.status = SC_REQUESTED_RANGE_NOT_SATISFIABLE;
      setHeader("Content-Range", "bytes */" + total);
      setContentLength(0);
      return;
    }
    r.status = SC_PARTIAL_CONTENT;
    ByteRange[] array = set.toArray(new ByteRange[set.size()]);
    String[] heads = null;
    if (array.length == 1) {
      setHeader("Content-Range", "bytes " + array[0].firstBytePos + "-" + array[0].lastBytePos + "/" + total);
      // For example, 0-499 of 1000 gives "bytes 0-499/1000" and Content-Length 500.
      setContentLength(array[0].lastBytePos - array[0].firstBytePos + 1);
    }
    else {
      heads = new String[array.length];
      // The length starts with the closing delimiter and adds each part head and range size,
      // matching what RangeOutputStream writes.
      int size = ("\r\n--" + BOUNDARY + "--\r\n").length();
      for (int i = 0; i < array.length; i++) {
        heads[i] = "\r\n--" + BOUNDARY + "\r\n" + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
          + "Content-Range: bytes " + array[i].firstBytePos + "-" + array[i].lastBytePos + "/" + total + "\r\n\r\n";
        size += heads[i].length() + array[i].lastBytePos - array[i].firstBytePos + 1;
      }
      setHeader("Content-Type", "multipart/byteranges; boundary=" + BOUNDARY);
      setContentLength(size);
    }
    // A placeholder with no stream; commit wraps the real body with these ranges.
    ranges = new RangeOutputStream(null, array, heads);
  }

  /**
   * Passes on only the bytes inside the ranges, each preceded by its part
   * head when there are several.
   */
  static class RangeOutputStream extends FilterOutputStream {
    ByteRange[] ranges;
    String[] heads;
    int index = 0;
    /**
     * Offset in the full, unranged body of the next byte written.
     */
    long position = 0;

    RangeOutputStream(OutputStream out, ByteRange[] ranges, String[] heads) {
      super(out);
      this.ranges = ranges;
      this.heads = heads;
    }

    public void write(int b) throws IOException {
      write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      while (len > 0) {
        while (index < ranges.length && position > ranges[index].lastBytePos) index++;
        if (index == ranges.length) break;
        ByteRange range = ranges[index];
        int n;
        // Bytes before the current range are consumed without being written.
        if (position < range.firstBytePos) n = (int)Math.min(len, range.firstBytePos - position);
        else {
          // With ranges 0-1 and 5-6, a 10-byte write sends head, bytes 0-1, head, bytes 5-6; bytes
          // 2-4 and 7-9 are skipped.
          if (position == range.firstBytePos && heads != null) Support.writeBytes(out, heads[index], null);
          n = (int)Math.min(len, range.lastBytePos + 1 - position);
          out.write(b, off, n);
        }
        position += n;
        off += n;
        len -= n;
      }
    }

    public void close() throws IOException {
      // Writes the closing delimiter of a multipart body; the underlying stream is left open.
      if (heads != null) Support.writeBytes(out, "\r\n--" + BOUNDARY + "--\r\n", null);
    }
  }

  /**
   * Finishes the response: sends the head if not yet sent, the rest of the
   * body and its end.
   */
  void close() throws IOException {
    // A second close does nothing.
    if (closed) return;
    if (writer != null) writer.flush();
    if (!committed) commit(true);
    send();
    closed = true;
    // The closing delimiter goes through the chunked stream, so it is written before the last
    // chunk.
    if (ranges != null) ranges.close();
    if (chunked != null) chunked.close();
    w3request.out.flush();
  }

  /* ----- HttpServletResponse ----- */

  public void addCookie(Cookie cookie) {
    addHeader("Set-Cookie", OwnURLConnection.cookieSetHeader(cookie));
  }

  public boolean containsHeader(String name) {
    return w3request.responseHeaderList.hasHeader(name);
  }

  public String encodeURL(String url) {
    return url;
  }

  public String encodeRedirectURL(String url) {
    return url;
  }

  public String encodeUrl(String url) {
    return url;
  }

  public String encodeRedirectUrl(String url) {
    return url;
  }

  /**
   * Replaces the body with an HTML page telling the status.
   */
  public void sendError(int status, String message) throws IOException {
    // An included servlet cannot replace the page; the call is ignored.
    if (includes > 0) return;
    if (committed) throw new IllegalStateException("Response already committed");
    resetBuffer();
    // Clearing steps and marking them checked keeps the error page from being converted.
    steps = null;
    stepsChecked = true;
    setStatus(status);
    setContentType("text/html");
    // When no message is given, the reason phrase for the status is used.
    String text = status + " " + Support.htmlString(message != null ? message : W3Request.reason(status));
    Support.writeBytes(buf, "<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1></body></html>\r\n", null);
    finished = true;
  }

  public void sendError(int status) throws IOException {
    sendError(status, null);
  }

  public void sendRedirect(String location) throws IOException {
    if (includes > 0) return;
    if (committed) throw new IllegalStateException("Response already committed");
    resetBuffer();
    setStatus(SC_FOUND);
    // The location is resolved against the request URL, so a relative path becomes an absolute
    // URL.
    setHeader("Location", new URL(w3request.url, location).toExternalForm());
    finished = true;
  }

  public void setDateHeader(String name, long date) {
    // The formatter is shared, so each use holds its lock.
    synchronized (Support.dateFormat) {
      setHeader(name, Support.dateFormat.format(new Date(date)));
    }
  }

  public void addDateHeader(String name, long date) {
    synchronized (Support.dateFormat) {
      addHeader(name, Support.dateFormat.format(new Date(date)));
    }
  }

  public void setHeader(String name, String value) {
    // Headers with an empty name are refused; getHeaderNames leaves them out.
    if (includes > 0 || committed || name.equals("")) return;
    // Content-Type goes through setContentType so the contentType field, the charset and the step
    // check stay consistent.
    if (name.equalsIgnoreCase("content-type")) setContentType(value);
    else w3request.responseHeaderList.replace(new Header(name, value));
  }

  public void addHeader(String name, String value) {
    if (includes > 0 || committed || name.equals("")) return;
    if (name.equalsIgnoreCase("content-type")) setContentType(value);
    else w3request.responseHeaderList.append(new Header(name, value));
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public void setStatus(int status) {
    if (includes == 0 && !committed) w3request.status = status;
  }

  public void setStatus(int status, String message) {
    setStatus(status);
  }

  public int getStatus() {
    return w3request.status;
  }

  public String getHeader(String name) {
    return w3request.responseHeaderList.getHeaderValue(name);
  }

  public Collection<String> getHeaders(String name) {
    Vector<String> values = new Vector<String>();
    for (Header header : w3request.responseHeaderList)
      if (header.getName().equalsIgnoreCase(name)) values.addElement(header.getValue());
    return values;
  }

  public Collection<String> getHeaderNames() {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    for (Header header : w3request.responseHeaderList)
      if (!header.getName().equals("")) names.add(header.getName());
    return names;
  }

  /* ----- ServletResponse ----- */

  public String getCharacterEncoding() {
    return characterEncoding != null ? characterEncoding : "ISO-8859-1";
  }

  public String getContentType() {
    return contentType;
  }

  public ServletOutputStream getOutputStream() {
    // what the writer holds comes first, as in an SSI page calling a servlet
    if (writer != null) writer.flush();
    return output;
  }

  public PrintWriter getWriter() {
    if (writer == null) {
      String encoding = Support.getCharacterEncoding(getCharacterEncoding());
      try {
        // If Support gives no Java name for the encoding, ISO 8859-1 is used.
        writer = new PrintWriter(new OutputStreamWriter(output, encoding != null ? encoding : "8859_1"));
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e.toString());
      }
    }
    return writer;
  }

  public void setCharacterEncoding(String encoding) {
    // The encoding is fixed once a writer exists. Re-applying the content type adds the new
    // charset to it.
    if (includes > 0 || committed || writer != null) return;
    characterEncoding = encoding;
    if (contentType != null) setContentType(contentType);
  }

  public void setContentLength(int length) {
    setIntHeader("Content-Length", length);
  }

  public void setContentType(String type) {
    // a conversion step gives the target type of its step
    if (includes > 0 || committed || type == null
        || steps != null && done > 0 && !Support.getParameters(type, null).equalsIgnoreCase(steps.get(done - 1).mimeName)) return;
    Map<String, String> params = new HashMap<String, String>();
    Support.getParameters(type, params, true);
    if (params.get("charset") != null) {
      // A charset in the type becomes the encoding unless a writer already encodes with another
      // one.
      if (writer == null) characterEncoding = params.get("charset");
    }
    else if (characterEncoding != null && type.toLowerCase().startsWith("text/")) type += "; charset=" + characterEncoding;
    contentType = type;
    w3request.responseHeaderList.replace(new Header("Content-Type", type));
  }

  public void setBufferSize(int size) {
    // The buffer size only grows; a smaller request keeps the current size.
    if (size > bufferSize) bufferSize = size;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void flushBuffer() throws IOException {
    if (writer != null) writer.flush();
    // While a conversion is pending, the body must stay whole, so nothing is sent.
    if (pending()) return;
    if (!committed) commit(false);
    send();
    if (body != null) body.flush();
  }

  public boolean isCommitted() {
    return committed;
  }

  public void resetBuffer() {
    if (committed) throw new IllegalStateException("Response already committed");
    buf.reset();
    writer = null;
  }

  public void reset() {
    resetBuffer();
    // Resets the status, a fresh header list, the type, and the step state, so pending computes
    // the steps anew.
    w3request.status = SC_OK;
    w3request.responseHeaderList = new HeaderList();
    w3request.responseHeaderList.append(new Header("", ""));
    contentType = characterEncoding = null;
    steps = null;
    stepsChecked = finished = false;
    done = 0;
  }

  public void setLocale(Locale locale) {
    if (includes > 0 || committed) return;
    this.locale = locale;
    setHeader("Content-Language", locale.toLanguageTag());
  }

  public Locale getLocale() {
    return locale != null ? locale : Locale.getDefault();
  }

}
