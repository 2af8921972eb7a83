package FI.zentebex.ldapbean;

import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

public class LdapQueryResult {
	/* The attributes and their values (or at least the ones the user wants) */
	private BasicAttributes basicAttributes;
	/* The object name */
	private String objectString = null;

	LdapQueryResult(final SearchResult sr, final LdapBean lb) throws NamingException {
		// IDs are stored case-insensitively, so getAttribute finds an alias regardless of case.
		basicAttributes = new BasicAttributes(true);
		Attributes sa = sr.getAttributes();

		// Pick up the attributes; fall back to the parent bean's aliases when this bean has none
		Set<Map.Entry<String, String>> set;
		if (lb.attributeAliases.isEmpty() && lb.ldapBean != null) {
		    set = lb.ldapBean.attributeAliases.entrySet();
		}
		else set = lb.attributeAliases.entrySet();
		for( Map.Entry<String, String> me : set ) {
			// Map keys are LDAP attribute names and values are aliases; attributes absent from the
			// entry are skipped.
			Attribute a = sa.get(me.getKey());
			if(a == null) {
			    continue;
			}
			// The name of the attribute may have changed (==alias)
			BasicAttribute nba = new BasicAttribute(me.getValue());
			// Add all values of the attribute
			NamingEnumeration<?> ne = a.getAll();
			while(ne.hasMore()) {
			    nba.add(ne.next());
			}
			// Put replaces any attribute already stored under the same ID, so when two LDAP names
			// map to one alias, the later entry wins.
			basicAttributes.put(nba);
		}

		// Without an object parameter, getObject keeps returning null.
		if(lb.getObjectParameter() == null) return;
		// The object name
		Object o = sr.getObject();
		if(o == null) return;
		objectString = ((o instanceof String) ? (String) o : o.toString());
		// This is added after the aliased attributes, so an object parameter equal to an alias
		// replaces that alias's values.
		BasicAttribute nba = new BasicAttribute(lb.getObjectParameter(), objectString);
		basicAttributes.put(nba);
	}

	/**
	 * Get an attribute value.
	 * @param attributename attribute name
	 * @return attribute value
	 * @exception NamingException name not found
	 */
	public String getAttribute(String attributename) throws NamingException {
		return LdapBean.getAttributeValue(basicAttributes, attributename, 0);
	}
	/**
	 * Get an indexed attribute value.
	 * @param attributename attribute name
	 * @param index value index
	 * @return attribute value string
	 * @exception NamingException name not found
	 */
	public String getIndexedAttribute(String attributename, int index) throws NamingException {
		return LdapBean.getAttributeValue(basicAttributes, attributename, index);
	}

	/**
	 * Return object string (dn=...;cn=..,o=..) for the search result.
	 * The actual object in the result usually is "null"
	 * @return object as a string
	 */
	public String getObject() {
		return objectString;
	}
}
