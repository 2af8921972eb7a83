package FI.zentebex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * File of the caches. An offline file is a cache entry still being filled or left incomplete; the
 * mark is kept in the owner's execute permission, which cache files do not otherwise use.
 */
public class OwnFile extends File {

    public OwnFile(String path) {
        super(path);
    }

    public OwnFile(File parent, String child) {
        super(parent, child);
    }

    public boolean isOffline() throws IOException {
        return isFile() && canExecute();
    }

    public boolean setOffline() {
        return setExecutable(true, true);
    }

    public boolean setOnline() {
        return setExecutable(false, false);
    }

    public boolean setReadAndWrite() {
        return setWritable(true, true);
    }

    /**
     * Last access time, or the modification time if the file system keeps none.
     */
    public long lastAccess() {
        try {
            return Files.readAttributes(toPath(), BasicFileAttributes.class).lastAccessTime().toMillis();
        } catch (IOException e) {
            return lastModified();
        }
    }

    public boolean setLastTimes(long access, long modified) {
        try {
            Files.getFileAttributeView(toPath(), BasicFileAttributeView.class)
                .setTimes(FileTime.fromMillis(modified), FileTime.fromMillis(access), null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fills stat in the order device, inode, mode, links, user, group, rdev, size, access,
     * modification and creation time (seconds) of this file, or of the named file.
     */
    public void info(String name, long[] stat) throws IOException {
        File file = name != null ? new File(name) : this;
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        stat[7] = attrs.size();
        stat[8] = attrs.lastAccessTime().toMillis() / 1000;
        stat[9] = attrs.lastModifiedTime().toMillis() / 1000;
        stat[10] = attrs.creationTime().toMillis() / 1000;
    }

}

// EOF
