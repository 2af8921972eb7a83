/*
 * Read-only JMS connection metadata. Each getter asks the remote metadata object at the moment it
 * is called, so nothing is cached locally, every call crosses the network, and a RemoteException
 * becomes a JMSException with the remote error's text.
 */
package FI.zentebex.p2p;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class Peer2PeerConnectionMetaData implements ConnectionMetaData {

  /**
   * Remote metadata stub; Peer2PeerConnection.getMetaData supplies it.
   */
  RemotePeer2PeerConnectionMetaData rp2pcmd;

  public Peer2PeerConnectionMetaData(RemotePeer2PeerConnectionMetaData rp2pcmd) {
    this.rp2pcmd = rp2pcmd;
  }

  public String getJMSVersion() throws JMSException {
    try {
      return rp2pcmd.getJMSVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getJMSMajorVersion() throws JMSException {
    try {
      return rp2pcmd.getJMSMajorVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getJMSMinorVersion() throws JMSException {
    try {
      return rp2pcmd.getJMSMinorVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public String getJMSProviderName() throws JMSException {
    try {
      return rp2pcmd.getJMSProviderName();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public String getProviderVersion() throws JMSException {
    try {
      return rp2pcmd.getProviderVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getProviderMajorVersion() throws JMSException {
    try {
      return rp2pcmd.getProviderMajorVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  public int getProviderMinorVersion() throws JMSException {
    try {
      return rp2pcmd.getProviderMinorVersion();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

  /**
   * The enumeration is returned just as the remote call gives it, without a local adapter.
   */
  public Enumeration getJMSXPropertyNames() throws JMSException {
    try {
      return rp2pcmd.getJMSXPropertyNames();
    } catch (RemoteException re) {
      throw new JMSException(re.toString());
    }
  }

}
