package FI.zentebex;

/** Shutdown hook that closes the serial port of MobileSocketImpl.
    @see MobileSocketImpl
*/
class MobileSocketShutdownHook extends Thread {

    public void run() {
        // Only a port that has been set is closed.
        if (MobileSocketImpl.serialPort != null)
            MobileSocketImpl.serialPort.close();
    }
}
