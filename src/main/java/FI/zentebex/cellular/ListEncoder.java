/*
 * Adapts the list routines inherited from Encoder to the generic encode and decode entry points,
 * passing every argument through unchanged and returning decodeList's result.
 */
package FI.zentebex.cellular;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ListEncoder extends Encoder
{
  public void encode(OutputStream os, int token, String val)
    throws IOException, EncodingException
  {
    encodeList(os, token, val);
  }

  public int decode(InputStream is, int token, StringBuffer sb, int firstToken)
    throws IOException, DecodingException
  {
    return decodeList(is, token, sb, firstToken);
  }
}
