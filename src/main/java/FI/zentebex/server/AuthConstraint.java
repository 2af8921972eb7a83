/*
 * Holds the role names and description of one auth-constraint; the role-name set starts empty.
 */
package FI.zentebex.server;

import java.util.HashSet;

class AuthConstraint
{
	/**
	 * Auth-constraint role-names.
	 */
	HashSet<String> roleNames = new HashSet<>();

	/**
	 * Auth-constraint description.
	 */
	String description;
}
