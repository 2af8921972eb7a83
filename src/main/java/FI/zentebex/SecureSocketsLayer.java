package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * This class allows secure network communications over a socket
 * through the native implementation of the openssl library.
 */
public class SecureSocketsLayer
  extends MultiSocketImpl {

  static {
    // This block runs before the later static block that calls initialize(), so the library is
    // loaded first. A load failure becomes an Error and makes the class unusable.
    try {
      Support.loadLibrary("FI_zentebex_ssl");
    } // try
    catch (Exception e)
      { throw new Error(e.toString()); }
  } // static

  private native static void initialize();

  public native static void flushSessions(
    int tm);

  public native static void setDefaultReadAhead(
    boolean ra);

  public native static void setDefaultTimeout(
    int tm);

  public native static void setDefaultVerify(
    int mode);

  public native static void loadVerifyLocations(
    String CAfile,
    String CApath)

    throws IOException;

  /** Sets the certificate chain file.
   * @param path Path to the certificate chain file.
   */
  public native static void setCertificateChainFile(
    String path)

    throws IOException;

  public native static void setCertificateFile(
    String path,
    int fileType)

    throws IOException;

  public native static void setRSAPrivateKeyFile(
    String path,
    int fileType,
    byte[] password)

    throws IOException;

  public native static long getDigestByName(
    String name)

    throws IOException;

  /**
   * The handle is wrapped in SSLCipher so pkcs7Encrypt can cast it back. Only ciphers obtained
   * here are accepted there.
   */
  public static Cipher getCipherByName(
    String name)

    throws IOException

    { return new SSLCipher(getCipherByName0(name)); }

  protected native static long getCipherByName0(
    String name)

    throws IOException;

  /**
   * pkcs7Decrypt casts the key back to SSLPrivateKey, so only keys from this method work there.
   */
  public static PrivateKey getPrivateKey(
    byte[] data,
    byte[] password)

    throws IOException

    { return new SSLPrivateKey(getPrivateKey0(data, password)); }

  protected native static long getPrivateKey0(
    byte[] data,
    byte[] password)

    throws IOException;

  /**
   * pkcs7Decrypt casts the certificate back to SSLCertificate, so only certificates from this
   * method work there.
   */
  public static X509Certificate getCertificate(
    byte[] data,
    byte[] password)

    throws IOException

    { return new SSLCertificate(getCertificate0(data, password)); }

  protected native static long getCertificate0(
    byte[] data,
    byte[] password)

    throws IOException;

  protected native static int freeCertificate0(
    long certificate)

    throws IOException;

  public static CertificateStack getCertificateStack()
    throws IOException
    { return new CertificateStack(getCertificateStack0()); }

  protected native static long getCertificateStack0()
    throws IOException;

  protected native static int certificateStackPush0(
    long certificateStack,
    long certificate)

    throws IOException;

  protected native static int freeCertificateStack0(
    long certificateStack)

    throws IOException;

  public static void pkcs7Encrypt(
    CertificateStack certificates,
    InputStream in,
    OutputStream out,
    Cipher cipher,
    int flags)

    throws IOException {

    // Allocate buffers.

    byte[] din = new byte[Support.bufferLength], dout =
      new byte[Support.bufferLength];
    // Two buffers of Support.bufferLength each are handed to the native side for input and output.
    // The cipher must come from getCipherByName, or the cast throws ClassCastException.
    pkcs7Encrypt0(
      certificates.instance,
      in,
      out,
      din,
      dout,
      ((SSLCipher)cipher).instance,
      flags);
  } // pkcs7Encrypt

  protected native static void pkcs7Encrypt0(
    long certificates,
    InputStream in,
    OutputStream out,
    byte[] din,
    byte[] dout,
    long cipher,
    int flags)

    throws IOException;

  public static void pkcs7Decrypt(
    InputStream in,
    PrivateKey privateKey,
    Certificate certificate,
    OutputStream out,
    int flags) {

    // Allocate buffers.

    byte[] din = new byte[Support.bufferLength], dout =
      new byte[Support.bufferLength];
    // The key must come from getPrivateKey and the certificate from getCertificate, or the casts
    // throw ClassCastException.
    pkcs7Decrypt0(
      in,
      din,
      ((SSLPrivateKey)privateKey).instance,
      ((SSLCertificate)certificate).instance,
      out,
      dout,
      flags);
  } // pkcs7Decrypt

  protected native static void pkcs7Decrypt0(
    InputStream in,
    byte[] din,
    long privateKey,
    long certificate,
    OutputStream out,
    byte[] dout,
    int flags);

  /**
   * A handle of 0 means no native object, and finalize then skips destroy.
   */
  protected long instance = 0;

  /** Possible values are:<BR><DL>
   * <DD><DL>
   * <DT>FILETYPE_PEM</DT><DD>PEM - base64 encoded data with header and trailer lines</DD>
   * <DT>FILETYPE_ASN1</DT><DD>ASN1 - Plain DER encoding of data</DD>
   * </DL></DD></DL>
   */

  static public final int
    FILETYPE_PEM = 1,
    FILETYPE_ASN1 = 2;

  /** returns the original certificate if the verification succeeds */

  static public final int VERIFY_NONE = 0,

    /** the verification is done */

    VERIFY_PEER = 1,

    /** a certificate must be provided */

    VERIFY_FAIL_IF_NO_PEER_CERT = 2;

  /**
   * Every instance method below passes the handle returned by construct.
   */
  private native long construct();
  private native void destroy(long instance);
  private native void accept0(long instance)
    throws IOException;
  private native void clear0(long instance);
  private native void connect0(long instance)
    throws IOException;
  private native String getCipher0(long instance);
  private native String getCipherList0(long instance, int priority);
  private native String getSharedCiphers0(long instance, byte[] size);
  private native int getReadAhead0(long instance);
  private native int isInitFinished0(long instance);
  private native int pending0(long instance);
  private native void setCipherList0(long instance, String str)
    throws IOException;
  private native void setReadAhead0(long instance, boolean yes);
  private native void setSocket0(long instance, int i);
  private native void setVerify0(long instance, int mode);
  private native void useCertificateFile0(long instance, String file,
                                          int type)
    throws IOException;
  private native void useRSAPrivateKeyFile0(long instance, String file,
                                            int type)
    throws IOException;
  private native int read0(long instance, byte [] b, int off, int len)
    throws IOException;
  private native void write0(long instance, byte [] b, int off, int len)
    throws IOException;

  /** Creates a new instance of SecureSocketsLayer with default values.
   */
  public SecureSocketsLayer()
    { super(-1, 0, 0); instance = construct(); }
  /**<DL>Creates a new instance of SecureSocketsLayer.
   * <DD><DL>
   * @param timeout socket timeout in milliseconds, negative value indicates no timeout.
   * @param connectionAttempts the number of times to attempt a connection.
   * @param connectionDelay the delay between connectionAttempts.
   * </DL></DD></DL>
   */
  public SecureSocketsLayer(int timeout, int connectionAttempts,
                            int connectionDelay, int readInterruptions,
                            int writeInterruptions, int fileAccessAttempts)
    { super(timeout, connectionAttempts, connectionDelay, readInterruptions,
            writeInterruptions, fileAccessAttempts); instance = construct(); }

  public final void accept()
    throws IOException
    { accept0(instance); }
  public final void clear()
    { clear0(instance); }
  public final void connect()
    throws IOException
    { connect0(instance); }
  public final String getCipher()
    { return getCipher0(instance); }
  public final String getCipherList(int priority)
    { return getCipherList0(instance, priority); }
  public final int getReadAhead()
    { return getReadAhead0(instance); }
  public final int isInitFinished()
    { return isInitFinished0(instance); }
  public final void setCipherList(String str)
    throws IOException
    { setCipherList0(instance, str); }
  public final void setReadAhead(boolean yes)
    { setReadAhead0(instance, yes); }

  static Field implField, fdField, fd0Field;
  static Method fdMethod;

  static {
    // These fields are reached by reflection to get the raw descriptor number of a socket. A
    // runtime that refuses the access makes class loading fail with an Error.
    try {
      implField = Socket.class.getDeclaredField("impl");
      implField.setAccessible(true);
      fdField = SocketImpl.class.getDeclaredField("fd");
      fdField.setAccessible(true);
      fd0Field = FileDescriptor.class.getDeclaredField("fd");
      fd0Field.setAccessible(true);
      fdMethod = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
      fdMethod.setAccessible(true);
      // The native layer is initialized only after the reflective fields are in place.
      initialize();
    } // try
    catch (Exception e)
      { throw new Error(e.toString()); }
  } // static

  public void setSocket(
    SocketImpl socket)

    throws IllegalAccessException {

    FileDescriptor fileDescriptor;
    try {
      // A delegating implementation (the JDK's SOCKS one of a client socket) holds no descriptor
      // itself and answers with the one of the implementation it wraps.
      fileDescriptor = (FileDescriptor)fdMethod.invoke(socket);
    } // try
    catch (InvocationTargetException e)
      { throw new IllegalAccessException(e.getCause().toString()); }
    // The native layer is given the OS descriptor of the socket, so reads and writes go directly
    // to that descriptor; it is also this implementation's own, which its streams shut down.
    setSocket0(instance, fd0 = fd0Field.getInt(fileDescriptor));
  } // setSocket

  public void setSocket(
    Socket socket)

    throws IllegalAccessException {

    setSocket((SocketImpl)implField.get(socket));
  } // setSocket

  public final void setVerify(int mode)
    { setVerify0(instance, mode); }
  /**
   * The path is made canonical, so a relative name resolves against the Java working directory
   * before it reaches the native side.
   */
  public final void useCertificateFile(String file, int type)
    throws IOException
    { useCertificateFile0(instance, new File(file).getCanonicalPath(), type); }
  public final void useRSAPrivateKeyFile(String file, int type)
    throws IOException
    { useRSAPrivateKeyFile0(instance, new File(file).getCanonicalPath(), type); }

  /**
   * The underlying socket connect completes first, and only then does the native connect run on
   * the handle, given the connected socket (with af at -1, the one of setSocket). The connect
   * overloads below follow the same order.
   */
  public void connect(String host, int port)
    throws IOException
    { super.connect(host, port); if (af != -1) setSocket0(instance, fd0); connect(); }
  public void connect(InetAddress address, int port)
    throws IOException
    { super.connect(address, port); if (af != -1) setSocket0(instance, fd0); connect(); }
  public void connect(byte [] address, int port)
    throws IOException
    { super.connect(address, port); if (af != -1) setSocket0(instance, fd0); connect(); }
  /**
   * The native accept runs only after the underlying accept has completed, on the accepted
   * connection, whose reads and writes then go through its own handle.
   */
  public synchronized void accept(SocketImpl s)
    throws IOException {
    SecureSocketsLayer ssl = (SecureSocketsLayer)s;
    super.accept(s);
    ssl.setSocket0(ssl.instance, ssl.fd0);
    ssl.accept();
  } // accept
  /**
   * Reads and writes bypass the superclass and go through the native handle.
   */
  public int read(byte [] b, int off, int len)
    throws IOException
    { return read0(instance, b, off, len); }
  public void write(byte [] b, int off, int len)
    throws IOException
    { write0(instance, b, off, len); }
  /**
   * Reports the native pending count.
   */
  public int available()
    throws IOException
    { return pending0(instance); }
  /**
   * super.finalize runs even if destroy throws.
   */
  protected void finalize() {
    try {
      if (instance != 0)
        destroy(instance);
    } // try
    finally { super.finalize(); }
  } // finalize
  /**
   * Constructing one instance forces the static initializers, which load the library.
   */
  public static void main(String [] args)
    { new SecureSocketsLayer(); }
} // SecureSocketsLayer
