/*
 * Serves a directory tree over Gopher. Each connection's first line is a selector, optionally
 * followed by a tab and a search string. The answer is a sorted menu ending in a search item,
 * dot-terminated text with dot-stuffed lines, raw file bytes, or a type-3 error item.
 */
package FI.zentebex.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Stand-in for a Gopher server (RFC 1436), for runs and tests of the gopher: scheme. It serves a
 * directory tree: a directory is a menu (type 1) with a search item (type 7) that finds the names
 * under it containing the words; text files are type 0, GIF images g, other files 9. Menus and
 * text end with a lone dot. Start: java FI.zentebex.stubs.GopherServer port directory
 */
public class GopherServer extends DirectoryServer {

    public GopherServer(int port, File root) throws IOException {
        super(port, root);
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
            String[] request = (line != null ? line : "").split("\t", 2);
            String selector = request[0].startsWith("/") ? request[0] : "/" + request[0];
            File file = new File(root, selector);
            OutputStream out = s.getOutputStream();
            if (!file.exists()) {
                out.write(("3'" + selector + "' does not exist\terror\terror\t0\r\n.\r\n").getBytes("ISO-8859-1"));
            } else if (file.isDirectory()) {
                StringBuilder menu = new StringBuilder();
                if (request.length > 1) search(file, selector, request[1].toLowerCase(), menu);
                else {
                    String[] names = file.list();
                    Arrays.sort(names);
                    for (String name : names) item(new File(file, name), selector.endsWith("/") ? selector + name : selector + "/" + name, menu);
                    menu.append("7Search ").append(selector).append('\t').append(selector).append('\t');
                    menu.append(host()).append('\t').append(getPort()).append("\r\n");
                }
                out.write(menu.append(".\r\n").toString().getBytes("ISO-8859-1"));
            } else if (type(file) == '0') {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
                for (String text; (text = in.readLine()) != null;)
                    out.write(((text.startsWith(".") ? "." : "") + text + "\r\n").getBytes("ISO-8859-1"));
                in.close();
                out.write(".\r\n".getBytes("ISO-8859-1"));
            } else {
                InputStream in = new FileInputStream(file);
                in.transferTo(out);
                in.close();
            }
            out.flush();
        } catch (IOException e) {
        }
    }

    String host() {
        return server.getInetAddress().getHostAddress();
    }

    static char type(File file) {
        if (file.isDirectory()) return '1';
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? '9' : type.startsWith("text/") ? '0' : type.equals("image/gif") ? 'g' : '9';
    }

    void item(File file, String selector, StringBuilder menu) {
        menu.append(type(file)).append(file.getName()).append('\t').append(selector).append('\t');
        menu.append(host()).append('\t').append(getPort()).append("\r\n");
    }

    void search(File dir, String selector, String words, StringBuilder menu) {
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            String path = selector.endsWith("/") ? selector + name : selector + "/" + name;
            if (name.toLowerCase().contains(words)) item(file, path, menu);
            if (file.isDirectory()) search(file, path, words, menu);
        }
    }

    public static void main(String[] args) throws IOException {
        GopherServer server = new GopherServer(Integer.parseInt(args[0]), new File(args[1]));
        server.setDaemon(false);
        server.start();
    }
}
