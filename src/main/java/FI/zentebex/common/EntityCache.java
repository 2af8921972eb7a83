package FI.zentebex.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Keeps the elements of an entity in files of the cache directory: the main entity "" in the
 * file named by the entity's path, element k in path.k, and the header fields of each in a
 * file of the same name followed by "_" (so path_ holds the header of a cached message).
 */
public class EntityCache extends EntityMemory {

    /** Directory of the entities made without a path, null to keep those in memory. */
    static File directory = null;
    static int count = 0;

    /** Path of the entity's files, null if the elements are kept in memory. */
    String path;

    /** An entity with a name of its own in the directory given to initialize. */
    public EntityCache() {
        synchronized (EntityCache.class) {
            path = directory != null ? new File(directory, "entity" + System.currentTimeMillis() + "-" + ++count).getPath() : null;
        }
    }

    public EntityCache(String path) {
        this.path = path;
    }

    /**
     * Sets the directory of the entities made without a path. If useFiles is false, those
     * keep their elements in memory.
     */
    public static void initialize(String cacheDirectory, boolean useFiles) throws IOException {
        File dir = new File(cacheDirectory);
        if (useFiles && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create cache directory " + cacheDirectory);
        synchronized (EntityCache.class) {
            directory = useFiles ? dir : null;
        }
    }

    File file(String key) {
        return new File(key.equals("") ? path : path + "." + key);
    }

    File headerFile(String key) {
        return new File(file(key).getPath() + "_");
    }

    public OutputStream save(String key, HeaderList headers) throws IOException {
        if (path == null)
            return super.save(key, headers);
        if (readOnly)
            throw new IOException("Entity " + path + " is read-only");
        File headerFile = headerFile(key);
        if (headers != null) {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(headerFile));
            try {
                Support.sendHeaderList(out, headers);
            } finally {
                out.close();
            }
        } else
            headerFile.delete();
        return new BufferedOutputStream(new FileOutputStream(file(key)));
    }

    public InputStream load(String key, HeaderList headers) throws IOException {
        if (path == null)
            return super.load(key, headers);
        InputStream data = new FileInputStream(file(key));
        File headerFile = headerFile(key);
        if (headers != null && headerFile.exists()) {
            InputStream in = new BufferedInputStream(new FileInputStream(headerFile));
            try {
                Support.readHeaderList(in, headers);
            } catch (ParseException e) {
                data.close();
                throw new IOException(Support.stackTrace(e));
            } finally {
                in.close();
            }
        }
        return data;
    }

    /** Answers the keys of the elements that have a data or header file. */
    Collection<String> keys() throws IOException {
        if (path == null)
            return super.keys();
        File file = new File(path).getAbsoluteFile();
        String name = file.getName();
        Collection<String> keys = new LinkedHashSet<String>();
        String[] names = file.getParentFile().list();
        for (int i = 0; names != null && i < names.length; i++) {
            String n = names[i].endsWith("_") ? names[i].substring(0, names[i].length() - 1) : names[i];
            if (n.equals(name))
                keys.add("");
            else if (n.startsWith(name + "."))
                keys.add(n.substring(name.length() + 1));
        }
        return keys;
    }

    public void delete(String key) throws IOException {
        if (path == null) {
            super.delete(key);
            return;
        }
        file(key).delete();
        headerFile(key).delete();
    }

    /** Makes the files of the entity read-only. */
    public void setReadOnly() throws IOException {
        super.setReadOnly();
        if (path == null)
            return;
        for (String key : keys()) {
            file(key).setReadOnly();
            headerFile(key).setReadOnly();
        }
    }

}
