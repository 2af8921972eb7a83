package FI.zentebex;

/**
 * Handle of a certificate stack held by the native SSL library of SecureSocketsLayer.
 */
public class CertificateStack {

    long instance;

    public CertificateStack(long instance) {
        this.instance = instance;
    }

}

// EOF
