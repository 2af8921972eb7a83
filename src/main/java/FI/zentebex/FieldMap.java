package FI.zentebex;

import java.util.HashMap;

/**
 * Associative array of named fields.
 */

public class FieldMap extends HashMap<String, Object> {

	/**
	 * A fixed serial version, so it is not computed from the class.
	 */
	static final long serialVersionUID = 0;

}

// EOF
