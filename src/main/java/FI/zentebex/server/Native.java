/*
 * Forwards the servlet life cycle to native code through a handle kept in instance. The
 * constructor creates the handle, init and service pass it on with the servlet's name or the
 * W3Request, and destroy frees it.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet adapter for natively implemented servlets.
 */
public class Native extends GenericServlet {
  static final long serialVersionUID = 0;
  String name;
  private long instance = 0;

  static {
    try {
      Support.loadLibrary("FI_zentebex_native");
      // Any failure to load or initialize the library becomes an Error, so initializing the class
      // fails.
      initialize();
    } catch (Exception e) {
      throw new Error(e.toString());
    }
  }

  private native static void initialize ();
  private native long construct ();
  private native void init0 (long instance, String name);
  private native void service0 (long instance, W3Request w3Request);
  private native void destroy0 (long instance);

  public Native (String name) {
    super();
    this.name = name;
    instance = construct();
  }

  @Override
  public void init (ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    init0(instance, name);
  }

  @Override
  public void service (ServletRequest servletRequest, ServletResponse servletResponse) {
    service0(instance, (W3Request)servletRequest);
  }

  @Override
  public void destroy () {
    if (instance != 0) destroy0(instance);
    // Zeroing the handle makes a later destroy or finalize skip destroy0.
    instance = 0;
  }

  @Override
  protected void finalize () {
    destroy();
  }
} // class
