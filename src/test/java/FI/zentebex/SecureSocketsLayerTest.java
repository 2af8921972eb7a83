/*
 * Exercises SecureSocketsLayer, MultiSocketImpl and OwnSSLSocketFactory with a self-signed RSA
 * certificate that the openssl command makes once per class. certificate installs that certificate
 * and its password-protected key as process-wide credentials, which every server-side handshake
 * here then uses. read runs a server body on its own thread and connects a client either through
 * the factory or through a given MultiSocketImpl. It returns the bytes of the client's first read
 * and joins the server thread. Most tests check that this text, the cipher name the server writes,
 * starts with "TLS_". The last test round-trips a PKCS#7 envelope.
 */
package FI.zentebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The native OpenSSL library with a certificate and key (under a password) that `openssl req` makes:
 * its handshake as a server and a client with the peer's verification, and PKCS#7.
 */
public class SecureSocketsLayerTest {

    /**
     * Both files live in a temporary directory made by certificate;
     * pkcs7EncryptToACertificateAndDecryptWithItsKey reads them again.
     */
    static File key, cert;

    @BeforeClass
    public static void certificate() throws Exception {
        File dir = Files.createTempDirectory("ssl").toFile();
        key = new File(dir, "key.pem");
        cert = new File(dir, "cert.pem");
        Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-passout", "pass:secret",
                                       "-keyout", key.getPath(), "-out", cert.getPath(), "-subj", "/CN=127.0.0.1", "-days", "1")
            .inheritIO().start();
        // A non-zero exit, for example when openssl is absent, fails the whole class here before
        // any test runs.
        assertEquals(0, p.waitFor());
        SecureSocketsLayer.setCertificateFile(cert.getPath(), SecureSocketsLayer.FILETYPE_PEM);
        SecureSocketsLayer.setRSAPrivateKeyFile(key.getPath(), SecureSocketsLayer.FILETYPE_PEM, "secret".getBytes());
    }

    /**
     * Unlike Runnable, this lets a server body throw checked exceptions.
     */
    interface Serve { void serve() throws Exception; }

    /** What the client reads from the port (of a secure socket of OwnSSLSocketFactory, else of impl) while serve runs. */
    static String read(int port, MultiSocketImpl impl, Serve serve) throws Exception {
        // The impl needs a stream socket created before connect is called.
        if (impl != null) impl.create(true);
        // Exceptions on the server thread are swallowed, so a server failure shows up as a failed
        // client read or as the test's timeout.
        Thread server = new Thread(() -> { try { serve.serve(); } catch (Exception e) { } });
        server.start();
        OwnSSLSocketFactory.prepare();
        byte[] b = new byte[100];
        // try-with-resources skips a null resource, so when impl is given nothing is closed here
        // and the finally block closes impl instead.
        try (Socket socket = impl != null ? null : OwnSSLSocketFactory.getDefault().createSocket("127.0.0.1", port)) {
            if (impl != null) impl.connect(new byte[] { 127, 0, 0, 1 }, port);
            // The result is the bytes of a single read of up to 100 bytes.
            return new String(b, 0, (impl != null ? impl.getInputStream() : socket.getInputStream()).read(b));
        } finally {
            if (impl != null) impl.close();
            // The join ensures the server body has finished before the next test reuses the port
            // or shared settings.
            server.join();
        }
    }

    @Test(timeout = 20000)
    public void secureServerSocketsSecureTheConnectionsTheyAccept() throws Exception {
        // Two listeners on free loopback ports with a backlog of 1: a plain MultiSocketImpl marked
        // secure, and a SecureSocketsLayer.
        MultiSocketImpl listener = new MultiSocketImpl(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0);
        SecureSocketsLayer layer = new SecureSocketsLayer(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0, 0);
        listener.secure = true;
        for (MultiSocketImpl l : new MultiSocketImpl[] { listener, layer }) {
            l.create(true);
            l.bind(InetAddress.getLoopbackAddress(), 0);
            l.listen(1);
        }
        // a secure MultiSocketImpl
        assertTrue(read(listener.getLocalPort(), null, () -> {
            MultiSocketImpl accepted = new MultiSocketImpl(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0);
            try {
                listener.accept(accepted);
                // After the accept, accepted.ssl holds the negotiated session whose cipher name
                // the client receives.
                accepted.getOutputStream().write(accepted.ssl.getCipher().getBytes());
            } finally {
                accepted.close();
            }
        }).startsWith("TLS_"));
        // a SecureSocketsLayer, its client one too
        assertTrue(read(layer.getLocalPort(), new SecureSocketsLayer(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0, 0), () -> {
            SecureSocketsLayer accepted = new SecureSocketsLayer(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0, 0);
            try {
                layer.accept(accepted);
                accepted.getOutputStream().write(accepted.getCipher().getBytes());
            } finally {
                accepted.close();
            }
        }).startsWith("TLS_"));
        listener.close();
        layer.close();
    }

    @Test(timeout = 20000)
    public void aSecureSocketHandshakesThroughTheSocksProxyWithItsDestination() throws Exception {
        // This ServerSocket answers as the SOCKS proxy that the two system properties point
        // connections at. Port 443 is only the destination named in the request and is never
        // opened.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        MultiSocketImpl impl = new MultiSocketImpl(MultiSocketImpl.AF_INET, MultiSocketImpl.SOCK_STREAM, 0, 0, 0);
        impl.secure = true;
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            // The proxy grants the SOCKS 4 command, then the destination (here the proxy itself) runs the TLS
            assertTrue(read(443, impl, () -> {
                try (Socket socket = proxy.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // A SOCKS 4 request starts with 8 bytes (version, command, 2-byte port, 4-byte
                    // IPv4 address), followed by a user ID ending in a 0 byte, which the loop
                    // skips up to.
                    in.readFully(new byte[8]);
                    while (in.read() > 0);
                    // Reply version 0 with code 90, "request granted", followed by 6 bytes the
                    // client ignores.
                    socket.getOutputStream().write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
                    SecureSocketsLayer ssl = new SecureSocketsLayer();
                    // Wraps the already-connected plain socket, so accept then runs the server
                    // side of the handshake over the proxied stream.
                    ssl.setSocket(socket);
                    ssl.accept();
                    ssl.getOutputStream().write(ssl.getCipher().getBytes());
                }
            }).startsWith("TLS_"));
        } finally {
            // Cleared in finally so later connections in the JVM do not go through a closed proxy.
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            proxy.close();
        }
    }

    @Test
    public void aVerifyingClientTrustsOnlyAServerOfItsLocations() throws Exception {
        // Backlog 2 because the client connects twice: once failing verification, once succeeding.
        ServerSocket listener = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            // Serves exactly two connections. The first handshake fails on the client's side, and
            // its exception is caught so the loop goes on to the second.
            for (int i = 0; i < 2; i++) {
                try (Socket socket = listener.accept()) {
                    SecureSocketsLayer ssl = new SecureSocketsLayer();
                    ssl.setSocket(socket);
                    ssl.accept();
                    ssl.getOutputStream().write(ssl.getCipher().getBytes());
                } catch (Exception e) {
                }
            }
        });
        server.start();
        OwnSSLSocketFactory.prepare();
        // With VERIFY_PEER and no trusted locations loaded yet, the self-signed server certificate
        // cannot be verified.
        SecureSocketsLayer.setDefaultVerify(SecureSocketsLayer.VERIFY_PEER);
        try {
            try {
                OwnSSLSocketFactory.getDefault().createSocket("127.0.0.1", listener.getLocalPort());
                fail("a server of no known authority");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("certificate verify failed"));
            }
            // Loading the server's own certificate as a verify location makes it its own trusted
            // authority, so the second connection succeeds.
            SecureSocketsLayer.loadVerifyLocations(cert.getPath(), null);
            try (Socket socket = OwnSSLSocketFactory.getDefault().createSocket("127.0.0.1", listener.getLocalPort())) {
                byte[] b = new byte[100];
                assertTrue(new String(b, 0, socket.getInputStream().read(b)).startsWith("TLS_"));
            }
        } finally {
            // Restored to VERIFY_NONE so later tests' clients do not check certificates.
            SecureSocketsLayer.setDefaultVerify(SecureSocketsLayer.VERIFY_NONE);
            server.join();
            listener.close();
        }
    }

    @Test
    public void pkcs7EncryptToACertificateAndDecryptWithItsKey() throws Exception {
        X509Certificate certificate = SecureSocketsLayer.getCertificate(Files.readAllBytes(cert.toPath()), null);
        PrivateKey privateKey = SecureSocketsLayer.getPrivateKey(Files.readAllBytes(key.toPath()), "secret".getBytes());
        CertificateStack stack = SecureSocketsLayer.getCertificateStack();
        // Puts the certificate's native instance on the recipient stack, making it the only
        // recipient of the envelope.
        SecureSocketsLayer.certificateStackPush0(stack.instance, ((SSLCertificate)certificate).instance);

        String text = "A text for the certificate's owner alone.";
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream(), decrypted = new ByteArrayOutputStream();
        SecureSocketsLayer.pkcs7Encrypt(stack, new ByteArrayInputStream(text.getBytes()), encrypted,
                                        SecureSocketsLayer.getCipherByName("aes-128-cbc"), 0);
        // The output is text naming enveloped-data, and the plaintext must not appear in it.
        assertTrue(encrypted.toString().contains("enveloped-data"));
        assertTrue(!encrypted.toString().contains(text));
        // Only the private key matching the recipient certificate can recover the original text.
        SecureSocketsLayer.pkcs7Decrypt(new ByteArrayInputStream(encrypted.toByteArray()), privateKey, certificate,
                                        decrypted, 0);
        assertEquals(text, decrypted.toString());
    }
}
