/*
 * Counts visits and reports the count: init loads the stored count from "counter_value" in a data
 * directory, or takes it from the "initial" parameter, and loads the start time from
 * "counter_first", creating that file if it is absent. service increments the count and prints
 * localized count and date text, and destroy writes the count back. The count and start date are
 * static, so every instance shares them.
 */
package FI.zentebex.server;

import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Implements visitor counter.
 */
public class CounterFilter extends GenericServlet {

	static final long serialVersionUID=0;

	/** Visit counter setup time. */
	private static Date first=null;

	/** Visitor count. */
	private static int count=0;
		
	/** Data directory in file system. */
	private File dir=null;

	/** Default language resource messages. */
	private ResourceBundle messages=null;

	/** Initialize servlet.
	 * An initial count or time reset value for "directory"->"counter_value"
	 * file can be specified as init parameter "initial" for servlet definition.
	 */
	public void init(ServletConfig cfg)
		throws ServletException {
		try {
			super.init(cfg);

			// get default resource bundle
			messages=
			  OwnURLConnection.getMessages("FI.zentebex.server.resources.Messages");

			// get initial count from init parameters or since file
			String dirName=getInitParameter("directory");

			// The directory comes from the "directory" init parameter, then from the W3Context
			// server's data directory, and otherwise from the current directory ".".
			if(dirName==null) {
				ServletContext cxt=getServletContext();
				if(cxt instanceof W3Context) {
					dirName=((W3Context)cxt).w3server.dataDirectory;
				}
			}
			// data directory
			dir=new File(dirName!=null?dirName:".");
			String initialValue=getInitParameter("initial");
			File statisticsFile;

			// An "initial" parameter overrides the stored count; a non-numeric value throws
			// NumberFormatException, which the IOException handler does not catch.
			if(initialValue==null) {
				statisticsFile=new File(dir,"counter_value");
				if(statisticsFile.exists()) {
					DataInputStream dis;
					dis=new DataInputStream(
					  new FileInputStream(statisticsFile));
				
					// Reads the 4-byte int written by destroy's writeInt.
					count=dis.readInt();
					dis.close();
				} else {
					count=0;
				}
			} else {
				count=Integer.parseInt(initialValue);
			}
			statisticsFile=new File(dir,"counter_first");
			// Once written, the start time is reused across restarts and is never reset here.
			if(statisticsFile.exists()) {
				DataInputStream dis;
				dis=new DataInputStream(
				  new FileInputStream(statisticsFile));
				first=new Date(dis.readLong());
				dis.close();
			} else {
				first=new Date();
				DataOutputStream dos=
				  new DataOutputStream(
					new FileOutputStream(statisticsFile)
				  );
				dos.writeLong(first.getTime());
				dos.close();
			}
		} catch(IOException e) {
			throw new ServletException(Support.stackTrace(e));
		}
	}

	/** Destroy servlet. */
	public void destroy() {
		try {
			DataOutputStream dos;
			dos=new DataOutputStream(
			  new FileOutputStream(new File(dir,"counter_value")));
			// Any IOException is swallowed, so visits counted since startup are lost if this write
			// fails.
			dos.writeInt(count);
			dos.close();
		} catch(IOException e) { }
	}

	/** Service request and write response. */
	public void service(ServletRequest req,ServletResponse res) 
		throws IOException {
		PrintWriter out=null;

		// The count is incremented before printing, so with a starting count of 0 the first
		// visitor sees 1.
		count++;
		out=res.getWriter();
		if(first!=null) {
			out.print(MessageFormat.format(
			  messages.getString("countVisitor(s)SinceFirst"),
																 new Long(count),
																 first
					  ) + " ");
		}
		out.print(MessageFormat.format(
				  messages.getString("todayIsDate"),
				  new Date()
				  )
			);
	}
}
