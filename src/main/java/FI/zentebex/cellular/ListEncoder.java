package FI.zentebex.cellular;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Both directions delegate to Encoder's list routines, so the wire format is defined there.
 */
class ListEncoder extends Encoder
{
  public void encode(OutputStream os, int ver, String val)
    throws IOException, EncodingException
  {
    encodeList(os, ver, val);
  }

  public int decode(InputStream is, int ver, StringBuffer out, int state)
    throws IOException, DecodingException
  {
    return decodeList(is, ver, out, state);
  }
}
