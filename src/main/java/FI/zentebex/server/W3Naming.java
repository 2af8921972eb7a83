/*
 * Keeps an in-memory JNDI naming tree in which each context maps one name element to a Binding,
 * and a subcontext is a nested W3Naming bound under its element. String overloads parse the name
 * into a "/"-separated, left-to-right compound name and delegate to the Name overloads. Binding
 * walks down to the deepest existing context and creates contexts for missing intermediate
 * elements. Lookup walks the same path and turns References into objects through NamingManager.
 * The static instance is the initial context the factory method returns.
 */
package FI.zentebex.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * W3 Naming Context implementation.
 *
 */
public class W3Naming implements Context, InitialContextFactory, NameParser
{
	/**
	 * Shared instance returned as the initial context.
	 **/
	static W3Naming instance = new W3Naming();
	static Properties nameProperties = new Properties();
	// Name properties for compound name
	static {
		nameProperties.put("jndi.syntax.direction","left_to_right");
		nameProperties.put("jndi.syntax.separator", "/");
	}

	/**
	 * A TreeMap keeps bindings sorted by element, so list and listBindings enumerate in that
	 * order.
	 */
	protected Map<String, Binding> map = new TreeMap();
	protected Hashtable<String, Object> environment = null;
	protected String name = null;

	public W3Naming() {
		this.environment = new Hashtable<String, Object>();
		this.name = "";
	}

	public W3Naming(Hashtable env, String name) {
		// The cloned table lets addToEnvironment on a subcontext leave the parent's environment
		// unchanged.
		this.environment = (Hashtable<String, Object>)env.clone();
		this.name = name;
	}

	/**
	 * Shared by bind, rebind and createSubcontext. rebind allows replacing an existing final
	 * binding. context binds a new empty W3Naming in place of value. Returns the object finally
	 * bound.
	 */
	protected Object bind(Name name, Object value, boolean rebind, boolean context) throws NamingException {

		// Let the state factories transform the object first
		value = NamingManager.getStateToBind(value, name, this, environment);

		// Try and find the leaf to bind the object into
		W3Naming leaf = this;
		Binding binding = null;
		String element = null;
		Enumeration<String> e = name.getAll();

		// Stops at the first missing element, or at the last element while leaf is still its
		// parent. For "a/b/c" with only a bound, this reads a, descends into it, finds b missing
		// and stops with leaf=a, element=b, binding=null.
		while (e.hasMoreElements()) {
			element = e.nextElement();
			binding = leaf.map.get(element);
			// Stay in the parent context for the last element
			if (binding == null || !e.hasMoreElements())
				break;
			leaf = (W3Naming)binding.getObject();
		}

		// Check if name already bound for binds
		if (rebind == false && binding != null)
			throw new NameAlreadyBoundException();

		// Each remaining element gets a new subcontext except the last, which gets value. In the
		// "a/b/c" case, a context b is put into a and c is bound inside it.
		while (true) {
			boolean hasNext = e.hasMoreElements();

			// Bind a new Context for intermediate elements
			Object object = hasNext || context ? new W3Naming(environment, element) : value;

			// Add a binding to the leaf
			leaf.map.put(element, new Binding(element, object != null ? object.getClass().getName() : null, object, true));

			// If last element
			if (!hasNext)
				// Return bound object
				return object;

			// Descent to the next leaf
			leaf = (W3Naming)object;
			element = e.nextElement();
		}
	}

	/** @Override **/
	public Object lookup(Name name) throws NamingException {
		// Each element's Binding object becomes the context for the next element, and a missing
		// element leaves value null. An empty name leaves value as this, so it is reported as not
		// found too.
		Object value = this;
		Enumeration<String> e = name.getAll();
		while (e.hasMoreElements() ) {
			String element = e.nextElement();
			value = ((W3Naming)value).map.get(element);
			if (value == null)
				break;
				value = ((Binding)value).getObject();
		}

		if (value == this || value == null)
			throw new NameNotFoundException();

		// References are resolved with this context's environment. Any failure is rethrown as a
		// NamingException with the cause attached.
		if (value instanceof Reference) {
			try {
				value = NamingManager.getObjectInstance(value, name, this, environment);

			} catch (Exception e2) {
				e2.printStackTrace();
				NamingException ne = new NamingException();
				ne.setRootCause(e2);
				throw ne;
			}
		}

		return value;
	}

	/** @Override **/
	public Object lookup(String name) throws NamingException {
		return lookup(parse(name));
	}

	/** @Override **/
	public void bind(Name name, Object object) throws NamingException {
		bind(name, object, false, false);
	}

	/** @Override **/
	public void bind(String name, Object object) throws NamingException {
		bind(parse(name), object);
	}

	/** @Override **/
	public void rebind(Name name, Object object) throws NamingException {
		bind(name, object, true, false);
	}

	/** @Override **/
	public void rebind(String name, Object object) throws NamingException {
		rebind(parse(name), object);
	}

	/** @Override **/
	public void unbind(Name name) throws NameNotFoundException {
		// Tracks the parent context and last element so only that entry is removed from the
		// parent's map. Removing a subcontext drops everything below it.
		boolean found = true;
		Object value = null, lastValue = null;
		String lastElement = null;
		value = this;
		Enumeration<String> e = name.getAll();
		while (e.hasMoreElements() && found ) {
			lastValue = value;
			lastElement = e.nextElement();
			value = ((W3Naming)value).map.get(lastElement);
			if (value == null)
				found = false;
			else
				value = ((Binding)value).getObject();
		}

		if (value == this || (value == null && !found))
			throw new NameNotFoundException();

		((W3Naming)lastValue).map.remove(lastElement);
	}

	/** @Override **/
	public void unbind(String name) throws InvalidNameException, NameNotFoundException {
		unbind(parse(name));
	}

	/** @Override **/
	public void rename(Name oldName, Name newName) throws NamingException {
		// Uses bind, not rebind, so a taken new name throws before the old binding is removed.
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	/** @Override **/
	public void rename(String oldName, String newName) throws NamingException {
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	/** @Override **/
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		// The name must resolve to a context; an empty name lists this context.
		Map<String, Binding> bindings = ((W3Naming)(name.isEmpty() ? this : lookup(name))).map;
		return new W3NamingEnumeration(bindings.values().iterator());
	}

	/** @Override **/
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return list(parse(name));
	}

	/** @Override **/
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		Map<String, Binding> bindings = ((W3Naming)(name.isEmpty() ? this : lookup(name))).map;
		return new W3NamingEnumeration(bindings.values().iterator());
	}

	/** @Override **/
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return listBindings(parse(name));
	}

	/** @Override **/
	public void destroySubcontext(Name name) throws NameNotFoundException {
		unbind(name);
	}

	/** @Override **/
	public void destroySubcontext(String name) throws InvalidNameException, NameNotFoundException {
		destroySubcontext(parse(name));
	}

	/** @Override **/
	public Context createSubcontext(Name name) throws NamingException {
		// rebind is false, so an already bound name throws, and context=true makes the new
		// W3Naming the returned object.
		return (Context)bind(name, null, false, true);
	}

	/** @Override **/
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(parse(name));
	}

	/** @Override **/
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	/** @Override **/
	public Object lookupLink(String name) throws NamingException {
		return lookupLink(parse(name));
	}

	/** @Override **/
	public NameParser getNameParser(Name name) {
		return this;
	}

	/** @Override **/
	public NameParser getNameParser(String name) {
		return this;
	}

	/** @Override **/
	public Name composeName(Name name, Name prefix) throws InvalidNameException {
		// The prefix comes first. For example, prefix "a" and name "b" give "a/b".
		return new CompoundName(prefix.toString()+ "/" + name.toString(), nameProperties);
	}

	/** @Override **/
	public String composeName(String name, String prefix) {
		return prefix + "/" + name;
	}

	/** @Override **/
	public Object addToEnvironment(String propName, Object propVal) {
		return environment.put(propName, propVal);
	}

	/** @Override **/
	public Object removeFromEnvironment(String propName) {
		return environment.remove(propName);
	}

	/** @Override **/
	public Hashtable<?, ?> getEnvironment() {
		return environment;
	}

	/** @Override **/
	public void close() {
	}

	/** @Override **/
	public String getNameInNamespace() {
		return name;
	}

	/** @Override **/
	public Context getInitialContext(Hashtable environment) {
		// Every call returns the one shared instance, whatever environment is passed.
		return instance;
	}

	/** @Override **/
	public Name parse(String name) throws InvalidNameException {
		return new CompoundName(name, nameProperties);
	}
}
