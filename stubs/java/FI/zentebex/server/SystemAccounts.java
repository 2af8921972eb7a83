package FI.zentebex.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the operating system's sign-in, which W3Server asks for the accounts of the
 * "native" domain. It reads the account list named by the option systemAccounts: one account a
 * line, user:password:accountName:address (the address of a device whose calls belong to the
 * account; may be empty). The domain names the list's domain and is not checked.
 */
public class SystemAccounts {
  static String fileName = null;

  static String[] find(int field, String value) {
    if (fileName == null || value == null) return null;
    try {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          String[] account = line.split(":", 4);
          if (account.length == 4 && account[field].equals(value)) return account;
        }
      } finally {
        reader.close();
      }
    } catch (IOException e) {
    }
    return null;
  }

  public static String checkPassword(String user, String domain, String password) {
    String[] account = find(0, user);
    return account != null && account[1].equals(password) ? account[2] : null;
  }

  public static String getAccountName(String address, String domain) {
    String[] account = find(3, address);
    return account != null ? account[2] : null;
  }
}
