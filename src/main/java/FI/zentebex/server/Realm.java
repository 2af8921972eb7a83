package FI.zentebex.server;

/**
 * Settings of an authentication realm.
 */
class Realm {
  String className = null;
  String appName = null;
  String userClassNames = null;
  String roleClassNames = null;
  boolean useContextClassLoader = true;
}
