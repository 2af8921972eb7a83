package FI.zentebex.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the elements of an entity (the main entity under "", its parts under "1", "2", ...)
 * with their header fields, in memory. The data of an element is stored when the stream
 * given by save is closed.
 */
public class EntityMemory {

    Map<String, byte[]> elements;
    Map<String, HeaderList> headerLists;
    boolean readOnly = false;

    public EntityMemory() {
        elements = new LinkedHashMap<String, byte[]>();
        headerLists = new HashMap<String, HeaderList>();
    }

    /**
     * Opens element key for writing, replacing any earlier one; headers (may be null) are kept
     * with it. The stream is finished with closeStream.
     */
    public OutputStream save(final String key, HeaderList headers) throws IOException {
        if (readOnly)
            throw new IOException("Entity is read-only");
        headerLists.put(key, headers != null ? (HeaderList)headers.clone() : null);
        return new ByteArrayOutputStream() {
            public void close() {
                elements.put(key, toByteArray());
            }
        };
    }

    /**
     * Opens element key for reading; the header fields saved with it are appended to headers
     * unless it is null. available() of the stream gives all its remaining bytes.
     */
    public InputStream load(String key, HeaderList headers) throws IOException {
        byte[] data = elements.get(key);
        if (data == null)
            throw new FileNotFoundException("No element " + key);
        HeaderList saved = headerLists.get(key);
        if (headers != null && saved != null)
            Support.copyHeaderList(saved, headers);
        return new ByteArrayInputStream(data);
    }

    public InputStream load(String key) throws IOException {
        return load(key, null);
    }

    public void closeStream(InputStream in) throws IOException {
        in.close();
    }

    /** Closes a stream given by save, which stores the element. */
    public void closeStream(OutputStream out) throws IOException {
        out.close();
    }

    /** Answers the keys of the elements stored. */
    Collection<String> keys() throws IOException {
        return new ArrayList<String>(elements.keySet());
    }

    /** Answers the number of parts, the elements other than the main entity "". */
    public int getNumberOfElements() throws IOException {
        Collection<String> keys = keys();
        return keys.contains("") ? keys.size() - 1 : keys.size();
    }

    /** Removes all elements. */
    public void reset() throws IOException {
        for (String key : keys())
            delete(key);
    }

    public void delete(String key) throws IOException {
        elements.remove(key);
        headerLists.remove(key);
    }

    /** Marks the entity complete: no element can be saved any more. */
    public void setReadOnly() throws IOException {
        readOnly = true;
    }

}
