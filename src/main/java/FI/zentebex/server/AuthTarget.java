package FI.zentebex.server;

import java.util.Set;

class AuthTarget
	extends ServletTarget
{
	/**
	 * HTTP-methods.
	 */
	Set<String> httpMethods = null;

	/**
	 * Construct target.
	 * @param w3servlet servlet defining constraint
	 * @param urlPattern URL pattern related to servlet.
	 * @param httpMethods HTTP-methods.
	 */
	AuthTarget(W3Servlet w3servlet,String urlPattern,Set<String> httpMethods)
	{
		super(w3servlet,urlPattern);
		this.httpMethods = httpMethods;
	}

	public Object found(String remainder)
	{
		AuthTarget target = (AuthTarget)clone();
		target.remainder = remainder;
		return(target);
	}

	public Object clone()
	{
		return(new AuthTarget(w3servlet,urlPattern,httpMethods));
	}

	public String toString()
	{
		return(getClass().getName()+"{servletClass="+
			(w3servlet!=null?w3servlet.className:"<none>")+",urlPattern="+
			urlPattern+",httpMethods="+httpMethods+"}");
	}
}
