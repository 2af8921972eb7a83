package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the elements of an entity (the main entity under "", its parts under "1", "2", ...)
 * with their header fields, in memory.
 */
public class EntityMemory {

    public EntityMemory() {
        throw new UnsupportedOperationException();
    }

    public OutputStream save(String key, HeaderList headers) throws IOException {
        return null;
    }

    public InputStream load(String key, HeaderList headers) throws IOException {
        return null;
    }

    public InputStream load(String key) throws IOException {
        return null;
    }

    public void closeStream(InputStream in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void closeStream(OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getNumberOfElements() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void delete(String key) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void setReadOnly() throws IOException {
        throw new UnsupportedOperationException();
    }

}
