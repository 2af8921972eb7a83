package FI.zentebex.p2p;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Names this provider and the JMS version it implements. The JMSX properties named are the two a
 * client sets itself, which every JMS 1.1 provider carries.
 */
public class RemotePeer2PeerConnectionMetaDataImpl extends UnicastRemoteObject implements RemotePeer2PeerConnectionMetaData {
  static final long serialVersionUID = 0L;

  public RemotePeer2PeerConnectionMetaDataImpl() throws RemoteException {
  }

  public int getJMSMajorVersion() { return 1; }

  public int getJMSMinorVersion() { return 1; }

  public String getJMSProviderName() { return "FI.zentebex.p2p"; }

  public String getJMSVersion() { return "1.1"; }

  public int getProviderMajorVersion() { return 1; }

  public int getProviderMinorVersion() { return 0; }

  public String getProviderVersion() { return "1.0"; }

  public Enumeration getJMSXPropertyNames() { return new Names(new String[] {"JMSXGroupID","JMSXGroupSeq"}); }

  /**
   * An Enumeration that RMI can copy, which those of Vector and Collections are not.
   */
  static class Names implements Enumeration,Serializable {
    static final long serialVersionUID = 0L;
    String names[];
    int index;
    Names(String names[]) { this.names = names; }
    public boolean hasMoreElements() { return index < names.length; }
    public Object nextElement() {
      if (index >= names.length) throw new NoSuchElementException();
      return names[index++];
    }
  }

}
