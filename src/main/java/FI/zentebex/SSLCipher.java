package FI.zentebex;

import java.security.Provider;

import javax.crypto.Cipher;

/**
 * Carries only a native cipher handle. The Cipher base is built from null parts and the library's provider.
 */
class SSLCipher
  extends Cipher {

  protected long instance = 0;

  /** The provider named for the library; the Cipher base refuses a null one. */
  static final Provider provider =
    new Provider("FI_zentebex_ssl", "1.0", "OpenSSL ciphers of SecureSocketsLayer") {};

  SSLCipher(
    long instance)

    { super(null, provider, null); this.instance = instance; }

} // SSLCipher
