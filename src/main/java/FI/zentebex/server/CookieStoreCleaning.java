/*
 * Background thread that opens a CookieStore, removes expired cookie entries, logs any failure to
 * the servlet context and closes the store's contexts.
 */
package FI.zentebex.server;

import javax.naming.ldap.InitialLdapContext;
import javax.servlet.ServletContext;

/**
 * Cleaning thread.
 */
class CookieStoreCleaning
	extends Thread
{
	/**
	 * Servlet context.
	 */
	ServletContext servletContext;

	/**
	 * Construct with servlet context.
	 * @param servletContext servletContext.
	 */
	CookieStoreCleaning(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}

	public void run()
	{  
		// The same one-slot array goes to the constructor and to close, so whatever context it
		// holds gets closed.
		InitialLdapContext[] ctxs = new InitialLdapContext[1];
		CookieStore store = null;
		try
		{
			store = new CookieStore(ctxs);
			store.cleanCookieStore();
		}
		catch(Exception e)
		{
			servletContext.log(e.toString(),e);
		}
		finally
		{
			if(store!=null)
				store.close(ctxs);
		}
	}
}
