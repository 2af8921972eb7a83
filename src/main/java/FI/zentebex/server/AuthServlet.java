/*
 * Handles a login form that carries location, challenge, username and password, and sends the
 * browser back to location with the credentials stored in a cookie. service first checks that
 * location, resolved against the request URL, names this server's host. It then has makeCookie
 * build a cookie named after this class, whose value is the URL-encoded basic credentials. The
 * cookie is scoped to the host and path of the decoded location.
 */
package FI.zentebex.server;

import FI.zentebex.OwnURLConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication servlet.
 */
public class AuthServlet
extends HttpServlet
{
    static final long serialVersionUID = 0l;

	/**
	 * Create cookie for credentials.
	 * @param location location.
	 * @param username username.
	 * @param password password.
     * @return cookie.
	 * @exception MalformedURLException MalformedURLException
	 * @exception UnknownHostException UnknownHostException
	 * @exception UnsupportedEncodingException UnsupportedEncodingException
	 */
	public Cookie makeCookie(String location,String username,String password)
		throws MalformedURLException,UnknownHostException,
			UnsupportedEncodingException
	{
		/*
		 * Create cookie.
		 */
		Cookie cookie =
			new Cookie(getClass().getName(),
				URLEncoder.encode(OwnURLConnection.basicCredentials(username,
					password),"8859_1"));

		/*
		 * Define cookie jurisdiction.
		 */
		String file;
		if(location.indexOf(':')!=-1)
		{
			URL url = new URL(location);
			cookie.setDomain(url.getHost());
			file = url.getFile();
		}
		else
			file = location;
		// The query is cut off in both branches, because getFile keeps it; /p?q gives the cookie
		// path /p.
		int question = file.indexOf('?');
		if(question!=-1)
			file = file.substring(0,question);
		cookie.setPath(file);

		return(cookie);
	}

	public void service(HttpServletRequest req,HttpServletResponse resp)
		throws ServletException,IOException
	{
		/*
		 * Get parameter values.
		 */
		String location = req.getParameter("location");
		String challenge = req.getParameter("challenge");
		String username = req.getParameter("username");
		String password = req.getParameter("password");
		// All four form fields are required, and a missing one fails the request before any cookie
		// is set.
		if(location==null||challenge==null||username==null||password==null)
			throw new ServletException("Invalid form");
		// the browser goes back only to this server
		if(!new URL(new URL(req.getRequestURL().toString()),location).getHost().equalsIgnoreCase(req.getServerName()))
			throw new ServletException("Invalid location");

		/*
		 * Realm.
		 */
		String realm =
			URLDecoder.decode(challenge,"8859_1");

		/*
		 * Add cookie.
		 */
		resp.addCookie(makeCookie(URLDecoder.decode(location,"8859_1"),
			username,password));

		/*
		 * Redirect browser.
		 */
		resp.sendRedirect(location);
	}
}
