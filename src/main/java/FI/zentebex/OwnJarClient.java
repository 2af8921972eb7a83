package FI.zentebex;

import java.io.IOException;
import java.util.jar.JarFile;

/**
 * An implementation of a JAR:// protocol client.
 */
public class OwnJarClient extends OwnNetworkClient {

    JarFile jarFile = null;

    /**
     * Constructs a jar client.
     */
    public OwnJarClient() {
    }

    /**
     * Constructs a JAR client, and opens a particular JAR file
     * for operation.
     * @param file the path of the JAR within the file system.
     */
    public OwnJarClient(String file) throws IOException {
        openServer(file);
    }

    /**
     * Clones the instance.
     * @return the new instance.
     */
    public Object clone() {
        // The clone shares the same JarFile instance, so closing either client closes it for both.
        OwnJarClient o = new OwnJarClient();
        o.jarFile = jarFile;
        return o;
    }

    /**
     * Opens a server, or reserves a local JarFile for operation.
     * @param file the path of the JAR within the file system.
     */
    public void openServer(String file) throws IOException {
        // The finally block runs even when the catch returns early, so a new JarFile is opened
        // whether or not closing the previous one succeeded.
        try {
            closeServer();
        } catch (IOException e) {
            return;
        } finally {
            jarFile = new JarFile(file);
        }
    }

    /**
     * Closes the connection to the base, or frees a local JarFile.
     */
    public void closeServer() throws IOException {
        if (jarFile == null)
            return;
        jarFile.close();
    }
}
