/*
 * Runs an external CGI program for each request and relays its output to the client. service turns
 * the path info into a command line and builds a CGI/1.1 environment from the request plus the
 * server's own environment. It then starts the process, pipes a POST or PUT body to its stdin on
 * an InputThread, and drains stderr into memory on another. The program's header block goes into
 * the response, raw for nph- names, and stdout is streamed to the client. Finally it waits for the
 * exit code and logs stderr when that code is nonzero; init must run first to set the script
 * settings.
 */
package FI.zentebex.server;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CGI servlet.
 */
public class CGIServlet
extends HttpServlet
{
    static final long serialVersionUID = 0l;

	/**
	 * Copies one stream to another until end of stream or an I/O error, flushing each chunk. It
	 * always closes the target, which gives the program end of input on stdin.
	 */
	class InputThread
		extends Thread
	{
		InputStream in;
		OutputStream to;
		InputThread(InputStream in,OutputStream to)
		{
			this.in = in;
			this.to = to;
		}
		public void run()
		{
			byte[] buffer = new byte[Support.bufferLength];
			try
			{
				for(int l;(l=in.read(buffer))>0;)
				{
					to.write(buffer,0,l);
					to.flush();
				}
			}
			catch(IOException e)
			{
			}
			finally
			{
				try
				{
					to.close();
				}
				catch(IOException e)
				{
				}
			}
		}
	}

	/**
	 * Script directory.
	 */
	private String scriptDirectory = null;
   
	/**
	 * Script program.
	 */
	private String scriptProgram = null;

	/**
	 * Either parameter may be absent; which of them are set decides how service builds the
	 * command.
	 */
	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
		scriptDirectory = getInitParameter("scriptDirectory");
		scriptProgram = getInitParameter("scriptProgram");
	}
					
	public void service(HttpServletRequest req,HttpServletResponse resp)
		throws ServletException,IOException
	{
		/*
		 * Get path-info.
		 */
		String pathInfo = req.getPathInfo();
		// Empty path info yields no tokens, so name stays null and the request fails with
		// FileNotFoundException.
		if(pathInfo==null)
			pathInfo = "";
   
		/*
		 * Construct command.
		 */
		StringTokenizer pathTokenizer = new StringTokenizer(pathInfo,"/");
		// One slot per path segment, plus one for scriptProgram when both init parameters are set;
		// /run.sh/a/b then gives {scriptProgram, script, a, b}.
		String[] command = new String[pathTokenizer.countTokens()+
			((scriptDirectory==null||scriptProgram==null)?0:1)];
		String name = pathTokenizer.hasMoreTokens()?pathTokenizer.nextToken().
			trim():null;
		int nc = 0;
		StringBuffer cb = new StringBuffer();
		if(name!=null)
		{
			String script = null;
			if(scriptDirectory!=null)
			{
				if(scriptProgram!=null)
				{
					command[nc++] = scriptProgram;
					cb.append(scriptProgram).append(' ');
				}
				// Only the file-name part of the first segment is resolved against
				// scriptDirectory, and the result is made canonical.
				script = (new File(scriptDirectory,
					(new File(name)).getName())).getCanonicalPath();
			}
			else
				script = getInitParameter("script_"+name);
			// Without scriptDirectory the script comes from the init parameter script_<name>, e.g.
			// script_foo for /foo/x.
			command[nc++] = script;
			cb.append(script);
			// The remaining segments become arguments in order; the array was sized so each slot
			// has a token.
			while(nc<command.length)
			{
				String param = pathTokenizer.nextToken().trim();
				cb.append(' ').append(param);
				command[nc++] = param;
			}
		}
		else
			throw new FileNotFoundException("CGI-program not found");
		log("Running CGI-program "+cb.toString());
   
		/*
		 * Construct environment.
		 */
		Vector<String> v = new Vector<String>();
		// Absent request values are appended as the text null, e.g. QUERY_STRING=null when there
		// is no query.
		v.addElement("SERVER_SOFTWARE="+getServletInfo());
		v.addElement("SERVER_NAME="+req.getServerName());
		v.addElement("GATEWAY_INTERFACE=CGI/1.1");
		v.addElement("SERVER_PROTOCOL="+req.getProtocol());
		v.addElement("SERVER_PORT="+req.getServerPort());
		v.addElement("REQUEST_METHOD="+req.getMethod());
		v.addElement("PATH_INFO="+req.getPathInfo());
		v.addElement("PATH_TRANSLATED="+req.getPathTranslated());
		v.addElement("SCRIPT_NAME="+req.getServletPath());
		v.addElement("QUERY_STRING="+req.getQueryString());
		v.addElement("REMOTE_HOST="+req.getRemoteHost());
		v.addElement("REMOTE_ADDR="+req.getRemoteAddr());
		v.addElement("AUTH_TYPE="+req.getAuthType());
		v.addElement("REMOTE_USER="+req.getRemoteUser());
		v.addElement("CONTENT_TYPE="+req.getContentType());
		v.addElement("CONTENT_LENGTH="+req.getContentLength());
		for(Enumeration e = req.getHeaderNames();e.hasMoreElements();)
		{
			// Each header becomes HTTP_ plus its upper-cased name with dashes turned to
			// underscores, so User-Agent becomes HTTP_USER_AGENT.
			String key = (String)e.nextElement();
			// a client's Proxy header would name the proxy of the script's own requests
			if(!key.equalsIgnoreCase("proxy"))
				v.addElement("HTTP_"+key.replace('-','_').toUpperCase()+"="+req.getHeader(key));
		}
		// The server's own environment follows the CGI variables, so the array is sized for both
		// lists.
		Map env = System.getenv();
		String[] env2 = new String[v.size()+env.size()];
		int i = 0, n = v.size();
		while(i<n)
			env2[i] = v.elementAt(i++);
		for(Iterator it = env.entrySet().iterator();it.hasNext();)
		{
			Map.Entry e = (Map.Entry)it.next();
			env2[i++] = e.getKey()+"="+e.getValue();
		}

		/*
		 * Execute.
		 */
		Runtime runtime = Runtime.getRuntime();
		// Passing an explicit environment replaces the one the child would otherwise inherit.
		Process process = runtime.exec(command,env2);

		/*
		 * Pass the request body.
		 */
		OutputStream out = process.getOutputStream();
		// For methods other than POST and PUT, stdin is closed at once, so a program reading it
		// sees end of input.
		String method = req.getMethod().toUpperCase();
		if(method.equals("POST")||method.equals("PUT"))
			(new InputThread(req.getInputStream(),out)).start();
		else
			out.close();

		/*
		 * Get error, read meanwhile so that a full error pipe does not stop the program.
		 */
		ByteArrayOutputStream eb = new ByteArrayOutputStream();
		InputThread error = new InputThread(process.getErrorStream(),eb);
		error.start();

		/*
		 * Get result.
		 */
		InputStream in = process.getInputStream();
		HeaderList headers = null;
		try
		{
			// Reads the program's header block from stdout; a parse failure becomes a
			// ServletException before any body is sent.
			headers = new HeaderList(in);
		}
		catch(ParseException e)
		{
			throw new ServletException(e.toString());
		}

		/*
		 * NPH.
		 */
		if(!name.startsWith("nph-"))
		{
			/*
			 * Parsed headers.
			 */
			for(Iterator it = headers.iterator();it.hasNext();)
			{
				Header header = (Header)it.next();
				String hs = header.getName();
				String hv = header.getValue();
				String hl =  hs.toLowerCase();
				// A Location header ends handling: a value without a colon is included as a local
				// resource, otherwise the client is redirected, and later headers and the body are
				// not relayed.
				if(hl.equals("location"))
				{
					if(hv.indexOf(':')==-1)
						req.getRequestDispatcher(hv).include(req,resp);
					else
						resp.sendRedirect(hv);
					return;
				}
				else if(hl.equals("status"))
					resp.setStatus(Integer.parseInt((new StringTokenizer(
						hv)).nextToken()));
				else
					resp.setHeader(hs,hv);
			}
		}
		else
		{
			/*
			 * HTTP-header.
			 */
			Iterator it = headers.iterator();
			if(it.hasNext())
			{
				String hv = ((Header)it.next()).getValue();
				if(hv!=null)
				{
					// The first entry's value is split on whitespace and its second token taken as
					// the status; "HTTP/1.1 302 Found" sets 302.
					StringTokenizer ht = new StringTokenizer(hv);
					ht.nextToken();
					resp.setStatus(Integer.parseInt(ht.nextToken()));
				}
		
				/*
				 * Remaining headers.
				 */
				while(it.hasNext())
				{
					Header header = (Header)it.next();
					resp.setHeader(header.getName(),header.getValue());
				}
			}
		}
				
		/*
		 * Send data.
		 */
		byte[] buf = new byte[Support.bufferLength];
		try
		{
			OutputStream clientOut = resp.getOutputStream();
			int l = 0;
			// Program output is copied to the client until end of stream.
			while((l=in.read(buf))>0)
				clientOut.write(buf,0,l);
		}
		finally
		{
			/*
			 * Wait to finish, with the error read: an output that no client reads any more
			 * ends the program.
			 */
			in.close();
			int excode;
			try
			{
				// Joining the stderr thread first makes the logged text complete; it is decoded as
				// ISO-8859-1.
				error.join();
				if((excode=process.waitFor())!=0)
					log((new String(eb.toByteArray(),"8859_1")),
						new IOException("CGI error exit value "+excode));
			}
			catch(InterruptedException e)
			{
				// The interrupt is set again on the thread instead of being dropped.
				Thread.currentThread().interrupt();
			}
		}
	}
}
