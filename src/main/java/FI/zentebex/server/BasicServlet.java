package FI.zentebex.server;

import FI.zentebex.common.BASE64Decoder;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic authentication is included to server by considering following options:
 * <ol>
 * <li>use user credentials passed by Authorization-header</li>
 * <li>use user credentials in URL user info</li>
 * <li>ask user credentials</li>
 * </ol>
 */
public class BasicServlet
extends HttpServlet
{
    /**
     *  Unique identifier for this class for serialization.
     */
    static final long serialVersionUID = 0L;
    
	public void service(HttpServletRequest req,HttpServletResponse resp)
		throws ServletException,IOException
	{
		/*
		 * Associations.
		 */
		W3Request w3req = (W3Request)req.getAttribute("");

		try
		{
			StringTokenizer st;

			if(w3req.authorization!=null)
			{
				/*
				 * Basic authorization.
				 */
				st = new StringTokenizer(w3req.authorization);
				if(!st.hasMoreTokens())
					throw new ServletException("Bad basic header");
				if(st.nextToken().equalsIgnoreCase("basic"))
				{
					/*
					 * Basic.
					 */
					if(!st.hasMoreTokens())
						throw new ServletException("Bad basic header");
					st = new StringTokenizer(
						new String((new BASE64Decoder()).decodeStream(
						st.nextToken())),
						":");
				}
				else
					throw new ServletException("Bad basic header");
			}
			else if(w3req.url!=null&&w3req.url.getUserInfo()!=null)
			{
				/*
				 * Basic credentials in URL.
				 */
				st =
					new StringTokenizer(w3req.url.getUserInfo(),":");
			}
			else
			{
				/*
				 * Authorization required.
				 */
				throw new ServletException("Authorization required");
			}
			if(!st.hasMoreTokens())
				throw new ServletException("Bad credentials");

			/*
			 * Get remote user.
			 */
			w3req.remoteUser = st.nextToken();
			if(w3req.remoteUser.trim().startsWith("+"))
				throw new ServletException("Bad username");      
			w3req.userPrincipal = new W3Principal(w3req.remoteUser);

			/*
			 * Get password.
			 */
			String password = st.hasMoreTokens()?st.nextToken("").substring(1):"";

			if(!w3req.domain.name.equals("native"))
			{
				/*
				 * Find user record.
				 */
				UserRecord record = w3req.w3server.userDatabase.
					getRecord(w3req.remoteUser);

				/*
				 * Validate user record.
				 */
				if(record==null||!record.domains.contains(w3req.domain.name))
					throw new ServletException("Basic authorization failed");

				/*
				 * Validate password.
				 */
				if(!record.password.equals(password))
					throw new ServletException("Basic authorization failed");

				w3req.accountName = record.name;
			}
			else if((w3req.accountName =
				W3Server.checkPassword(w3req.remoteUser,w3req.w3server.
					nativeDomain,password))==null)
				throw new ServletException("Basic authorization failed");
		}
		catch(ServletException e)
		{
			/*
			 * Challenge.
			 */
			w3req.challenge = "Basic realm=\""+w3req.domain.name+"\"";
			throw e;
		}
	}
}
