/*
 * Runs one cleaning of the link store on its own thread: it opens a LinkStore, cleans it, logs any
 * exception to the servlet context and closes the store.
 */
package FI.zentebex.server;

import javax.naming.ldap.InitialLdapContext;
import javax.servlet.ServletContext;

class LinkStoreCleaning extends Thread {
  ServletContext servletContext;

  LinkStoreCleaning (ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  @Override
  public void run () {
    // One-slot array handed to both the opening and the closing of the store.
    InitialLdapContext[] managedContexts = {null};
    LinkStore linkStore = null;
    try {
      linkStore = new LinkStore(managedContexts);
      linkStore.cleanLinkStore();
    } catch (Exception e) {
      servletContext.log(e.toString(), e);
    } finally {
      if (linkStore != null) linkStore.close(managedContexts);
    }
  } // run
}
