package FI.zentebex.sasl;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;

/**<p>Factory and provider for the LOGIN SASL client.</p>
 */
public class ClientFactory extends Provider implements SaslClientFactory {

 /* The serialVersionUID reflects the version of the class. */
 static final long serialVersionUID = 0L;

 /* Names of security mechanisms supported by this class. */
 private static final String mechanismNames[] = { "LOGIN" };

 /* Register this provider as a service provider. */
 static { Security.addProvider(new ClientFactory()); }

 /**<p>Creates the provider and maps the LOGIN mechanism to this factory.</p>*/
 public ClientFactory() {
  // The provider name is this class's name and its info string is empty.
  super(ClientFactory.class.getName(), 2.004032E7, "");
  // SASL factory lookup through the security providers finds this class by the key
  // "SaslClientFactory." plus the mechanism name, so this entry is what makes LOGIN available.
  put("SaslClientFactory.LOGIN", getClass().getName());
 }

 /**<p>Empty function to allow loading from useful places.</p>*/
 public static void initialize() {}

 /**<p>Create a SASL LOGIN client.</p>
  *
 * @param mechanisms Array of mechanism names in IANA-registered SASL mechanism naming convention.
  * @param authorizationId Server authorization username.
  * @param protocol Protocol name.
  * @param serverName Server name.
  * @param props Properties used to configure SaslClient.
  * @param callbackHandler Callback handler.
  * @returns SASL LOGIN client or null.
  */
 public SaslClient createSaslClient(String mechanisms[], String authorizationId, String protocol, String serverName, Map<String, ?> props, CallbackHandler callbackHandler) {
  // Mechanisms are checked in the caller's order, and the match is case-sensitive.
  for (int i = 0; i < mechanisms.length; i++) {
   if (! mechanisms[i].equals("LOGIN")) { continue; }
   return new Login(authorizationId, callbackHandler);
  }
  // A null result tells the caller that this factory supports none of the requested mechanisms, so
  // another factory can be tried.
  return null;
 }

 /**<p>Get the supported SASL mechanism in IANA-registered SASL mechanism naming convention.</p>
  *
  * @param props Properties with which SASL client is configured.
  * @returns Name of mechanism.
  */
 public String[] getMechanismNames(Map<String, ?> props) { return mechanismNames; }
}
