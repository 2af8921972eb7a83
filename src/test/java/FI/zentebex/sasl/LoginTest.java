/*
 * Runs a whole LOGIN exchange through javax.security.sasl, with the factory set up first. The
 * username sent is the authorization id given to createSaslClient. The password comes from the
 * callback handler. The client is complete only after it answers the password prompt.
 */
package FI.zentebex.sasl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.junit.Test;

/** The LOGIN exchange as an SMTP client runs it through the SASL framework. */
public class LoginTest {

 @Test
 public void loginExchange() throws Exception {
  // Called before createSaslClient, so that the framework's lookup of mechanisms can return Login.
  ClientFactory.initialize();
  CallbackHandler handler = new CallbackHandler() {
   public void handle(Callback callbacks[]) {
    ((PasswordCallback)callbacks[0]).setPassword("s\u00e4l".toCharArray());
   }
  };
  SaslClient client = Sasl.createSaslClient(new String[] { "PLAIN-X", "LOGIN" }, "user", "smtp", "localhost",
                                            new HashMap<String, Object>(), handler);
  assertTrue(client instanceof Login);
  assertEquals("LOGIN", client.getMechanismName());
  // An empty challenge gets an empty response, and the exchange is not yet complete.
  assertEquals(0, client.evaluateChallenge(new byte[0]).length);
  assertArrayEquals("user".getBytes("8859_1"), client.evaluateChallenge("Username:".getBytes()));
  assertFalse(client.isComplete());
  // 'ä' (U+00E4) goes out as the single byte 0xE4, so the password is converted as ISO-8859-1. In
  // UTF-8 it would be the two bytes C3 A4.
  assertArrayEquals(new byte[] { 's', (byte)0xe4, 'l' }, client.evaluateChallenge("Password:".getBytes()));
  assertTrue(client.isComplete());
  // Once the exchange is complete, any further challenge gets null.
  assertNull(client.evaluateChallenge("more".getBytes()));
 }
}
