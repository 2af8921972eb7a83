/*
 * Adapts an Iterator to NamingEnumeration. hasMore and hasMoreElements both ask hasNext, next and
 * nextElement both take the next item, and close does nothing.
 */
package FI.zentebex.server;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

/**
 * Enumeration of the bindings of a W3Naming context.
 */
public class W3NamingEnumeration implements NamingEnumeration
{
	Iterator iterator;

	public W3NamingEnumeration(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasMore() {
		return iterator.hasNext();
	}

	public Object next() throws NoSuchElementException {
		return iterator.next();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Object nextElement() {
		return iterator.next();
	}

	public void close() {
	}
}
