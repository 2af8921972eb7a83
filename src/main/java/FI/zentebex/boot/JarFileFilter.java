package FI.zentebex.boot;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the jar files of a directory.
 */
public class JarFileFilter implements FileFilter {

	public boolean accept (File file) {
		return file.isFile () && file.getName ().toLowerCase ().endsWith (".jar");
	}
}
