/*
 * Declares an empty package-private class with no fields or methods.
 */
package FI.zentebex.server;

class JspPropertyGroup {
}
