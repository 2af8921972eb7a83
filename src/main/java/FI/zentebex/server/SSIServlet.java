/*
 * Serves a page read from the request body, copying plain characters to the response writer and
 * acting on embedded markup as it scans. Param tags add values to the request's query parameters.
 * A servlet tag clears those parameters and records the name, code and codebase of the servlet to
 * run. The closing servlet tag runs that servlet on the same request and response, so its output
 * lands at that point of the page. Include directives dispatch to a file beside the requested
 * page. Because a servlet tag clears earlier params, only params placed after it reach the called
 * servlet.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*	Class to implement a server-side include via a servlet
*
*	<p>Handles <code>servlet</code> and <code>param</code> tags and
*	<code>#include</code> directives in the page.
*/
public class SSIServlet extends HttpServlet {

	/* ----- Basic class servlet details --------------------------------------------------------------------------- */

	static final long serialVersionUID = 0l;

	/* ----- Servlet methods --------------------------------------------------------------------------------------- */

	/**
	* Process a servlet-call
	*/
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The cast requires the request to be a W3Request, whose query parameters, method, context
		// and server are read and changed below.
		W3Request w3Request = (W3Request)request;
		InputStream in = request.getInputStream();
		int ch;

		response.setContentType("text/html");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = response.getWriter();

		String name = null;
		String code = null;
		String codebase = null;
		Hashtable<String, Object> arguments = null;

		while ((ch = in.read()) != -1) {
			// Start of a tag
			if (ch == '<') {
				int type;

				// Not the end of a servlet tag
				if ((type = Support.scanTag(in, "/servlet", false)) != 0 &&
						type != -2) {

					if (type == '/') {

						// Parameter tag
						if (Support.scanTag(in, "param", true) == 0) {

							Map<String, String> values = new HashMap<String, String>();
							Support.scanValues(in, values);

							String param = values.get("name");
							String value = values.get("value");

							// Repeated names collect their values: a=1 then a=2 leaves first the
							// String "1", then a Vector holding "1" and "2"; a third value is
							// appended to that Vector.
							if (param != null && value != null) {
								Object params = w3Request.queryParameters.get(param);
								if (params != null) {
									if (params instanceof Vector) {
										((Vector)params).add(value);
									} else {
										Vector<String> vector = new Vector<String>();
										vector.add((String)params);
										vector.add(value);
										params = vector;
									}
								} else {
									params = value;
								}
								w3Request.queryParameters.put(param, params);
							}
							else log("Invalid param-tag");
							continue;

						// Servlet tag
						} else if (Support.scanTag(in, "servlet", true) == 0) {

							// Reset query parameters
							w3Request.queryParameters = new HashMap<>();
							// Reset temporary arguments
							arguments = new Hashtable<String, Object>();

							Map<String, String> values = new HashMap<String, String>();
							Support.scanValues(in, values);

							name = values.get("name");
							code = values.get("code");
							codebase = values.get("codebase");
							continue;

						// Inline files
						} else if (Support.scanTag(in, "!--#include", true) == 0) {

							Map<String, String> values = new HashMap<String, String>();
							// Flushing first keeps the page text already written ahead of the
							// included output.
							out.flush();
							Support.scanValues(in, values);

							String file = values.get("file");
							if (file != null) {
								ServletContext servletContext = getServletContext();
								String basedir = request.getRequestURI();

								// The file is resolved against the page's directory: a request for
								// /docs/page.shtml with file=menu.html includes /docs/menu.html.
								RequestDispatcher rd = servletContext.getRequestDispatcher(basedir.substring(0, basedir.lastIndexOf('/')+1) + file);
								rd.include(request, response);
							}
							continue;
						}
					}

					// For any other tag, the input is reset and the '<' is written, so the tag's
					// text passes through to the page.
					in.reset();
					out.write('<');

				// End of a servlet tag, call the servlet
				} else {

					Servlet servlet = null;
					// the servlet of the tag meets the page's own request method, not this step's FILTER
					String method = w3Request.method;
					w3Request.method = w3Request.store.method;
					if (name != null || code != null) {

						// A servlet found by name in the context is used first; code is loaded
						// only when that lookup yields nothing.
						if (name != null) servlet = w3Request.w3context.getServlet(name);
						if (servlet != null) {

							if (w3Request.w3server.verbose) log("Calling servlet " + name);
							servlet.service(request, response);

						} else {

							// This servlet should be loaded explicitly
							if (code != null) {

								// Load the servlet and get the instance
								try {
									servlet = w3Request.w3server.loadServlet(name, (codebase != null ? codebase + code : code), arguments, false, false).servlet;
									if (w3Request.w3server.verbose) log("Calling servlet of " + code);

									servlet.service(request, response);

								} catch (Exception e) {
									this.log(e.toString());
								} finally {
									// A servlet loaded without a name is destroyed after its
									// single call, while a named one is not destroyed here.
									if (name == null && servlet != null) servlet.destroy();
								}
							}

							if (servlet == null) log("Loading servlet " + (name != null ? "name=" + name : "code=" + code) + " failed");
						}
					} else log("Invalid servlet-tag");
					// Restores the method saved above so the rest of the page sees it again.
					w3Request.method = method;

					// Skip the rest
					while (type > -1 && type != '>') type = in.read();
				}

			// Plain character
			} else out.write(ch);
		}
	}
}
