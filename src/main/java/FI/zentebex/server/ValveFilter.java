/*
 * Runs a Tomcat valve, named by the className init parameter, as a servlet filter, reaching Tomcat
 * only by reflection. init loads the valve and Tomcat classes through the W3Context's servlet
 * class loader, caches Method handles, puts a RemoteHostValve behind the valve and copies the
 * web.xml security constraints into the Tomcat context object. Each doFilter call builds fresh
 * Coyote and Catalina request and response objects, fills them from the servlet request, invokes
 * the valve, copies its headers and status back and continues the chain unless the valve answered.
 * init must finish first, since doFilter reads the fields it sets.
 */
package FI.zentebex.server;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is ordinary filter, which passes requests through Tomcat
 * valve mechanism.
 *<p>
 * This uses methods through reflection, which makes it possible to compile
 * this class without Tomcat classes.
 */
class ValveFilter implements Filter
{
  /**
   * Kept so doFilter can reach the W3Context on every request.
   */
  FilterConfig filterConfig;
  /**
   * The configured valve, head of the chain built in init and invoked for each request.
   */
  Object valveObject;
  /**
   * Loaded in init through the context's servlet class loader; doFilter instantiates the request
   * and response classes on every call.
   */
  Class<?> catalinaRequestClass;
  Class<?> catalinaResponseClass;
  Class<?> coyoteRequestClass;
  Class<?> coyoteResponseClass;
  Class<?> mimeHeadersClass;
  Class<?> messageBytesClass;
  Class<?> parametersClass;
  Method setNextMethod;
  /**
   * Looked up once in init, so doFilter repeats no reflective lookup except the one for
   * remoteAddr.
   */
  Method getMimeHeadersMethod;
  Method queryStringMethod;
  Method getParametersMethod;
  Method decodedURIMethod;
  Method setValueMethod;
  Method setStringMethod;
  Method addParameterValuesMethod;
  Method requestSetConnectorMethod;
  Method getRequestPathMBMethod;
  Method setCoyoteRequestMethod;
  Method setCoyoteResponseMethod;
  Method getHeaderNamesMethod;
  Method getHeaderValuesMethod;
  Method getMessageMethod;
  Method getStatusMethod;
  Method responseSetConnectorMethod;
  Method setRequestMethod;

  /**
   * Everything stays null until init runs.
   */
  public ValveFilter() {
    filterConfig = null;
    valveObject = null;
    catalinaRequestClass = null;
    catalinaResponseClass = null;
    coyoteRequestClass = null;
    coyoteResponseClass = null;
    mimeHeadersClass = null;
    messageBytesClass = null;
    parametersClass = null;
    setNextMethod = null;
    getMimeHeadersMethod = null;
    queryStringMethod = null;
    getParametersMethod = null;
    decodedURIMethod = null;
    setValueMethod = null;
    setStringMethod = null;
    addParameterValuesMethod = null;
    requestSetConnectorMethod = null;
    getRequestPathMBMethod = null;
    setCoyoteRequestMethod = null;
    setCoyoteResponseMethod = null;
    getHeaderNamesMethod = null;
    getHeaderValuesMethod = null;
    getMessageMethod = null;
    getStatusMethod = null;
    responseSetConnectorMethod = null;
    setRequestMethod = null;
 }

  public void init(FilterConfig filterConfig) throws ServletException 
  {
    try {
      this.filterConfig = filterConfig;

      //
      // Initialize Valve object that implements servlet-related constraints 
      //
    
      String className = filterConfig.getInitParameter("className");
      // The servlet context must be a W3Context; its class loader and its container, connector and
      // context objects supply the Tomcat side.
      W3Context context = (W3Context) filterConfig.getServletContext();
      context.hostValves();
      Class valveClass = context.servletClassLoader.loadClass(className);
      valveObject = valveClass.newInstance();

      // the other parameters are attributes of the valve, e.g. allow and deny
      Enumeration names = filterConfig.getInitParameterNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        // Each other init parameter calls a one-String setter named after it: allow with value x
        // calls setAllow("x"). A parameter the valve has no such setter for makes getMethod throw
        // and init fail; characterEncoding is kept for FormAuthenticator below.
        if (!name.equals("className") && !name.equals("characterEncoding"))
          valveClass.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class).invoke(valveObject, filterConfig.getInitParameter(name));
      }

      //
      // Get some classes needed throughout filter
      //

      Class valveInterface = context.servletClassLoader.loadClass("org.apache.catalina.Valve");
      // setContainer attaches the valve to the context object; setNext takes its argument typed as
      // org.apache.catalina.Valve.
      Method setContainerMethod = valveClass.getMethod("setContainer", context.containerClass);
      Method setNextMethod = valveClass.getMethod("setNext", valveInterface);
      setContainerMethod.invoke(valveObject, context.contextObject);

      //
      // Create remote host valve as next valve
      //
      
      Class remoteHostValveClass = context.servletClassLoader.loadClass("org.apache.catalina.valves.RemoteHostValve");
      // This local holds the new RemoteHostValve; this.valveObject is still the configured valve,
      // which receives it as its next valve.
      Object valveObject = remoteHostValveClass.newInstance();
      // it refuses every request that reaches it, with status 200: the request passes on
      remoteHostValveClass.getMethod("setDenyStatus", int.class).invoke(valveObject, HttpServletResponse.SC_OK);
      setNextMethod.invoke(this.valveObject, valveObject);

      // Only FormAuthenticator gets characterEncoding; without that init parameter, null is passed
      // to the setter.
      if (className.equals("org.apache.catalina.authenticator.FormAuthenticator")) {
        String characterEncoding = filterConfig.getInitParameter("characterEncoding");
        Method setCharacterEncodingMethod = valveClass.getMethod("setCharacterEncoding", String.class); 
        setCharacterEncodingMethod.invoke(this.valveObject, characterEncoding);
      }

      //
      // Get some classes needed throughout filter
      //

      catalinaRequestClass = context.servletClassLoader.loadClass("org.apache.catalina.connector.Request");
      catalinaResponseClass = context.servletClassLoader.loadClass("org.apache.catalina.connector.Response");
      coyoteRequestClass = context.servletClassLoader.loadClass("org.apache.coyote.Request");
      coyoteResponseClass = context.servletClassLoader.loadClass("org.apache.coyote.Response");
      mimeHeadersClass = context.servletClassLoader.loadClass("org.apache.tomcat.util.http.MimeHeaders");
      messageBytesClass = context.servletClassLoader.loadClass("org.apache.tomcat.util.buf.MessageBytes");
      parametersClass = context.servletClassLoader.loadClass("org.apache.tomcat.util.http.Parameters");

      //
      // Cache often used methods
      //

      getMimeHeadersMethod = coyoteRequestClass.getMethod("getMimeHeaders", (Class []) null);
      queryStringMethod = coyoteRequestClass.getMethod("queryString", (Class []) null);
      getParametersMethod = coyoteRequestClass.getMethod("getParameters", (Class []) null);
      decodedURIMethod = coyoteRequestClass.getMethod("decodedURI", (Class []) null);
      // MimeHeaders.setValue returns the value holder for the header, which doFilter fills with
      // setStringMethod.
      setValueMethod = mimeHeadersClass.getMethod("setValue", String.class);
      setStringMethod = messageBytesClass.getMethod("setString", String.class);
      // The Class.forName name is the JVM name of String[], matching addParameterValues(String,
      // String[]).
      addParameterValuesMethod = parametersClass.getMethod("addParameterValues", String.class, Class.forName("[Ljava.lang.String;"));
      requestSetConnectorMethod = catalinaRequestClass.getMethod("setConnector", context.connectorClass);
      getRequestPathMBMethod = catalinaRequestClass.getMethod("getRequestPathMB", (Class []) null);
      setCoyoteRequestMethod = catalinaRequestClass.getMethod("setCoyoteRequest", coyoteRequestClass);
      setCoyoteResponseMethod = catalinaResponseClass.getMethod("setCoyoteResponse", coyoteResponseClass);
      getHeaderNamesMethod = catalinaResponseClass.getMethod("getHeaderNames", (Class []) null);
      getHeaderValuesMethod = catalinaResponseClass.getMethod("getHeaderValues", String.class);
      getMessageMethod = catalinaResponseClass.getMethod("getMessage", (Class []) null);
      getStatusMethod = catalinaResponseClass.getMethod("getStatus", (Class []) null);
      responseSetConnectorMethod = catalinaResponseClass.getMethod("setConnector", context.connectorClass);
      setRequestMethod = catalinaResponseClass.getMethod("setRequest", catalinaRequestClass);

      //
      // Create <security-constraint>s
      //

      Class securityConstraintClass = context.servletClassLoader.loadClass("org.apache.catalina.deploy.SecurityConstraint");
      Class securityCollectionClass = context.servletClassLoader.loadClass("org.apache.catalina.deploy.SecurityCollection");

      //
      // Create method holders for deployment operations
      //

      Method addPatternMethod = securityCollectionClass.getMethod("addPattern", String.class);
      Method setAuthConstraintMethod = securityConstraintClass.getMethod("setAuthConstraint", boolean.class);
      Method addCollectionMethod = securityConstraintClass.getMethod("addCollection", securityCollectionClass);
      Method addConstraintMethod = context.contextClass.getMethod("addConstraint", securityConstraintClass);
      Method addAuthRoleMethod = securityConstraintClass.getMethod("addAuthRole", String.class);

      //
      // Now build Tomcat security constraints
      //

      Iterator i = context.securityConstraints.iterator();
      // Each web.xml constraint becomes a Tomcat SecurityConstraint flagged with
      // setAuthConstraint(true), given its role names when an auth-constraint exists, and one
      // SecurityCollection per web-resource-collection holding its URL patterns, then added to the
      // context object. A constraint without an auth-constraint still gets the flag, with no
      // roles.
      while (i.hasNext()) {
        SecurityConstraint securityConstraint = (SecurityConstraint) i.next();
        Object securityConstraintObject = securityConstraintClass.newInstance();
        setAuthConstraintMethod.invoke(securityConstraintObject, Boolean.TRUE);
        if (securityConstraint.authConstraint != null) {
          Iterator r = securityConstraint.authConstraint.roleNames.iterator();
          while (r.hasNext())
            addAuthRoleMethod.invoke(securityConstraintObject, r.next());
        }
        Iterator j = securityConstraint.webResourceCollections.iterator();
        while (j.hasNext()) {
          WebResourceCollection webResourceCollection = (WebResourceCollection) j.next();
          Object securityCollectionObject = securityCollectionClass.newInstance();
          Iterator k = webResourceCollection.urlPatterns.iterator();
          while (k.hasNext()) {
            String urlPattern = (String) k.next();
            addPatternMethod.invoke(securityCollectionObject, urlPattern);
          }
          addCollectionMethod.invoke(securityConstraintObject, securityCollectionObject);
        }
        addConstraintMethod.invoke(context.contextObject, securityConstraintObject);
      }
    } catch (Exception e) {
      // Any load, lookup or invocation failure ends init with a ServletException wrapping the
      // cause.
      throw new ServletException(e);
    }
  }

	/**
	 * Adapts one servlet request to Catalina objects, lets the valve decide, and mirrors its
	 * verdict onto the servlet response before continuing or stopping.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
	  throws ServletException 
  {
    try {
      // Each call builds a fresh Coyote request, so nothing from an earlier request reaches the
      // valve.
      W3Context context = (W3Context) filterConfig.getServletContext();

      // Save request parameters to Catalina structures

      Object coyoteRequestObject = coyoteRequestClass.newInstance();
      Object mimeHeadersObject = getMimeHeadersMethod.invoke(coyoteRequestObject, (Object []) null);
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      Enumeration e = httpRequest.getHeaderNames();
      // getHeader returns only the first value of a repeated header, so each header name carries
      // one value into MimeHeaders.
      while (e.hasMoreElements()) {
        String headerName = (String) e.nextElement();
        String headerValueString = httpRequest.getHeader(headerName);
        Object messageBytesObject = setValueMethod.invoke(mimeHeadersObject, headerName);
        setStringMethod.invoke(messageBytesObject, headerValueString);
      }
        
      // Save client address (also the host name of a connector without lookups)
      setStringMethod.invoke(coyoteRequestClass.getMethod("remoteAddr").invoke(coyoteRequestObject), request.getRemoteAddr());

      // Save query string
      {
        Object queryStringObject = queryStringMethod.invoke(coyoteRequestObject, (Object []) null);
        // Without a query string getQueryString returns null, which is passed on to setString.
        setStringMethod.invoke(queryStringObject, httpRequest.getQueryString());
      }

      Object parametersObject = getParametersMethod.invoke(coyoteRequestObject, (Object []) null);
      e = request.getParameterNames();
      // All values of each parameter are added under its name.
      while (e.hasMoreElements()) {
        String parameterName = (String) e.nextElement();
        String[] values = request.getParameterValues(parameterName);
        addParameterValuesMethod.invoke(parametersObject, parameterName, values);
      }

      // Save requested URI
        
      {
        Object decodedURIObject = decodedURIMethod.invoke(coyoteRequestObject, (Object []) null);
        // The decoded URI holder receives getRequestURI as the servlet request reports it.
        setStringMethod.invoke(decodedURIObject, httpRequest.getRequestURI());
      }

      // Create Catalina request and response objects to be passed to Valve

      Object catalinaRequestObject = catalinaRequestClass.newInstance();

      setCoyoteRequestMethod.invoke(catalinaRequestObject, coyoteRequestObject);
      requestSetConnectorMethod.invoke(catalinaRequestObject, context.connectorObject);
      
      Object requestPathMBObject = getRequestPathMBMethod.invoke(catalinaRequestObject, (Object []) null);
      String pathInfo = httpRequest.getPathInfo();
      // The request path leaves out the context path: servlet path /admin with path info /users
      // gives /admin/users, and a null path info adds nothing.
      setStringMethod.invoke(requestPathMBObject, httpRequest.getServletPath() + (pathInfo != null ? pathInfo : ""));


      Object catalinaResponseObject = catalinaResponseClass.newInstance();
      Object coyoteResponseObject = coyoteResponseClass.newInstance();
  
      // The response is tied to the same connector, to the Catalina request and to its own fresh
      // Coyote response.
      responseSetConnectorMethod.invoke(catalinaResponseObject, context.connectorObject);
      setRequestMethod.invoke(catalinaResponseObject, catalinaRequestObject);
      setCoyoteResponseMethod.invoke(catalinaResponseObject, coyoteResponseObject);
      
      // Invoke Valve implementing servlet-specific constraints

      context.invokeMethod.invoke(valveObject, catalinaRequestObject, catalinaResponseObject);

      // Copy headers returned from Valve to response

      HttpServletResponse httpResponse = (HttpServletResponse) response;
      // addHeader keeps headers the response already has and adds every value the valve set, one
      // call per value.
      String[] names = (String[]) getHeaderNamesMethod.invoke(catalinaResponseObject, (Object []) null);
      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        String[] values = (String[]) getHeaderValuesMethod.invoke(catalinaResponseObject, name);
        for (int j = 0; j < values.length; j++)
          httpResponse.addHeader(name, values[j]);
      }

      // Status of Valve

      String message = (String) getMessageMethod.invoke(catalinaResponseObject, (Object []) null);
      Integer status = (Integer) getStatusMethod.invoke(catalinaResponseObject, (Object []) null);
      System.out.println("VALVE status=" + status + ",message=" + message);
      if (status != null) {
        // The valve's status and message are copied onto the servlet response.
        httpResponse.setStatus(status.intValue(), message);

        // Valve has answered the request itself (rejection or redirect)

        if (status.intValue() >= HttpServletResponse.SC_MULTIPLE_CHOICES)
          return;
      }

      // Pass request further

      chain.doFilter(request, response);
    } catch (Exception ex) {
      // IOException from the chain and reflection failures alike leave as ServletException, the
      // only checked exception this method declares.
      throw new ServletException(ex);
    }
  }

	/**
	 * No resources are held, so nothing is released.
	 */
	public void destroy() {
  }
}
