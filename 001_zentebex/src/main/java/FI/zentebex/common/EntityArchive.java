package FI.zentebex.common;

import java.io.IOException;

/**
 * Keeps the elements of an entity as entries of a JAR file, the header fields of each in the
 * entry's extra field and the entity's own in the manifest.
 */
public class EntityArchive extends EntityMemory {

    public EntityArchive(String path) {
        throw new UnsupportedOperationException();
    }

    public EntityArchive(String path, HeaderList headers) {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

}
