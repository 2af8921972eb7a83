/*
 * Wraps a native handle in the X509Certificate type so it can be passed where a certificate is
 * expected. The constructor only stores the handle. The accessors answer null, false or fixed
 * numbers, and both verify overloads throw, so nothing about the certificate can be inspected or
 * checked from Java.
 */
package FI.zentebex;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Handle of an X.509 certificate held by the native SSL library of SecureSocketsLayer. The fields
 * stay in the native library, so the accessors have nothing to return.
 */
public class SSLCertificate extends X509Certificate {

    /**
     * Native handle as given to the constructor; toString is the only member here that reads it.
     */
    long instance;

    public SSLCertificate(long instance) {
        this.instance = instance;
    }

    /**
     * Both checkValidity overloads return without throwing, so every date passes as inside the
     * validity period.
     */
    public void checkValidity() {}
    public void checkValidity(Date date) {}
    public int getVersion() { return 3; }
    public BigInteger getSerialNumber() { return null; }
    public Principal getIssuerDN() { return null; }
    public Principal getSubjectDN() { return null; }
    public Date getNotBefore() { return null; }
    public Date getNotAfter() { return null; }
    public byte[] getTBSCertificate() { return null; }
    public byte[] getSignature() { return null; }
    public String getSigAlgName() { return null; }
    public String getSigAlgOID() { return null; }
    public byte[] getSigAlgParams() { return null; }
    public boolean[] getIssuerUniqueID() { return null; }
    public boolean[] getSubjectUniqueID() { return null; }
    public boolean[] getKeyUsage() { return null; }
    /**
     * -1 is the X509Certificate value for a certificate that is not a certificate authority.
     */
    public int getBasicConstraints() { return -1; }
    public byte[] getEncoded() { return null; }
    public void verify(PublicKey key) throws CertificateException { throw new CertificateException("Not supported"); }
    public void verify(PublicKey key, String sigProvider) throws CertificateException { throw new CertificateException("Not supported"); }
    public String toString() { return "SSLCertificate[" + instance + "]"; }
    public PublicKey getPublicKey() { return null; }
    /**
     * False, so callers find no critical extension that would make them reject the certificate.
     */
    public boolean hasUnsupportedCriticalExtension() { return false; }
    public Set<String> getCriticalExtensionOIDs() { return null; }
    public Set<String> getNonCriticalExtensionOIDs() { return null; }
    public byte[] getExtensionValue(String oid) { return null; }

}

// EOF
