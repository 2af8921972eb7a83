/*
 * Keeps the users file in memory as a map from user name to a four-string entry, and rewrites the
 * whole file after each change. The constructor reads the file once, if it exists. saveUser and
 * removeUser change the map, drop any running enumeration and call save. save writes a sibling
 * file ending in .new and hands it to W3Server.changeNames with the original path. firstUser
 * starts an enumeration that nextUser continues, and getRecord builds a UserRecord from an entry.
 */
package FI.zentebex.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Users of the data directory's users file, one a line: name:accountName:domain,...:password
 * <p>
 * An entry given to and taken from W3Manager is {name, password, domains, accountName},
 * the domains separated with commas.
 * </p>
 */
public class UserDatabase {

  File file;
  TreeMap<String, String[]> users = new TreeMap<String, String[]>();
  Iterator<String[]> iterator = null;

  UserDatabase(File file) throws IOException {
    this.file = file;
    if (!file.exists()) return;
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // The limit 4 keeps any colons after the third inside the password, and a line with fewer
        // than four fields, such as "a:b:c", is skipped. The fields are stored reordered as {name,
        // password, domains, accountName}, so file field 3 (the password) becomes index 1.
        String[] fields = line.split(":", 4);
        if (fields.length == 4 && !line.startsWith("#"))
          users.put(fields[0], new String[] {fields[0], fields[3], fields[2], fields[1]});
      }
    } finally {
      reader.close();
    }
  }

  void save() throws IOException {
    File newFile = new File(file.getPath() + ".new");
    PrintWriter writer = new PrintWriter(new FileOutputStream(newFile));
    // The first line written starts with '#', so the constructor skips it when the file is read
    // back.
    writer.println("# Users saved by W3Server at " + new Date());
    for (String[] user : users.values())
      writer.println(user[0] + ":" + user[3] + ":" + user[2] + ":" + user[1]);
    writer.close();
    W3Server.changeNames(newFile, file.getPath());
  }

  public synchronized void saveUser(Object[] entry) throws IOException {
    String[] user = new String[4];
    for (int i = 0; i < 4; i++) user[i] = (String)entry[i];
    users.put(user[0], user);
    // The map has just changed, and a TreeMap iterator fails on its next step after that, so the
    // next nextUser starts a new enumeration from the first user.
    iterator = null;
    save();
  }

  public synchronized Object[] searchUser(String name) {
    return users.get(name);
  }

  public synchronized Object[] firstUser() {
    iterator = users.values().iterator();
    return nextUser();
  }

  public synchronized Object[] nextUser() {
    if (iterator == null) iterator = users.values().iterator();
    return iterator.hasNext() ? iterator.next() : null;
  }

  public synchronized void removeUser(String name) throws IOException {
    users.remove(name);
    iterator = null;
    save();
  }

  public synchronized UserRecord getRecord(String name) {
    String[] user = users.get(name);
    return user != null ? new UserRecord(user[1], user[2], user[3]) : null;
  }

}
