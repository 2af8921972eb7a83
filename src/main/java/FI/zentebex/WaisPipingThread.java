/*
 * Parses a binary WAIS search response from din and either writes an HTML listing of the results
 * or, when a document body arrives, copies its bytes to out. The size field counts the bytes left
 * in the current section, and every read helper subtracts what it consumes, so the loops run while
 * size stays above zero or above a record's end mark. list, mobile, servlet, base, path,
 * databaseNames and seedWords steer the output and are not set here beyond their initial values;
 * host and query are copied from the connection. On failure the input is closed, a partial entity
 * is deleted and the error is logged.
 */
package FI.zentebex;

import FI.zentebex.common.EntityMemory;
import FI.zentebex.common.Support;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

class WaisPipingThread extends CacheFillingThread
{
  DataInputStream din;
  
  EntityMemory entity = null;
  OutputStream entityOut = null;
  
  String base = null;
  String databaseNames = null;
  String host = null;
  String path = null;
  String query = null;
  String seedWords = null;
  
  boolean list = false;
  boolean mobile = false;
  boolean servlet = false;

  long maxDocs;
  long size;
  
  WaisPipingThread(OwnWaisURLConnection uc)
  {
    super(uc);
    host = uc.host;
    query = uc.query;
  }
  
  /**
   * Reads a big-endian number stored 7 bits per byte, where the high bit marks a following byte:
   * bytes 0x81 0x05 give 1 << 7 | 5 = 133, and each byte lowers size by one.
   */
  long readCompressedLong() throws IOException
  {
    long v = 0;
    byte b;
    do
    {
      b = din.readByte();
      size--;
      v = v << 7 | b & 0x7f;
    }
    while((b & 0x80) != 0);
    
    return v;
  }
  
  /**
   * Reads a compressed length and then that many bytes as a big-endian number; length 2 with bytes
   * 0x01 0x02 gives 258.
   */
  long readNumber() throws IOException
  {
    long v = 0;
    long i = readCompressedLong();
    size -= i;
    while(i > 0)
    {
      v = v << 8 | din.readByte() & 0xff;
      i--;
    }
    return v;
  }
  
  /**
   * Reads a compressed length and that many bytes, decoded with the platform default charset.
   */
  String readString() throws IOException
  {
    byte buffer[] = new byte[(int)readCompressedLong()];
    size -= buffer.length;
    din.readFully(buffer);
    return new String(buffer);
  }
  
  /**
   * Reads the fixed 25-byte header: a 10-character decimal length, two skipped bytes, a 10-byte
   * server name, then one byte each for compression, encoding and checksum; these bytes are not
   * counted in size.
   */
  int readWaisHeader() throws IOException
  {
    byte buffer[] = new byte[10];
    din.readFully(buffer);
    int len = Integer.parseInt(new String(buffer));
    din.readByte();
    din.readByte();
    din.readFully(buffer);
    String server = new String(buffer);
    byte compression = din.readByte();
    byte encoding = din.readByte();
    byte checkSum = din.readByte();
    if(uc.verbose)
      uc.log("WaisHeader: server=" + server + ", compression=" + compression +
      ", encoding=" + encoding + ", checkSum=" + checkSum + ", length=" + len);
    return len;
  }
  
  public void run()
  {
    try
    {
      if(list)
      {
        writeBytes("<html><head><title>" + host + "</title></head><body>\n");
        writeBytes("<h2>" + MessageFormat.format(uc.messages.getString(
        "resultsFromHost"), host));
        if(!mobile)
        {
          if(!databaseNames.equals(""))
            writeBytes("<br>\n" + MessageFormat.format(uc.messages.getString(
            "ofDatabases"), databaseNames));
          if(!seedWords.equals(""))
            writeBytes("<br>\n" + MessageFormat.format(uc.messages.getString(
            "withSeedWords"), Support.htmlString(seedWords)));
        }
        writeBytes("</h2>\n");
        writeBytes("<base target=\"message\">\n");
        // The main-page link keeps path up to the slash before its last segment, searching from
        // length - 2 so a trailing slash is skipped: "/a/b/" gives "/a/", followed by query plus
        // "&" or by "?", then new=.
        if(servlet)
          writeBytes("<a href=\"" + path.substring(0, path.lastIndexOf('/',
          path.length() - 2) + 1) + (query != null ? query + "&" : "?") +
          "new=\" target=_top>" + uc.messages.getString("main") +
          "</a><br>\n");
      }
      
      if(readWaisHeader() == 0)
        throw new IOException("Empty response");
        
      // size starts from the 2-byte section length; the byte after it is skipped and counted.
      size = din.readShort();
      din.readByte();
      size--;
      
      byte b = din.readByte();
      size--;

      if(list)
        writeBytes("<table>\n<tr><th>" +
        uc.messages.getString("searchStatus") + "</th><td>" + b +
        "</td></tr>\n");

      if(uc.verbose)
        uc.log("Search status: " + b);
          
      // Counts take 3 bytes: the first shifted left 16 plus a 2-byte value, so 0x00 0x01 0x02
      // gives 258.
      int i = din.readByte() << 16;
      size--;

      i += din.readShort();
      size -= 2;

      if(list)
        writeBytes("<tr><th>" + uc.messages.getString("resultCount") +
        "</th><td>" + i + "</td></tr>\n");

      if(uc.verbose)
        uc.log("Result count: " + i);

      i = din.readByte() << 16;
      size--;

      i += din.readShort();
      size -= 2;

      if(list)
        writeBytes("<tr><th>" +
        uc.messages.getString("numberOfRecordsReturned") +
        "</th><td>" + i + "</td></tr>\n");
      
      if(uc.verbose)
        uc.log("Number of records returned: " + i);
          
      i = din.readByte() << 16;
      size--;

      i += din.readShort();
      size -= 2;
      
      // Optional tagged values follow until the section is used up, and an unknown tag aborts the
      // parse.
      while(size > 0)
        switch((int)readCompressedLong())
      {
        case 0x1a:
          long l = readNumber();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("resultSetStatus") +
            "</th><td>" + l + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Result set status: " + l);
          break;

        case 0x1b:
          l = readNumber();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("presentStatus") +
            "</th><td>" + l + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Present status: " + l);
          break;

        case 2:
        
          String referenceId = readString();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("referenceId") +
            "</th><td>" + Support.htmlString(referenceId) + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Reference id: " + referenceId);
          break;

        default:
          throw new IOException("Unknown code");
      }

      // One compressed value is skipped, and size is reset to the length of the records section.
      readCompressedLong();
      size = readCompressedLong();
      // fields holds one record's values, indexed like OwnWaisURLConnection.fieldNames.
      String fields[] = new String[OwnWaisURLConnection.fieldNames.length];
      boolean fileFound = false;
      int docNumber = 1;

      while(size > 0)
        switch((int)readCompressedLong())
      {
        case 0x1c:
          short infoLength = din.readShort();
          // The 2-byte length covers the two diagnostic bytes, the optional text of infoLength - 3
          // bytes and the surrogate byte, so size is charged once here rather than on each read.
          size -= 2 + infoLength;
          b = din.readByte();
          byte b2 = din.readByte();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("diagnostics") +
            "</th><td>" + b + " " + b2 + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Diagnostics: " + b + " " + b2);
          if(infoLength > 3)
          {
            byte buffer[] = new byte[infoLength - 3];
            din.readFully(buffer);
            if(list)
              writeBytes("<tr><th>" +
              uc.messages.getString("additionalInfo") + "</th><td>" +
              Support.htmlString(new String(buffer)) + "</td></tr>\n");
            if(uc.verbose)
              uc.log("Additional info: " + new String(buffer));
          }
          b = din.readByte();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("surrogate") +
            "</th><td>" + b + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Surrogate: " + b);
          break;

        case 0x1d:
          // Tag 0x1d has no body, so continue moves on to the next tag.
          continue;

        case 0x73:
          String seedWordsUsed = readString();
          if(list)
            writeBytes("<tr><th>" + uc.messages.getString("seedWordsUsed") +
            "</th><td>" + Support.htmlString(seedWordsUsed) + "</td></tr>\n");
          if(uc.verbose)
            uc.log("Seed words used: " + seedWordsUsed);
          break;

        case 0x96:
        case 0x97:
        case 0x98:
        case 0x99:
        case 0x9a:
        case 0x9b:
          // A record starts with its length; recordEnd is the value size will have once the record
          // is consumed.
          long recordEnd = readCompressedLong();
          recordEnd = size - recordEnd;
          String s = null;
          String type = "";
          String docId = null;
          for(int k = 0; k < fields.length; k++)
            fields[k] = null;
            
          int j;
          while(size > recordEnd)
            switch(j = (int)readCompressedLong())
          {
            case 0x74:
              docId = readString();
              break;

            case 0x75:
            case 0x76:
            case 0x77:
            case 0x78:
            case 0x83:
              // Tags map to field slots: 0x75 to 0x7c give 0 to 7 by subtracting 117, and 0x80 to
              // 0x84 give 8 to 12 by subtracting 120.
              fields[j >= 0x83 ? j - 120 : j - 117] = "" + readNumber();
              break;

            case 0x79:
            case 0x7a:
            case 0x7b:
            case 0x7c:
            case 0x80:
            case 0x81:
            case 0x82:
              fields[j >= 0x80 ? j - 120 : j - 117] = readString();
              // fileFound is not reset between records, so once any record carries tag 0x7a every
              // later link uses base.
              if(j == 0x7a)
                fileFound = true;
              break;

            case 0x84:
              // In a type list, each entry is a skipped compressed value followed by a string; the
              // strings are joined with spaces, and type keeps the last one for the document link.
              long typesEnd = readCompressedLong();
              typesEnd = size - typesEnd;
              String types = null;
              while(size > typesEnd)
              {
                if(types == null)
                  types = "";
                else
                  types += " ";
                readCompressedLong();
                types += type = readString();
              }
              fields[j - 120] = types;
              break;

            case 0x7f:
              // For a document body, bytes are copied from source to out until size2 reaches zero
              // or a read returns no data, and run ends here.
              long size2 = readCompressedLong();
              size -= size2;
              byte buffer2[] = new byte[Support.bufferLength];
              while(size2 > 0)
              {
                int length = source.read(buffer2, 0, (int)Math.min(buffer2.
                length, size2));
                if(length <= 0)
                  break;
                out.write(buffer2, 0, length);
                size2 -= length;
              }
              
              out.close();
              return;

            default:
              throw new IOException("Unknown code");
          }
          
          if(list)
          {
            writeBytes("</table>\n<hr>\n");
            String docLabel = MessageFormat.format(uc.messages.getString(
            "nthDocument"), new Long(docNumber));
            // With base set and a 0x7a tag seen, the link is base plus slot 6, which tag 0x7b
            // fills, with backslashes turned into slashes where the separator is a backslash;
            // otherwise it is path, the last type, a slash and the encoded docId.
            if(base != null && fileFound)
            {
              s = fields[6];
              if(s != null)
              {
                if(File.separatorChar == '\\')
                  s = s.replace('\\', '/');
                writeBytes("<a href=\"" + base + Support.htmlString(s) + "\">" + docLabel +
                "</a><br>\n");
              }
            }
            else
            if(docId != null)
              writeBytes("<a href=\"" + path + Support.htmlString(type) + "/" + Support.encodePath(docId)
              + "\">" + docLabel + "</a><br>\n");
            writeBytes("<table>\n");
            for(int k1 = 0; k1 < fields.length; k1++)
              if(fields[k1] != null)
                writeBytes("<tr><th>" +
                OwnWaisURLConnection.fieldNames[k1] + ":</th><td>" +
                Support.htmlString(fields[k1]) + "</td></tr>\n");
          }
          docNumber++;
          break;

        default:
          throw new IOException("Unknown code");
      }
      
      if(list)
        writeBytes("</table></body></html>\n");
      out.close();
      if(entity != null)
        entity.setReadOnly();
    }
    catch(Exception e)
    {
      try
      {
        // in is closed and notified while holding its monitor, so any thread waiting on it wakes.
        if(in != null)
          synchronized(in)
          {
            in.close();
            in.notifyAll();
          }
      }
      catch(IOException _ex) { }
      
      // A partly written cached entity is closed and deleted.
      if(entity != null)
        try
      {
        entityOut.close();
        entity.delete("");
      }
      catch(IOException _ex) { }
      
      uc.log(getClass().getName(), e);
    }
  }
}
