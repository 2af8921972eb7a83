package FI.zentebex.cellular;

import FI.zentebex.CellularSocket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Server socket of CellularEngine: a CellularSocket bound to the engine's address and port,
 * whose accept returns one CellularSocket for each complete message received.
 */
public class CellularServerSocket extends ServerSocket {
 CellularSocket cellular;

 public CellularServerSocket(byte[] bindAddress, int port, int type)
  throws IOException {
  cellular = new CellularSocket(bindAddress, port, type);
 }

 /**
  * Waits until the fragments of one message have all arrived.
  */
 @Override
public Socket accept() throws IOException {
  CellularSocket socket;
  while ((socket = cellular.acceptDatagram()) == null);
  return socket;
 }

 @Override
public void close() throws IOException {
  try {
   // Closed through its implementation: the socket itself stays locked while accept receives.
   cellular.getSocketImpl().close();
  } finally {
   super.close();
  }
 }
}
