package FI.zentebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PKCS#7 through the native OpenSSL library, with a certificate and key that `openssl req` makes.
 */
public class SecureSocketsLayerTest {

    @Test
    public void pkcs7EncryptToACertificateAndDecryptWithItsKey() throws Exception {
        File dir = Files.createTempDirectory("pkcs7").toFile();
        File key = new File(dir, "key.pem"), cert = new File(dir, "cert.pem");
        Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-passout", "pass:secret",
                                       "-keyout", key.getPath(), "-out", cert.getPath(), "-subj", "/CN=test", "-days", "1")
            .inheritIO().start();
        assertEquals(0, p.waitFor());
        X509Certificate certificate = SecureSocketsLayer.getCertificate(Files.readAllBytes(cert.toPath()), null);
        PrivateKey privateKey = SecureSocketsLayer.getPrivateKey(Files.readAllBytes(key.toPath()), "secret".getBytes());
        CertificateStack stack = SecureSocketsLayer.getCertificateStack();
        SecureSocketsLayer.certificateStackPush0(stack.instance, ((SSLCertificate)certificate).instance);

        String text = "A text for the certificate's owner alone.";
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream(), decrypted = new ByteArrayOutputStream();
        SecureSocketsLayer.pkcs7Encrypt(stack, new ByteArrayInputStream(text.getBytes()), encrypted,
                                        SecureSocketsLayer.getCipherByName("aes-128-cbc"), 0);
        assertTrue(encrypted.toString().contains("enveloped-data"));
        assertTrue(!encrypted.toString().contains(text));
        SecureSocketsLayer.pkcs7Decrypt(new ByteArrayInputStream(encrypted.toByteArray()), privateKey, certificate,
                                        decrypted, 0);
        assertEquals(text, decrypted.toString());
    }
}
