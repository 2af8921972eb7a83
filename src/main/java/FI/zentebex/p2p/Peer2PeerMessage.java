/*
 * Defines the message object the client hands across RMI, with headers, a property map and, in the
 * nested subclasses, the text, object, map, stream and byte bodies, all held in fields that Java
 * serialization copies. Every typed property, map and stream getter passes the stored value
 * through the static convert, so one set of conversion rules applies everywhere. Stream reads step
 * through a list with a transient position, while Bytes keeps a serialized body, a transient
 * buffer for appends and a transient input stream for reads. Its writeObject hook folds the append
 * buffer into the body just before serialization, so the receiver sees every write.
 */
package FI.zentebex.p2p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A JMS message without a body. It crosses RMI by value, so headers, properties and bodies are
 * plain serializable fields. The nested classes are the body kinds of JMS 1.1, made by the session's
 * factories. Bodies and properties stay writable after a send, and a message is acknowledged when it
 * is received.
 */
public class Peer2PeerMessage implements Message,Serializable {
  /**
   * Fixed so the sending and receiving side compute the same stream id for this class, as long as
   * both load the same field layout.
   */
  static final long serialVersionUID = 0L;

  /**
   * Removing reads this message serves before its queue or topic drops it: one on a queue, one per
   * subscriber on a topic.
   */
  int count = 1;

  String messageID, correlationID, type;
  long timestamp, expiration;
  Destination destination, replyTo;
  /**
   * A new message starts as persistent with the default priority, 4, until the producer or caller
   * sets otherwise.
   */
  int deliveryMode = DeliveryMode.PERSISTENT, priority = Message.DEFAULT_PRIORITY;
  boolean redelivered;
  /**
   * Names are unique keys, so setting a name again replaces its value; the whole map is serialized
   * with the message, so each stored value must be serializable for a send to go through.
   */
  HashMap<String,Object> properties = new HashMap<String,Object>();

  public String getJMSMessageID() { return messageID; }
  public void setJMSMessageID(String id) { messageID = id; }
  public long getJMSTimestamp() { return timestamp; }
  public void setJMSTimestamp(long timestamp) { this.timestamp = timestamp; }
  /**
   * Correlation id bytes go through the platform default charset in both directions, so a byte
   * round trip keeps its value only where that charset maps the bytes one to one.
   */
  public byte[] getJMSCorrelationIDAsBytes() { return correlationID == null ? null : correlationID.getBytes(); }
  public void setJMSCorrelationIDAsBytes(byte[] id) { correlationID = id == null ? null : new String(id); }
  public String getJMSCorrelationID() { return correlationID; }
  public void setJMSCorrelationID(String id) { correlationID = id; }
  public Destination getJMSReplyTo() { return replyTo; }
  public void setJMSReplyTo(Destination replyTo) { this.replyTo = replyTo; }
  public Destination getJMSDestination() { return destination; }
  public void setJMSDestination(Destination destination) { this.destination = destination; }
  public int getJMSDeliveryMode() { return deliveryMode; }
  public void setJMSDeliveryMode(int deliveryMode) { this.deliveryMode = deliveryMode; }
  public boolean getJMSRedelivered() { return redelivered; }
  public void setJMSRedelivered(boolean redelivered) { this.redelivered = redelivered; }
  public String getJMSType() { return type; }
  public void setJMSType(String type) { this.type = type; }
  public long getJMSExpiration() { return expiration; }
  public void setJMSExpiration(long expiration) { this.expiration = expiration; }
  public int getJMSPriority() { return priority; }
  public void setJMSPriority(int priority) { this.priority = priority; }

  public void clearProperties() { properties.clear(); }
  public boolean propertyExists(String name) { return properties.containsKey(name); }
  /**
   * The enumeration walks the live key set, so adding or removing a property while enumerating can
   * throw ConcurrentModificationException.
   */
  public Enumeration getPropertyNames() { return Collections.enumeration(properties.keySet()); }

  /**
   * An absent name reaches convert as null: getBooleanProperty then answers false through
   * Boolean.valueOf, while getIntProperty throws NumberFormatException.
   */
  public boolean getBooleanProperty(String name) throws JMSException { return ((Boolean) convert(properties.get(name),Boolean.class)).booleanValue(); }
  public byte getByteProperty(String name) throws JMSException { return ((Byte) convert(properties.get(name),Byte.class)).byteValue(); }
  public short getShortProperty(String name) throws JMSException { return ((Short) convert(properties.get(name),Short.class)).shortValue(); }
  public int getIntProperty(String name) throws JMSException { return ((Integer) convert(properties.get(name),Integer.class)).intValue(); }
  public long getLongProperty(String name) throws JMSException { return ((Long) convert(properties.get(name),Long.class)).longValue(); }
  public float getFloatProperty(String name) throws JMSException { return ((Float) convert(properties.get(name),Float.class)).floatValue(); }
  public double getDoubleProperty(String name) throws JMSException { return ((Double) convert(properties.get(name),Double.class)).doubleValue(); }
  public String getStringProperty(String name) throws JMSException { return (String) convert(properties.get(name),String.class); }
  /**
   * Answers the stored object with no conversion, or null for an absent name.
   */
  public Object getObjectProperty(String name) { return properties.get(name); }

  public void setBooleanProperty(String name,boolean value) { properties.put(name,Boolean.valueOf(value)); }
  public void setByteProperty(String name,byte value) { properties.put(name,Byte.valueOf(value)); }
  public void setShortProperty(String name,short value) { properties.put(name,Short.valueOf(value)); }
  public void setIntProperty(String name,int value) { properties.put(name,Integer.valueOf(value)); }
  public void setLongProperty(String name,long value) { properties.put(name,Long.valueOf(value)); }
  public void setFloatProperty(String name,float value) { properties.put(name,Float.valueOf(value)); }
  public void setDoubleProperty(String name,double value) { properties.put(name,Double.valueOf(value)); }
  public void setStringProperty(String name,String value) { properties.put(name,value); }
  /**
   * Stores any object without a type check; a later typed getter decides through convert whether
   * it can be read.
   */
  public void setObjectProperty(String name,Object value) { properties.put(name,value); }

  public void acknowledge() {}

  /**
   * A plain message has no body, so there is nothing to clear; each nested subclass overrides
   * this.
   */
  public void clearBody() {}

  /**
   * Ordered from narrowest to widest, because convert compares list indexes to allow only widening
   * reads.
   */
  static final List<Class<?>> INTEGRAL = Arrays.<Class<?>>asList(Byte.class,Short.class,Integer.class,Long.class);

  /**
   * Reads a property, map or stream value as the given type, as far as the JMS 1.1 conversion table
   * allows: a String to or from any primitive but char, a narrower integer as a wider one, a float as
   * a double. A null reads as null, false, or NumberFormatException, as valueOf(null) would.
   */
  static Object convert(Object value,Class<?> type) throws JMSException {
    // A null passes through only for String, byte[] or Object; a non-null value that is already of
    // the asked type, such as an Integer read as Integer or as Object, is returned as it is.
    if (value == null ? type == String.class || type == byte[].class || type == Object.class : type.isInstance(value)) return value;
    // Any other non-array value reads as a String through toString, so Float 1.5f gives "1.5" and
    // Boolean true gives "true".
    if (type == String.class && !(value instanceof byte[])) return value.toString();
    try {
      // Widened directly through doubleValue rather than through a string.
      if (value instanceof Float && type == Double.class) return Double.valueOf(((Float) value).doubleValue());
      // Goes through the target's valueOf(String) for a null, a String, or a narrower integer:
      // "42" read as Integer gives 42, a Byte 7 read as Long gives 7L, and an Integer read as
      // Double is refused because Double has index -1 in INTEGRAL.
      if (value == null || value instanceof String || INTEGRAL.contains(value.getClass()) && INTEGRAL.indexOf(value.getClass()) < INTEGRAL.indexOf(type))
        return type.getMethod("valueOf",String.class).invoke(null,new Object[] {value == null ? null : value.toString()});
    } catch (InvocationTargetException x) {
      // The wrapper valueOf methods throw only unchecked exceptions, such as NumberFormatException
      // for "abc" read as Integer, so the cause is rethrown unwrapped.
      throw (RuntimeException) x.getTargetException();
    } catch (ReflectiveOperationException x) {
    }
    // Reached when no rule above applies or the target has no public static valueOf(String), as
    // for Character or byte[], so a String read as char fails here.
    throw new MessageFormatException((value == null ? "null" : value.getClass().getName())+" cannot be read as "+type.getName());
  }

  public static class Text extends Peer2PeerMessage implements TextMessage {
    static final long serialVersionUID = 0L;
    /**
     * Null until set, and null again after clearBody.
     */
    String text;
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    public void clearBody() { text = null; }
  }

  public static class Serialized extends Peer2PeerMessage implements ObjectMessage {
    static final long serialVersionUID = 0L;
    /**
     * Held by reference until the message is serialized, so the receiver gets its own copy.
     */
    Serializable object;
    public void setObject(Serializable object) { this.object = object; }
    public Serializable getObject() { return object; }
    public void clearBody() { object = null; }
  }

  public static class Mapped extends Peer2PeerMessage implements MapMessage {
    static final long serialVersionUID = 0L;
    HashMap<String,Object> map = new HashMap<String,Object>();
    public boolean getBoolean(String name) throws JMSException { return ((Boolean) convert(map.get(name),Boolean.class)).booleanValue(); }
    public byte getByte(String name) throws JMSException { return ((Byte) convert(map.get(name),Byte.class)).byteValue(); }
    public short getShort(String name) throws JMSException { return ((Short) convert(map.get(name),Short.class)).shortValue(); }
    /**
     * Only a stored Character reads as char; a String fails because convert finds no
     * Character.valueOf(String).
     */
    public char getChar(String name) throws JMSException { return ((Character) convert(map.get(name),Character.class)).charValue(); }
    public int getInt(String name) throws JMSException { return ((Integer) convert(map.get(name),Integer.class)).intValue(); }
    public long getLong(String name) throws JMSException { return ((Long) convert(map.get(name),Long.class)).longValue(); }
    public float getFloat(String name) throws JMSException { return ((Float) convert(map.get(name),Float.class)).floatValue(); }
    public double getDouble(String name) throws JMSException { return ((Double) convert(map.get(name),Double.class)).doubleValue(); }
    public String getString(String name) throws JMSException { return (String) convert(map.get(name),String.class); }
    /**
     * Only a stored byte[] or an absent name passes convert, and the stored array itself is
     * returned.
     */
    public byte[] getBytes(String name) throws JMSException { return (byte[]) convert(map.get(name),byte[].class); }
    public Object getObject(String name) { return map.get(name); }
    public Enumeration getMapNames() { return Collections.enumeration(map.keySet()); }
    public void setBoolean(String name,boolean value) { map.put(name,Boolean.valueOf(value)); }
    public void setByte(String name,byte value) { map.put(name,Byte.valueOf(value)); }
    public void setShort(String name,short value) { map.put(name,Short.valueOf(value)); }
    public void setChar(String name,char value) { map.put(name,Character.valueOf(value)); }
    public void setInt(String name,int value) { map.put(name,Integer.valueOf(value)); }
    public void setLong(String name,long value) { map.put(name,Long.valueOf(value)); }
    public void setFloat(String name,float value) { map.put(name,Float.valueOf(value)); }
    public void setDouble(String name,double value) { map.put(name,Double.valueOf(value)); }
    public void setString(String name,String value) { map.put(name,value); }
    public void setBytes(String name,byte[] value) { map.put(name,value); }
    /**
     * Arrays.copyOfRange pads with zeros past the array's end, so a 4-byte value with offset 2 and
     * length 5 stores 5 bytes, the last 3 of them zero.
     */
    public void setBytes(String name,byte[] value,int offset,int length) { map.put(name,Arrays.copyOfRange(value,offset,offset+length)); }
    public void setObject(String name,Object value) { map.put(name,value); }
    public boolean itemExists(String name) { return map.containsKey(name); }
    public void clearBody() { map.clear(); }
  }

  /**
   * Values are kept in the order written. The read position is not sent, so a received message
   * reads from its first value.
   */
  public static class Stream extends Peer2PeerMessage implements StreamMessage {
    static final long serialVersionUID = 0L;
    ArrayList<Object> values = new ArrayList<Object>();
    /**
     * Transient, so both start at zero after deserialization; offset counts the bytes of the
     * current byte[] value that readBytes has already copied out.
     */
    transient int position, offset;
    Object read(Class<?> type) throws JMSException {
      if (position >= values.size()) throw new MessageEOFException("end of stream");
      // Converts before advancing, so a failed conversion leaves position on the same value and it
      // can be read again as another type.
      Object value = convert(values.get(position),type);
      position++;
      // Any full read ends a partly read byte array, so the next readBytes starts from that
      // array's beginning.
      offset = 0;
      return value;
    }
    public boolean readBoolean() throws JMSException { return ((Boolean) read(Boolean.class)).booleanValue(); }
    public byte readByte() throws JMSException { return ((Byte) read(Byte.class)).byteValue(); }
    public short readShort() throws JMSException { return ((Short) read(Short.class)).shortValue(); }
    public char readChar() throws JMSException { return ((Character) read(Character.class)).charValue(); }
    public int readInt() throws JMSException { return ((Integer) read(Integer.class)).intValue(); }
    public long readLong() throws JMSException { return ((Long) read(Long.class)).longValue(); }
    public float readFloat() throws JMSException { return ((Float) read(Float.class)).floatValue(); }
    public double readDouble() throws JMSException { return ((Double) read(Double.class)).doubleValue(); }
    public String readString() throws JMSException { return (String) read(String.class); }
    public Object readObject() throws JMSException { return read(Object.class); }
    /**
     * A byte array value is read in pieces of the buffer's size; the call after its last piece
     * returns -1, as does a null value.
     */
    public int readBytes(byte[] buffer) throws JMSException {
      if (position >= values.size()) throw new MessageEOFException("end of stream");
      // Only a byte[] or null passes; any other value throws MessageFormatException and leaves the
      // position unchanged.
      byte bytes[] = (byte[]) convert(values.get(position),byte[].class);
      // With an 8-byte value and a 4-byte buffer, two calls return 4 each, leaving offset at 8,
      // and the third finds offset equal to the length, moves on and answers -1.
      if (bytes == null || offset > 0 && offset == bytes.length) {
        // Used only to step past the current value and reset offset; the value itself is
        // discarded.
        read(Object.class);
        return -1;
      }
      int length = Math.min(buffer.length,bytes.length-offset);
      System.arraycopy(bytes,offset,buffer,0,length);
      offset += length;
      // A piece shorter than the buffer uses the value up, so the position moves on at once.
      if (length < buffer.length) read(Object.class);
      return length;
    }
    public void writeBoolean(boolean value) { values.add(Boolean.valueOf(value)); }
    public void writeByte(byte value) { values.add(Byte.valueOf(value)); }
    public void writeShort(short value) { values.add(Short.valueOf(value)); }
    public void writeChar(char value) { values.add(Character.valueOf(value)); }
    public void writeInt(int value) { values.add(Integer.valueOf(value)); }
    public void writeLong(long value) { values.add(Long.valueOf(value)); }
    public void writeFloat(float value) { values.add(Float.valueOf(value)); }
    public void writeDouble(double value) { values.add(Double.valueOf(value)); }
    public void writeString(String value) { values.add(value); }
    /**
     * Cloned so later changes to the caller's array do not alter the queued value.
     */
    public void writeBytes(byte[] value) { values.add(value.clone()); }
    public void writeBytes(byte[] value,int offset,int length) { values.add(Arrays.copyOfRange(value,offset,offset+length)); }
    public void writeObject(Object value) { values.add(value); }
    /**
     * Rewinds to the first value without dropping any, so the same body can be read again.
     */
    public void reset() { position = offset = 0; }
    public void clearBody() { values.clear(); reset(); }
  }

  /**
   * Writes append to the body, reads go from its start until reset. A received message reads from
   * its start.
   */
  public static class Bytes extends Peer2PeerMessage implements BytesMessage {
    static final long serialVersionUID = 0L;
    /**
     * The serialized body; while appends are pending, the current bytes live in buffer instead.
     */
    byte body[] = new byte[0];
    transient ByteArrayOutputStream buffer;
    transient DataInputStream in;
    /**
     * Pending appends win, because once a write has happened, body no longer holds the latest
     * bytes.
     */
    byte[] bytes() { return buffer == null ? body : buffer.toByteArray(); }
    DataOutputStream out() {
      if (buffer == null) {
        buffer = new ByteArrayOutputStream();
        // Copying the existing body first makes writes append: a received 6-byte body followed by
        // writeInt gives 10 bytes.
        buffer.write(body,0,body.length);
      }
      // A fresh DataOutputStream per call is enough because it writes straight through to buffer
      // and holds no bytes of its own.
      return new DataOutputStream(buffer);
    }
    DataInputStream in() {
      // Takes a snapshot of the bytes on the first read, so writes made after it are not seen
      // until reset drops the stream.
      if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes()));
      return in;
    }
    static JMSException failed(IOException x) {
      // End of data maps to MessageEOFException so callers can tell a short body from other
      // failures.
      return x instanceof EOFException ? new MessageEOFException(x.toString()) : new JMSException(x.toString());
    }
    /**
     * Serialization hook that folds pending appends into body, since buffer is transient and would
     * otherwise be lost in transit.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      body = bytes();
      out.defaultWriteObject();
    }
    /**
     * Counts the whole body, pending appends included, not what is left to read.
     */
    public long getBodyLength() { return bytes().length; }
    public boolean readBoolean() throws JMSException { try { return in().readBoolean(); } catch (IOException x) { throw failed(x); } }
    public byte readByte() throws JMSException { try { return in().readByte(); } catch (IOException x) { throw failed(x); } }
    public int readUnsignedByte() throws JMSException { try { return in().readUnsignedByte(); } catch (IOException x) { throw failed(x); } }
    public short readShort() throws JMSException { try { return in().readShort(); } catch (IOException x) { throw failed(x); } }
    public int readUnsignedShort() throws JMSException { try { return in().readUnsignedShort(); } catch (IOException x) { throw failed(x); } }
    public char readChar() throws JMSException { try { return in().readChar(); } catch (IOException x) { throw failed(x); } }
    public int readInt() throws JMSException { try { return in().readInt(); } catch (IOException x) { throw failed(x); } }
    public long readLong() throws JMSException { try { return in().readLong(); } catch (IOException x) { throw failed(x); } }
    public float readFloat() throws JMSException { try { return in().readFloat(); } catch (IOException x) { throw failed(x); } }
    public double readDouble() throws JMSException { try { return in().readDouble(); } catch (IOException x) { throw failed(x); } }
    public String readUTF() throws JMSException { try { return in().readUTF(); } catch (IOException x) { throw failed(x); } }
    public int readBytes(byte[] value) throws JMSException { return readBytes(value,value.length); }
    /**
     * Answers -1 at the end of the body and fewer than length bytes when fewer remain.
     */
    public int readBytes(byte[] value,int length) throws JMSException { try { return in().read(value,0,length); } catch (IOException x) { throw failed(x); } }
    public void writeBoolean(boolean value) throws JMSException { try { out().writeBoolean(value); } catch (IOException x) { throw failed(x); } }
    public void writeByte(byte value) throws JMSException { try { out().writeByte(value); } catch (IOException x) { throw failed(x); } }
    public void writeShort(short value) throws JMSException { try { out().writeShort(value); } catch (IOException x) { throw failed(x); } }
    public void writeChar(char value) throws JMSException { try { out().writeChar(value); } catch (IOException x) { throw failed(x); } }
    public void writeInt(int value) throws JMSException { try { out().writeInt(value); } catch (IOException x) { throw failed(x); } }
    public void writeLong(long value) throws JMSException { try { out().writeLong(value); } catch (IOException x) { throw failed(x); } }
    public void writeFloat(float value) throws JMSException { try { out().writeFloat(value); } catch (IOException x) { throw failed(x); } }
    public void writeDouble(double value) throws JMSException { try { out().writeDouble(value); } catch (IOException x) { throw failed(x); } }
    public void writeUTF(String value) throws JMSException { try { out().writeUTF(value); } catch (IOException x) { throw failed(x); } }
    public void writeBytes(byte[] value) throws JMSException { writeBytes(value,0,value.length); }
    public void writeBytes(byte[] value,int offset,int length) throws JMSException { try { out().write(value,offset,length); } catch (IOException x) { throw failed(x); } }
    /**
     * Takes the wrapper of a primitive type, a String or a byte array.
     */
    public void writeObject(Object value) throws JMSException {
      // A String is written with writeUTF, a 2-byte length followed by modified UTF-8, while a
      // byte array is written raw with no length, so its reader must know its size.
      if (value instanceof Boolean) writeBoolean(((Boolean) value).booleanValue());
      else if (value instanceof Byte) writeByte(((Byte) value).byteValue());
      else if (value instanceof Short) writeShort(((Short) value).shortValue());
      else if (value instanceof Character) writeChar(((Character) value).charValue());
      else if (value instanceof Integer) writeInt(((Integer) value).intValue());
      else if (value instanceof Long) writeLong(((Long) value).longValue());
      else if (value instanceof Float) writeFloat(((Float) value).floatValue());
      else if (value instanceof Double) writeDouble(((Double) value).doubleValue());
      else if (value instanceof String) writeUTF((String) value);
      else if (value instanceof byte[]) writeBytes((byte[]) value);
      else throw new MessageFormatException(value == null ? "null" : value.getClass().getName());
    }
    /**
     * Only the read stream is dropped; the next read starts at byte 0 of the current bytes, writes
     * since the last read included.
     */
    public void reset() { in = null; }
    /**
     * Drops the body, pending appends and read position together, so the next write starts an
     * empty body.
     */
    public void clearBody() { body = new byte[0]; buffer = null; in = null; }
  }

}
