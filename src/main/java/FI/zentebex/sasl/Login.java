/*
 * Answers a LOGIN SASL exchange one server challenge at a time, with state moving from username to
 * password to complete. The password comes from the callback handler. Wrap and unwrap return the
 * given buffer untouched, ignoring offset and length.
 */
package FI.zentebex.sasl;

import FI.zentebex.common.Support;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**<p>SASL LOGIN client.</p>
 */
public class Login implements SaslClient {

 /* Authorization username. */
 String username;

 /* Supplies the password. */
 CallbackHandler callbackHandler;

 /* State of authentication: 0 sends username, 1 sends password, 2 is complete. */
 int state = 0;

 public Login(String name, CallbackHandler handler) {
  username = name;
  callbackHandler = handler;
 }

 public void dispose() {}

 public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
  String value = null;
  PasswordCallback callback = null;
  try {
   // A null or empty challenge yields an empty reply without advancing state, so an initial call
   // with no data sends nothing.
   if (challenge == null || challenge.length == 0) { return new byte[0]; }
   switch (state) {
    case 0: value = username;
     state = 1;
     break;
    case 1: callback = new PasswordCallback("LOGIN password: ", false);
      callbackHandler.handle(new Callback[] { callback });
     value = new String(callback.getPassword());
     state = 2;
     break;
    // Once complete, further challenges return null without prompting again.
    case 2: return null;
   }
   // ISO-8859-1 encoding turns characters outside Latin-1 into '?' bytes.
   return value.getBytes("8859_1");
  } catch (IOException | UnsupportedCallbackException exception) {
   // Handler or encoding failures become a SaslException whose message is the stack-trace text.
   if (exception != null) throw new SaslException(Support.stackTrace(exception), exception);
   return null;
  }
 }

 public String getMechanismName() { return "LOGIN"; }

 public Object getNegotiatedProperty(String prop) { return null; }

 public boolean hasInitialResponse() { return true; }

 public boolean isComplete() { return state == 2; }

 public byte[] unwrap(byte[] buffer, int offset, int length) { return buffer; }

 public byte[] wrap(byte[] buffer, int offset, int length) { return buffer; }
};
