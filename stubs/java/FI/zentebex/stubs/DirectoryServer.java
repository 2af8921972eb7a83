package FI.zentebex.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base of the stand-in servers that serve a directory on loopback: each connection is served on
 * a thread of its own.
 */
public abstract class DirectoryServer extends Thread {

    ServerSocket server;
    File root;

    DirectoryServer(int port, File root) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.root = root;
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
            }
        }
    }

    abstract void serve(Socket socket);
}
