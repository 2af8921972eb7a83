package FI.zentebex;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.servlet.ServletContext;

class MsgCacheCleaning extends Thread implements FilenameFilter {
	OwnFile dir;
	ServletContext servletContext;
	long expirationTime;
	
	MsgCacheCleaning(ServletContext servletContext, OwnFile dir, long expirationTime) {
		this.servletContext = servletContext;
		this.dir = dir;
		this.expirationTime = expirationTime;
	}

	/**
	 * Each cached file keeps its reference count in a sibling file with ".ref" appended. Only the
	 * cached files themselves are listed.
	 */
	public boolean accept(File dir, String s) {
		return !s.endsWith(".ref");
	}

	int cleanCache(OwnFile dir) throws IOException {
		int deletedFileCount = 0;
		String[] s = dir.list(this);
		for (int i = 0; i < s.length; i++) {
			File delete;
			OwnFile f = new OwnFile(dir, s[i] + ".ref");
			if (f.exists()) {
				DataInputStream dis = new DataInputStream(new FileInputStream(f));
				try {
					// A file is deleted when its ".ref" file is missing or holds a count of zero
					// or less, and it was last written before the expiration time.
					if (dis.readInt() > 0)		// at least one reference left
						continue;
				}
				finally {
					dis.close();
				}
			}
			delete = new OwnFile(dir, s[i]);
			if (delete.lastModified() >= expirationTime)	// written since, maybe still in use
				continue;
			delete.delete();
			// The count includes every delete attempt, whatever delete returned.
			++deletedFileCount;
		}
		return deletedFileCount;
	}

	public void run() {
		// Both the count and any exception are only logged, so run never throws.
		try {
			int deletedFiles = cleanCache(dir);
			OwnURLConnection.log(servletContext, deletedFiles + " files in cache " + dir.getPath() + " removed.");
		} catch (Exception e) {
			OwnURLConnection.log(servletContext, getClass().getName(), e);
		}
	}
}
