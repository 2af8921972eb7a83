/*
 * Holds an exception class and the location of its error page.
 */
package FI.zentebex.server;

class ErrorPage {
  Class<?> exceptionType;
  String    location;
}
