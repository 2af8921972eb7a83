package FI.zentebex;

import javax.crypto.Cipher;

/**
 * Carries only a native cipher handle. The Cipher base is built from null parts.
 */
class SSLCipher
  extends Cipher {

  protected long instance = 0;

  SSLCipher(
    long instance)

    { super(null, null, null); this.instance = instance; }

} // SSLCipher
