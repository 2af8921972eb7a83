/*
 * Boots the server by loading W3Server reflectively through a class loader built from the jars in
 * server/lib, or through the system loader when that directory is absent. The server is built from
 * the command-line arguments and an options name, and waitForEnd blocks before exit status 0. On
 * failure, the static shutdown method is called if the class loaded, then the stack trace goes to
 * standard output and the error file before exit status 1.
 */
package FI.zentebex.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * <i>W3Server</i> -class bootstrap.
 *
 */
public class W3Boot {

	/**
	 * Start the server.
	 *
	 * @param args Command line parameters.
	 */
	public static void main (String[] args) {

		Class w3server = null;
		Object server = null;

		// The error file sits in the user's home directory when the separator is '/', otherwise in
		// the root directory.
		File errorFile = new File (
		  File.separatorChar == '/' ? System.getProperty ("user.home") : "/",
		  "KeppiProxyError");

		try {

			ClassLoader loader;
			File jarDirectory = new File ("server/lib");

			if (jarDirectory.exists ()) {
				File[] jarFiles = jarDirectory.listFiles (new JarFileFilter ());
				URL[] urls = new URL[jarFiles.length];

				for (int i = 0; i < jarFiles.length; i++)
					urls[i] = new URL ("file:" + jarFiles[i].getPath ());

				loader = URLClassLoader.newInstance (urls,
				  ClassLoader.getSystemClassLoader ());
			}
			else
				loader = ClassLoader.getSystemClassLoader ();

			//
			// Set the thread context-class-loader to the class loader chosen above,
			// which is also used to load the server class.
			//
			Thread.currentThread ().setContextClassLoader (loader);

			w3server = loader.loadClass ("FI.zentebex.server.W3Server");

			errorFile.delete ();
			server = w3server.getConstructor (String[].class, String.class).newInstance (args, "KeppiProxyOptions");
			w3server.getMethod ("waitForEnd", w3server).invoke (server, server);
			System.exit (0);
		}
		catch (Throwable th) {
			try {
				try {
					if (w3server != null)
						 w3server.getMethod ("shutdown", (Class[])null).invoke (null, (Object[])null);
				}
				finally {
					th.printStackTrace (System.out);
					System.out.flush ();

					PrintWriter errorWriter = new PrintWriter (
					  new FileOutputStream (errorFile));
					th.printStackTrace (errorWriter);
					errorWriter.close ();
				}
			}
			catch (Throwable th1) {
				return;
			}
			finally {
				// Runs even when writing the error file fails, so the process exits with status 1
				// either way.
				System.exit (1);
			}
		}
	}
}
