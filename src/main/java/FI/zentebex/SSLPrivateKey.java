package FI.zentebex;

import java.security.PrivateKey;

/**
 * Handle of a private key held by the native SSL library of SecureSocketsLayer.
 */
public class SSLPrivateKey implements PrivateKey {

    long instance;

    public SSLPrivateKey(long instance) {
        this.instance = instance;
    }

    public String getAlgorithm() { return "RSA"; }

    public String getFormat() { return null; }

    public byte[] getEncoded() { return null; }

}

// EOF
