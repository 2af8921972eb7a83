package FI.zentebex.server;

/**
 * Cache file.
 */
class CacheFile
{
	/**
	 * Cached data.
	 */
	byte[] data = null;

	/**
	 * Content last modification time.
	 */
	long lastModified;

	/**
	 * Entity tag.
	 */
	String entityTag;
}
