package FI.zentebex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a WAIS server (Z39.50 of 1988 as WAIS uses it), for runs and tests of the wais:
 * scheme. Each subdirectory of the root is a database of text files. A search returns the
 * documents holding any of the seed words, best score first, with their headline (first line),
 * length, line count and score; a retrieval returns the text of a document. Start:
 * java FI.zentebex.stubs.WaisServer port directory
 */
public class WaisServer extends DirectoryServer {

    public WaisServer(int port, File root) throws IOException {
        super(port, root);
    }

    // The request: a 25-byte header with the length, then the initialisation part (its size as a
    // short; database names tagged 0x12, the kind '3' search or '1' retrieval after 0x14), then a
    // tagged part with the seed words (0x6a) and the maximum (0x72), or the document name and
    // range in 0x2c records.

    byte[] body;
    int pos;

    long compressedLong() {
        long v = 0;
        int b;
        do {
            b = body[pos++];
            v = v << 7 | b & 0x7f;
        } while ((b & 0x80) != 0);
        return v;
    }

    String string() {
        int n = (int)compressedLong();
        pos += n;
        return new String(body, pos - n, n);
    }

    long number() {
        long v = 0;
        for (long n = compressedLong(); n > 0; n--) v = v << 8 | body[pos++] & 0xff;
        return v;
    }

    /**
     * Only one request is served at a time, because the shared body and pos fields hold the state
     * of the request being parsed. A real WAIS server can serve several connections at once.
     */
    synchronized void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[25];
            in.readFully(header);
            in.readFully(body = new byte[Integer.parseInt(new String(header, 0, 10).trim())]);
            pos = 2 + 11;
            int end = 2 + ((body[0] & 0xff) << 8 | body[1] & 0xff);
            List<File> databases = new ArrayList<>();
            boolean search = true;
            while (pos < end) {
                int tag = body[pos++];
                if (tag == 0x12) databases.add(new File(root, string()));
                else if (tag == 0x14) search = body[(pos += 2) - 1] == '3';
            }
            compressedLong();
            compressedLong();
            String seedWords = "", document = null;
            long maxDocs = 0, from = 0, to = Long.MAX_VALUE;
            while (pos < body.length) {
                int tag = (int)compressedLong();
                if (tag == 0x6a) seedWords = string();
                else if (tag == 0x72) maxDocs = number();
                else if (tag == 0x2c) {
                    String kind = string();
                    if (body[pos] == 45) pos++;
                    if (kind.startsWith("un ")) document = string();
                    else if (kind.startsWith("wt ")) pos++;
                    else if (kind.contains(" ro ")) from = Long.parseLong(string().trim());
                    else if (kind.contains(" rp ")) to = Long.parseLong(string().trim());
                } else if (tag == 46) string();
            }
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            int count = 0, returned = 0;
            if (search) {
                List<Object[]> found = new ArrayList<>();
                for (File db : databases) {
                    String[] names = db.list();
                    if (names == null) continue;
                    Arrays.sort(names);
                    for (String name : names) {
                        String text = new String(Files.readAllBytes(new File(db, name).toPath()), "ISO-8859-1");
                        // Each search reads every file of each named database again and scores it
                        // by the number of case-insensitive substring matches of each seed word. A
                        // real WAIS server ranks documents from an index that it builds
                        // beforehand. With no seed words, every document gets a score of 1 and is
                        // found.
                        int score = seedWords.trim().equals("") ? 1 : 0;
                        for (String word : seedWords.toLowerCase().split("\\s+"))
                            for (int i = word.equals("") ? -1 : text.toLowerCase().indexOf(word); i != -1; i = text.toLowerCase().indexOf(word, i + 1))
                                score++;
                        if (score > 0) found.add(new Object[] {score, name, text, db.getName()});
                    }
                }
                found.sort((a, b) -> (Integer)b[0] - (Integer)a[0]);
                count = found.size();
                for (Object[] f : found) {
                    if (returned++ == maxDocs) break;
                    String text = (String)f[2];
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    string(r, 0x74, (String)f[1]);
                    number(r, 0x76, (Integer)f[0] * 1000 / (Integer)found.get(0)[0]);
                    number(r, 0x78, text.length());
                    string(r, 0x79, (String)f[3]);
                    string(r, 0x7b, text.split("\n", 2)[0]);
                    number(r, 0x83, text.split("\n", -1).length - (text.endsWith("\n") ? 1 : 0));
                    ByteArrayOutputStream types = new ByteArrayOutputStream();
                    string(types, 0x85, "TEXT");
                    record(r, 0x84, types.toByteArray());
                    record(records, 0x96, r.toByteArray());
                }
                returned = Math.min(count, (int)maxDocs);
            } else {
                for (File db : databases) {
                    File file = new File(db, document);
                    if (!file.isFile()) continue;
                    byte[] text = Files.readAllBytes(file.toPath());
                    text = Arrays.copyOfRange(text, (int)Math.min(from, text.length), (int)Math.min(to, text.length));
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    string(r, 0x74, document);
                    record(r, 0x7f, text);
                    record(records, 0x96, r.toByteArray());
                    count = returned = 1;
                    break;
                }
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(new byte[] {0, 11, 0x17, 0, 0, (byte)(count >> 8), (byte)count, 0, (byte)(returned >> 8), (byte)returned, 0, 0, 0});
            record(reply, 99, records.toByteArray());
            OutputStream out = s.getOutputStream();
            String length = "0000000000" + reply.size();
            out.write((length.substring(length.length() - 10) + "z2wais      " + "  0").getBytes("ISO-8859-1"));
            reply.writeTo(out);
            out.flush();
        } catch (IOException | RuntimeException e) {
        }
    }

    static void compressedLong(ByteArrayOutputStream out, long v) {
        int n = 1;
        while (v >> 7 * n != 0) n++;
        while (--n > 0) out.write((int)(v >> 7 * n & 0x7f | 0x80));
        out.write((int)(v & 0x7f));
    }

    static void record(ByteArrayOutputStream out, int tag, byte[] data) {
        compressedLong(out, tag);
        compressedLong(out, data.length);
        out.write(data, 0, data.length);
    }

    static void string(ByteArrayOutputStream out, int tag, String s) throws IOException {
        record(out, tag, s.getBytes("ISO-8859-1"));
    }

    static void number(ByteArrayOutputStream out, int tag, long v) {
        int n = 1;
        while (v >> 8 * n != 0 && n < 8) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte)(v >> 8 * (n - 1 - i));
        record(out, tag, b);
    }

    public static void main(String[] args) throws IOException {
        WaisServer server = new WaisServer(Integer.parseInt(args[0]), new File(args[1]));
        server.setDaemon(false);
        server.start();
    }
}
