package FI.zentebex.server;

import FI.zentebex.W3Factory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * W3 class loader.
 *
 * The difference with this classloader and the usual URLClass loader is that this
 * class loader will try to load classes from the local webappp repository first before
 * falling back to the parent.
 *
 * Servlet and XML API classes are always loaded through the parent.
 *
 */
public class W3ClassLoader extends URLClassLoader
{
	public W3ClassLoader(URL[] u, ClassLoader parent) {
		// URLs built by this loader get their protocol handlers from W3Factory.instance.
		super(u, parent, W3Factory.instance);
	}

	@Override
	public void addURL(URL url) {
		// Made public so repositories can be added after the loader is created.
		super.addURL(url);
	}

	@Override
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

		// Always use  a parent classloader for servlet and XML API classes
		if (name.startsWith("javax.servlet.") || name.startsWith("javax.xml.") || name.startsWith("org.xml.") || name.startsWith("org.w3c.dom."))
			return super.loadClass(name, resolve);

		// If the class has already been loaded, use it
		Class c = findLoadedClass(name);
		// Needed before findClass, since defining the same class twice in one loader throws
		// LinkageError.
		if (c != null)
			return c;

		try {
			// Try local first
			c = findClass(name);

			// Only the local path resolves here; the parent call below resolves on its own.
			if (resolve)
				resolveClass(c);

			return c;

		} catch (ClassNotFoundException cnfe) {
			// Not found locally
		}

		// Try the super/parent classloader instead
		return super.loadClass(name, resolve);
	}

	@Override
	public URL findResource(String name) {
		// Resource names are looked up relative to each repository root, so a leading slash
		// misses.
		URL retval = super.findResource(name);

		// An absolute path may be startswith("/")
		if (retval == null && name.startsWith("/"))
			retval = super.findResource(name.substring(1));

		return retval;
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		Enumeration retval = super.findResources(name);

		// An absolute path may be startswith("/")
		if (retval == null && name.startsWith("/"))
			retval = super.findResources(name.substring(1));

		return retval;
	}

}
