/*
 * Lets one servlet class serve overlapping requests by giving each concurrent call its own
 * instance. The first caller that finds servicing false uses the wrapped servlet. Others take a
 * pooled Envelope, or build and init a new instance of the same class, then return it to the pool.
 * The pool is a WeakHashMap, so idle envelopes can be collected, and each envelope destroys its
 * servlet at most once, from destroy or finalize.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Recreates servlet instances from class when simultaneous access would occur.
 * <CODE>destroy()</CODE> is not called twice for any pooled instance.
 */
public class PoolServlet implements Servlet {
  /**
   * Lock that guards the test and set of servicing.
   */
  Object servicingFlag = new Object();
  Servlet servlet;
  WeakHashMap<Envelope, Boolean> envelopePool = new WeakHashMap<Envelope, Boolean>();
  boolean servicing = false;

  class Envelope {
    Servlet servlet;
    boolean destroyed = false;
    Object destroyedFlag = new Object();

    Envelope (Servlet servlet) {
      this.servlet = servlet;
    }

    void destroy () {
      synchronized (destroyedFlag) {
        if (destroyed) return;
        destroyed = true;
      }
      servlet.destroy();
    }

    @Override
    protected void finalize () {
      destroy();
    }
  } // class Envelope

  public PoolServlet (Servlet servlet) {
    this.servlet = servlet;
  }

  @Override
  public void init (ServletConfig servletConfig) throws ServletException {
    servlet.init(servletConfig);
  }

  @Override
  public ServletConfig getServletConfig () {
    return servlet.getServletConfig();
  }

  @Override
  public void service (ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
    boolean servicing;
    synchronized (servicingFlag) {
      // Test and set happen under one lock, so only one caller at a time gets the wrapped servlet.
      if (!(servicing = this.servicing)) this.servicing = true;
    }
    if (!servicing) {
      try {
        servlet.service(servletRequest, servletResponse);
      } finally {
        this.servicing = false;
      }
    } else {
      Envelope envelope;
      try {
        synchronized (envelopePool) {
          // Takes any pooled envelope out while it is in use; an empty pool throws
          // NoSuchElementException.
          envelopePool.remove(envelope = envelopePool.keySet().iterator().next());
        }
      } catch (NoSuchElementException e) {
        // no pooled instance free, create a new one
        ReflectiveOperationException e2 = null;
        Servlet newServlet = null;
        try {
          // The new instance is loaded with the wrapped servlet's class loader and gets the
          // wrapped servlet's config.
          newServlet = (Servlet)Class.forName(servlet.getClass().getName(), true, servlet.getClass().getClassLoader()).newInstance();
        } catch (ClassNotFoundException e3) {
          e2 = e3;
        } catch (InstantiationException e3) {
          e2 = e3;
        } catch (IllegalAccessException e3) {
          e2 = e3;
        }
        if (e2 != null) {
          throw new ServletException(Support.stackTrace(e2), e2);
        }
        newServlet.init(servlet.getServletConfig());
        envelope = new Envelope(newServlet);
      }
      try {
        envelope.servlet.service(servletRequest, servletResponse);
      } finally {
        synchronized (envelopePool) {
          // The envelope goes back to the pool even when service throws.
          envelopePool.put(envelope, Boolean.TRUE);
        }
      }
    }
  }

  @Override
  public String getServletInfo () {
    return servlet.getServletInfo();
  }

  @Override
  public void destroy () {
    try {
      Iterator iterator = envelopePool.keySet().iterator();
      // Runs until the iterator throws NoSuchElementException at the end; the wrapped servlet is
      // destroyed last, in finally.
      for (;;) {
        ((Envelope)iterator.next()).destroy();
      }
    } catch (NoSuchElementException e) {
    } finally {
      servlet.destroy();
    }
  }
} // class
