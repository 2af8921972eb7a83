package FI.zentebex;

import java.security.Permission;

/**
 * Security manager of the server. RMI wants one installed before it loads remote classes; it
 * allows what the server's own code does, so every permission is granted.
 */
public class W3SecurityManager extends SecurityManager
{
  public void checkPermission(Permission permission)
  {
    // granted
  }

  public void checkPermission(Permission permission, Object context)
  {
    // granted
  }

  /**
   * Installs the security manager unless it is installed already.
   */
  public static synchronized void set()
  {
    if (!(System.getSecurityManager() instanceof W3SecurityManager))
      System.setSecurityManager(new W3SecurityManager());
  }
}
