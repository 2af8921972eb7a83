package FI.zentebex.common;

import java.io.IOException;

/**
 * Keeps the elements of an entity in files of the cache directory.
 */
public class EntityCache extends EntityMemory {

    public EntityCache() {
        throw new UnsupportedOperationException();
    }

    public EntityCache(String path) {
        throw new UnsupportedOperationException();
    }

    public static void initialize(String cacheDirectory, boolean useFiles) throws IOException {
        throw new UnsupportedOperationException();
    }

}
