/*
 * Exposes a W3Filter through the servlet FilterRegistration API, with a W3Context for mappings.
 * Name, class name and init parameters read and write the filter's own fields directly. Each
 * mapping call copies its varargs into a new list and hands it to the context, together with the
 * filter and this registration's matching mapping list. The getters return these fields
 * themselves, not copies. W3Dynamic adds the Dynamic interface, and its async setter does nothing.
 */
package FI.zentebex.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

/**
 * W3 filter registration implementation.
 */
public class W3FilterRegistration implements FilterRegistration
{
	W3Context w3context;
	W3Filter w3filter;

	List<String> servletNameMappings = new ArrayList();
	List<String> urlPatternMappings = new ArrayList();

	W3FilterRegistration(W3Context context, W3Filter filter) {
		this.w3context = context;
		this.w3filter = filter;
	}

	/** @Override **/
	public String getName() {
		return w3filter.filterName;
	}

	/** @Override **/
	public String getClassName() {
		return w3filter.className;
	}

	/** @Override **/
	public boolean setInitParameter(String name,String value) {
		// Returns false when the name was already set, which keeps its value.
		if (w3filter.initParameters.containsKey(name))
			return false;
		w3filter.initParameters.put(name, value);
		return true;
	}

	/** @Override **/
	public String getInitParameter(String name) {
		return w3filter.initParameters.get(name);
	}

	/** @Override **/
	public Set<String> setInitParameters(Map<String,String> map) {
		// Names already present keep their old value and are collected into the returned set,
		// while the others are added. For example, with {a=1} set and {a=2, b=3} passed, this
		// returns {a} and leaves a=1, b=3.
		Set<String> retval = new HashSet<String>();
		for (String name:map.keySet()) {
			if (w3filter.initParameters.containsKey(name))
				retval.add(name);
			else
				w3filter.initParameters.put(name, map.get(name));
		}
		return retval;
	}

	/** @Override **/
	public Map<String,String> getInitParameters() {
		return w3filter.initParameters;
	}

	/** @Override **/
	public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... servletNames) {
		List<String> list = new ArrayList<String>();
		for (String servletName:servletNames)
			list.add(servletName);
		// The context gets servletNameMappings itself, the same list that getServletNameMappings
		// returns.
		w3context.addMappingForServletNames(w3filter, servletNameMappings, dispatcherTypes, isMatchAfter, list);
	}

	/** @Override **/
	public Collection<String> getServletNameMappings() {
		return servletNameMappings;
	}

	/** @Override **/
	public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns) {
		List<String> list = new ArrayList<String>();
		for (String urlPattern:urlPatterns)
			list.add(urlPattern);
		// The context gets urlPatternMappings itself, the same list that getUrlPatternMappings
		// returns.
		w3context.addMappingForUrlPatterns(w3filter, urlPatternMappings, dispatcherTypes, isMatchAfter, list);
	}

	/** @Override **/
	public Collection<String> getUrlPatternMappings() {
		return urlPatternMappings;
	}

	public static class W3Dynamic extends W3FilterRegistration implements FilterRegistration.Dynamic
	{
		W3Dynamic(W3Context context, W3Filter filter) {
			super(context, filter);
		}

		/** @Override **/
		public void setAsyncSupported(boolean isAsyncSupported) {
		}
	}
}
