package FI.zentebex;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Gives the handler FI.zentebex.protocol.&lt;scheme&gt;.Handler for a scheme, or null to leave the
 * scheme to the JDK. The JDK never asks a factory for "file", so that handler must be given
 * explicitly, e.g. <code>new URL(null, spec, new FI.zentebex.protocol.file.Handler())</code>.
 */
public class W3Factory implements URLStreamHandlerFactory {

    public static final W3Factory instance = new W3Factory();

    public URLStreamHandler createURLStreamHandler(String protocol) {
        try {
            return (URLStreamHandler)Class.forName("FI.zentebex.protocol." + protocol.toLowerCase() + ".Handler")
                .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

}

// EOF
