/*
 * Per-host totals of requests, time and bytes, plus first and last times.
 */
package FI.zentebex.server;

class LogRecord {
  String orderKey;
  String hostAddr;
  String hostName;
  long totalRequests, totalTimeTakenMs, totalBytesTransferred, firstTime, lastTime;
}
