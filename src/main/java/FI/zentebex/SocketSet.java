/*
 * Wraps a native descriptor set, held as the handle fdSet, with clear, test, set and zero
 * operations on sockets. Each socket's int descriptor is read by reflection from the private fd
 * field of its SocketImpl, then from that FileDescriptor's own fd field, and the native calls act
 * on that number. The handle is freed in finalize.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.SocketImpl;

public class SocketSet
{
  static Field fdField;
  static Field fileDescriptorFdField;
  long fdSet;
  
  private native long construct();
  private native void destroy(long fdSet);
  private native void clr0(long fdSet, int fd);
  private native boolean isSet0(long fdSet, int fd);
  private native void set0(long fdSet, int fd);
  private native void zero0(long fdSet);
  
  static
  {
    try
    {
      Support.loadLibrary("FI_zentebex_own");
      fdField = SocketImpl.class.getDeclaredField("fd");
      fdField.setAccessible(true);
      fileDescriptorFdField = FileDescriptor.class.getDeclaredField("fd");
      fileDescriptorFdField.setAccessible(true);
    }
    catch(Exception e)
    {
      throw new Error(e.toString());
    }
  }

  public SocketSet()
  {
    // A zero handle from construct means the set could not be allocated.
    if((fdSet = construct()) == 0)
      throw new OutOfMemoryError();
  }

  public void clr(OwnSocket socket) throws IllegalAccessException
  {
    clr0(fdSet, fileDescriptorFdField.getInt(fdField.get(
    socket.getSocketImpl())));
  }

  public boolean isSet(OwnSocket socket) throws IllegalAccessException
  {
    return isSet0(fdSet, fileDescriptorFdField.getInt(fdField.get(
    socket.getSocketImpl())));
  }

  public void set(OwnSocket socket) throws IllegalAccessException
  {
    set0(fdSet, fileDescriptorFdField.getInt(fdField.get(
    socket.getSocketImpl())));
  }

  public void zero()
  {
    zero0(fdSet);
  }

  protected void finalize()
  {
    if(fdSet != 0)
      destroy(fdSet);
  }
}
