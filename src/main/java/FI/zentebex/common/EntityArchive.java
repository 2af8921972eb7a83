package FI.zentebex.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Keeps the elements of an entity as entries of a JAR file, the header fields of each in the
 * entry's extra field and the entity's own in the manifest. An archive is either made anew
 * and written, or an existing one is read.
 * <p>
 * The extra field holds one block with the tag "HL" and the header lines as its data: the
 * four bytes of tag and size come first, since JarFile rejects an extra field that is not
 * made of such blocks.
 */
public class EntityArchive extends EntityMemory {

    static final int headerTag = 'H' | 'L' << 8;

    String path;

    /** The archive being written, or null. */
    JarOutputStream jarOut = null;

    /** The archive being read, opened at the first load. */
    JarFile jarFile = null;

    /** Opens an existing archive for reading. */
    public EntityArchive(String path) {
        this.path = path;
    }

    /**
     * Makes a new archive; headers become the main attributes of its manifest, except those
     * whose names a manifest cannot hold, such as the status line "".
     */
    public EntityArchive(String path, HeaderList headers) throws IOException {
        this.path = path;
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Header header : headers)
            try {
                // a manifest value is one line: folded header values are unfolded
                attributes.putValue(header.getName(), header.getValue().replaceAll("\r?\n[ \t]*", " "));
            } catch (IllegalArgumentException e) {
                continue;
            }
        jarOut = new JarOutputStream(new FileOutputStream(path), manifest);
    }

    /**
     * Starts entry key; the stream ends it when closed. Only one entry is written at a time.
     */
    public OutputStream save(String key, HeaderList headers) throws IOException {
        if (jarOut == null)
            throw new IOException("Archive " + path + " is not open for writing");
        JarEntry entry = new JarEntry(key);
        if (headers != null) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(new byte[4]);
            Support.sendHeaderList(block, headers);
            byte[] extra = block.toByteArray();
            int size = extra.length - 4;
            extra[0] = (byte)headerTag;
            extra[1] = (byte)(headerTag >> 8);
            extra[2] = (byte)size;
            extra[3] = (byte)(size >> 8);
            entry.setExtra(extra);
        }
        jarOut.putNextEntry(entry);
        return new FilterOutputStream(jarOut) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                ((JarOutputStream)out).closeEntry();
            }
        };
    }

    JarFile jar() throws IOException {
        if (jarFile == null)
            jarFile = new JarFile(path);
        return jarFile;
    }

    public InputStream load(String key, HeaderList headers) throws IOException {
        JarEntry entry = jar().getJarEntry(key);
        if (entry == null)
            throw new FileNotFoundException("No entry " + key + " in " + path);
        byte[] extra = entry.getExtra();
        if (headers != null && extra != null && extra.length > 4)
            try {
                Support.readHeaderList(new ByteArrayInputStream(extra, 4, extra.length - 4), headers);
            } catch (ParseException e) {
                throw new IOException(Support.stackTrace(e));
            }
        return jar().getInputStream(entry);
    }

    /** Answers the names of the entries, the manifest left out. */
    Collection<String> keys() throws IOException {
        Collection<String> keys = new ArrayList<String>();
        for (Enumeration<JarEntry> e = jar().entries(); e.hasMoreElements(); ) {
            JarEntry entry = e.nextElement();
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/"))
                keys.add(entry.getName());
        }
        return keys;
    }

    /** Deletes the whole archive, as its entries cannot be removed one by one. */
    public void reset() throws IOException {
        close();
        File file = new File(path);
        if (file.exists() && !file.delete())
            throw new IOException("Cannot delete " + path);
    }

    /** Only the main entity "", i.e. the whole archive, can be deleted. */
    public void delete(String key) throws IOException {
        if (!key.equals(""))
            throw new IOException("Entry " + key + " of " + path + " cannot be deleted alone");
        reset();
    }

    public void setReadOnly() throws IOException {
        super.setReadOnly();
        close();
        new File(path).setReadOnly();
    }

    /** Finishes the archive being written, or closes the one read. */
    public void close() throws IOException {
        if (jarOut != null) {
            jarOut.close();
            jarOut = null;
        }
        if (jarFile != null) {
            jarFile.close();
            jarFile = null;
        }
    }

}
