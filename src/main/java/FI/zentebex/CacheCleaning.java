/*
 * Walks a cache directory tree on its own thread and deletes each file whose last access is older
 * than a cutoff, plus each subdirectory that is left empty and was itself last accessed before the
 * cutoff. run starts at the configured root, which is never deleted itself, and logs either the
 * removal count or the exception that stopped the walk.
 */
package FI.zentebex;

import java.io.IOException;

import javax.servlet.ServletContext;

class CacheCleaning extends Thread {

    ServletContext servletContext;
    OwnFile dir;
    /**
     * An absolute cutoff compared directly with each entry's last access time, not an age.
     */
    long expirationTime;

    CacheCleaning(ServletContext servletContext,
                  OwnFile dir,
                  long expirationTime){
        this.servletContext = servletContext;
        this.dir = dir;
        this.expirationTime = expirationTime;
    }

    /**
     * Returns how many files and directories were deleted beneath dir, including the counts
     * returned by each recursive call.
     */
    int cleanCache(OwnFile dir) throws IOException {

        OwnFile file;
        int count = 0;
        String[] fileNames = dir.list();
        for (int i = 0; i < fileNames.length; i++) {
            file = new OwnFile(dir, fileNames[i]);
            if (file.isDirectory()){
                // taken before the listing below, which may set the access time
                long lastAccess = file.lastAccess();
                count += cleanCache(file);
                // The directory is listed again after its contents were cleaned, so one emptied by
                // the recursion goes in the same pass.
                if (file.list().length == 0 &&
                        lastAccess < expirationTime){
                    file.setReadAndWrite();
                    file.delete();
                    count++;
                }
            } else if (file.lastAccess() < expirationTime){
                file.setReadAndWrite();
                file.delete();
                count++;
            }
        }

        return count;
    }

    public void run(){

        try {
            int count = cleanCache(dir);
            OwnURLConnection.log(servletContext,
                                 count + " files in cache " + dir.getPath()
                                 + " removed.");
        } catch (Exception exc){
            OwnURLConnection.log(servletContext,
                                 this.getClass().getName(), exc);
        }

    }
}
