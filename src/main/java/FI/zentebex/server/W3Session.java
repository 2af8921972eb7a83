/*
 * Keeps one client's session for the context: creation and last-access times, an inactivity limit
 * in seconds, attributes, and the FORM login data. Each request calls access() to refresh the
 * session. invalidate() marks the session invalid and removes it from the context's session map
 * under its id, after which access() returns false.
 */
package FI.zentebex.server;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session of a client, kept by the context under its id.
 */
public class W3Session implements HttpSession {

  W3Context w3context;
  String id;
  long creationTime, lastAccessedTime;
  /**
   * Seconds; 1800 is thirty minutes. A negative value turns off expiry in access().
   */
  int maxInactiveInterval = 1800;
  boolean isNew = true, valid = true;
  Map<String, Object> attributes = new HashMap<String, Object>();
  /** Principal and account of a FORM login, and the page to return to after it. */
  public Principal principal;
  public String accountName, uri;

  public W3Session(W3Context w3context, String id) {
    this.w3context = w3context;
    this.id = id;
    creationTime = lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * Marks an access by a request.
   * @return false when the session has expired or been invalidated
   */
  boolean access() {
    long now = System.currentTimeMillis();
    // For example, 1800 gives a limit of 1 800 000 ms; multiplying by 1000L does the sum in long,
    // so large intervals cannot overflow int. A refused access leaves lastAccessedTime and isNew
    // unchanged.
    if (!valid || (maxInactiveInterval >= 0 && now - lastAccessedTime > maxInactiveInterval * 1000L)) return false;
    lastAccessedTime = now;
    // isNew is cleared only by the first access that succeeds, so the request that creates the
    // session still sees it as new.
    isNew = false;
    return true;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getId() {
    return id;
  }

  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  public ServletContext getServletContext() {
    return w3context;
  }

  public void setMaxInactiveInterval(int interval) {
    maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  public HttpSessionContext getSessionContext() {
    return null;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Object getValue(String name) {
    return getAttribute(name);
  }

  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(attributes.keySet());
  }

  public String[] getValueNames() {
    return attributes.keySet().toArray(new String[0]);
  }

  public void setAttribute(String name, Object value) {
    // A null value removes the name, so getAttribute gives null whether the name was set to null
    // or never set.
    if (value == null) attributes.remove(name);
    else attributes.put(name, value);
  }

  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public void removeValue(String name) {
    removeAttribute(name);
  }

  public void invalidate() {
    valid = false;
    w3context.sessions.remove(id);
  }

  public boolean isNew() {
    return isNew;
  }

}
