package FI.zentebex;

import java.net.URL;
import java.util.Vector;

/** Structure holding the contents of a HTML form.
    <p>
    A form has a HTTP method, an encoding type, a target URL and its fields.
    Field values are kept in a <tt>FieldMap</tt> by field name. A field that
    has been added more than once holds a <tt>Vector</tt> of its values.
    <p>
    <tt>getNames</tt> returns a <tt>Vector</tt> of all field names in the order
    (and with the multiplicities) in which they were <tt>addField</tt>ed or
    <tt>putField</tt>ed.

    @see FI.zentebex.FieldMap
*/
public class HtmlForm {

	/** Form fields by name.
	 */
	FieldMap fields;

	/** HTTP method of the form.
	 */
	String method;

	/** URL encoding type of the form.
	 */
	String encType;

	/** Target URL of the form.
	 */
	URL url;

	/** Names of the fields in the order they were added.
	 */
	Vector<String> names;

	/** Constructs new <tt>HtmlForm</tt>.
	 *
	 * @param method        HTTP method, <tt>GET</tt> if null
	 * @param encType       URL-encoding
	 * @param url           URL to <tt>POST</tt> or <tt>GET</tt>
	 */
	public HtmlForm(String method, String encType, URL url) {
		fields = new FieldMap();
		names = new Vector<String>();
		// A null method becomes GET, and any other value is upper-cased, so "post" and "POST" end
		// up the same.
		this.method = (method != null ? method.toUpperCase() : "GET");
		this.encType = encType;
		this.url = url;
	}

	/** <tt>String</tt> representation of all fields and
	 * method and URL of the form.
	 *
	 * @return              human readable <tt>String</tt> of all fields of
	 *                      <tt>this</tt>
	 */
	public String toString() {
		// The encoding type is left out of this text.
		return "{" + method + " " + url + " " + fields + "}";
	}

	/** Accesses arrayed names of all form fields.
	 *
	 * @return names        list of names of all fields in order
	 */
	public Vector<String> getNames() {
		// This is the form's own list, so changes made by a caller change the form's name order.
		return names;
	}

	/** Accesses fields of <tt>this</tt> form.
	 *
	 * @return fields       a map from all fields to their values
	 */
	public FieldMap getFields() {
		return fields;
	}

	/** Accesses HTTP method of <tt>this</tt> form.
	 *
	 * @return method       HTTP method of form
	 */
	public String getMethod() {
		return method;
	}

	/** Accesses URL of <tt>this</tt> form.
	 *
	 * @return url          URL of form
	 */
	public URL getURL() {
		return url;
	}

	/** Adds a field entry with <tt>name</tt> and <tt>value</tt>.
	 * Note. If a field with identical name exists, the value is appended
	 * to existing ones (by creating a <tt>Vector</tt> for that field's
	 * list of values) instead of replacing or ignoring it.
	 *
	 * @param name          name of field
	 * @param value         value of field
	 */
	@SuppressWarnings("unchecked")
	public void addField(String name, String value) {
		// A field holds a String after its first add. The second add replaces it with a Vector
		// holding the old and the new value, and later adds append to that Vector.
		Object o = fields.get(name);
		Vector vector;
		if (o != null) {
			if (o instanceof String) {
				vector = new Vector();
				vector.addElement((String)o);
				fields.put(name, vector);
			} else
				vector = (Vector)o;
			vector.addElement(value);
		} else
			fields.put(name, value);
		// The name is appended on every add, so a name added three times appears three times.
		names.addElement(name);
	}

	/** Puts a field entry, replacing an existing value.
		The name is added to the names list only if no such field existed.

		@param name		name of field
		@param value	value of field
	 */
	public void putField(String name, String value) {
		// Whatever was stored, even a Vector of values, is replaced by a single String. Names
		// listed earlier are kept, duplicates included.
		if (!fields.containsKey(name))
			names.addElement(name);
		fields.put(name, value);
	}

	/**	Accesses the data of a field.
		@param name		name of field
		@return			String or Vector value(s) of field
	 */
	public Object getField(String name) {
		return fields.get(name);
	}
}
