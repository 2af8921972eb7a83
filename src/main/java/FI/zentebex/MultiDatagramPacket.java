package FI.zentebex;

/**
 * Datagram with a raw byte address (an IP address or a phone number), sent and received through
 * OwnSocket and the socket implementations.
 */
public class MultiDatagramPacket {

    byte[] buf;
    int length;
    byte[] address;
    int port;

    public MultiDatagramPacket(byte[] buf, int length) {
        this(buf, length, null, 0);
    }

    public MultiDatagramPacket(byte[] buf, int length, byte[] address, int port) {
        this.buf = buf;
        this.length = length;
        this.address = address;
        this.port = port;
    }

    public byte[] getAddress() { return address; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public byte[] getData() { return buf; }

    public void setData(byte[] buf) { this.buf = buf; }

    public int getLength() { return length; }

    public void setLength(int length) { this.length = length; }

}

// EOF
