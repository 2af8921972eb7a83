/*
 * Declares the calls a client makes over RMI to read the provider's name and versions and the JMSX
 * property names it supports. Each call may fail with a RemoteException from the call itself or
 * with a JMSException.
 */
package FI.zentebex.p2p;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * Remote side of ConnectionMetaData. The Enumeration crosses RMI by value, so it must be
 * serializable.
 */
public interface RemotePeer2PeerConnectionMetaData extends Remote {

  public int getJMSMajorVersion() throws RemoteException,JMSException;

  public int getJMSMinorVersion() throws RemoteException,JMSException;

  public String getJMSProviderName() throws RemoteException,JMSException;

  public String getJMSVersion() throws RemoteException,JMSException;

  public Enumeration getJMSXPropertyNames() throws RemoteException,JMSException;

  public int getProviderMajorVersion() throws RemoteException,JMSException;

  public int getProviderMinorVersion() throws RemoteException,JMSException;

  public String getProviderVersion() throws RemoteException,JMSException;

}
