package FI.zentebex.cellular;

import FI.zentebex.common.ConvertInputStream;
import FI.zentebex.common.EntityCache;
import FI.zentebex.common.EntityMemory;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.LimitInputStream;
import FI.zentebex.common.Support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * <p>
 * A class for processing WAP WSP entity encodings. Each instance of this class
 * contains an encoded or decoded entity, which may have several parts. By
 * default, entities are manipulated using memory streams. However, the class
 * offers a switch for using the file system rather than memory for storing
 * parts.
 * </p>
 *
 */
public class EntityEncoding extends HeaderEncoding
{
  /**
   * Set only by initialize and read when an instance is built. Instances created earlier keep
   * memory storage.
   */
  static boolean useFiles = false;

  /**
   * Constructor constructs an entity encoder.
   */
  public EntityEncoding() { }

  /**
   * The entity is code switched to a WAP character domain by this method, if
   * the specified sink stream is not <code>null</code>. The header list may
   * then be added to with a content type header according to the contents of
   * the entity. The whole header list is returned by this method so that it
   * can be updated. The default character domain is the <i>ISO Latin 1</i>
   * character set, unless that is explicitly specified otherwise by the
   * <code>charset</code> parameter of a content type header.
   *
   * @param  body              a body entity.
   * @param  source            an entity input source stream. If it is
   *                           <code>null</code>, the body headers are used to
   *                           process an entity already in memory.
   * @param  sink              an encoded entity output sink stream. If it is
   *                           <code>null</code> the body headers are returned,
   *                           which may be augmented with a content type
   *                           header if the entity is code switched.
   * @param  incremental       flag passed on to the header encoding.
   *
   * @return Returns the specified or created headers.
   * @exception  IOException           on input or output failures.
   * @exception  EncodingException     on encoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public synchronized HeaderList encode(HeaderList  body,
                                        InputStream source,
                                        OutputStream sink,
                                        boolean      incremental)
         throws IOException, EncodingException, ParseException
  {
    // With headers but no source, only the headers are encoded. Stored parts and the multipart
    // flag are left as they are.
    if (body != null && source == null) {
      encode(body, sink, incremental);
      return body;
    }

    if (source != null) {
      // Without a header list, the headers are parsed from the start of source, so the body is
      // read after them.
      if (body == null) body = new HeaderList(source);

      HeaderList fields = new HeaderList();

      // The body is split into parts kept in entity storage. getNumberOfParts and
      // encode(OutputStream) read them later.
      Support.decodeBody(source,
                         null,
                         null,
                         body,
                         fields,
                         Support.getHeader(body, fields),
                         encoding,
                         null,
                         entity,
                         false,
                         false,
                         false,
                         null);
   }

    // With no sink, only headers are returned. The stored parts wait for encode(OutputStream).
    if (sink == null) return body;

    // check if encoding is needed

    String type = "mixed";

    if (body != null) {
      String contentType = body.getHeaderValue("content-type");

      // A single stored part that is neither multipart nor message/rfc822 keeps its headers as
      // they are. Any other case is announced as a WAP multipart.
      if (contentType == null ||
          !((contentType = Support.getParameters(contentType, null)).
             toLowerCase().startsWith("multipart/") ||
             contentType.equals("message/rfc822"))) {
        if (getNumberOfParts() == 1) {
          encode(body, sink, incremental);
          return body;
        }
      }

      if (contentType != null) {
        // The subtype survives only if the table knows its WAP form. For example
        // "multipart/related" stays "related" when "application/vnd.wap.multipart/related" is
        // listed, and any other subtype becomes "mixed".
        String subtype = contentType.substring(contentType.indexOf('/') + 1);

        if (contentTypeTable.containsKey("application/vnd.wap.multipart/" +
                                         subtype)) {
          type = subtype;
        }
      }
    } else body = new HeaderList();

    // Content-Type is replaced before encoding, so the encoded headers announce the multipart
    // body. The flag set next makes encode(OutputStream) write part framing.
    body.
      replace(new Header("Content-Type", "application/vnd.wap.multipart/"+
                                         type));
    encode(body, sink, incremental);
    multipart = true;
    return body;
  }

  /**
   * The entity is code switched to a WAP character domain by this method, if
   * the specified sink stream is not <code>null</code>. The header list may
   * then be added to with a content type header according to the contents of
   * the entity. The whole header list is returned by this method so that it
   * can be updated. The default character domain is the <i>ISO Latin 1</i>
   * character set, unless that is explicitly specified otherwise by the
   * <code>charset</code> parameter of a content type header.
   *
   * @param  source            an entity input source stream.
   * @param  sink              an encoded entity output sink stream. If it is
   *                           <code>null</code> the body headers are returned,
   *                           which may be augmented with a content type
   *                           header if the entity is code switched.
   * @param  incremental       flag passed on to the header encoding.
   *
   * @return Returns a header list corresponding to the specified entity.
   * @exception  IOException           on input or output failures.
   * @exception  EncodingException     on encoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public HeaderList encode(InputStream source,
                           OutputStream sink,
                           boolean      incremental)
         throws IOException, EncodingException, ParseException
  {
    return encode(null, source, sink, incremental);
  }

  /**
   * The entity is code switched to a WAP character domain by this method. A
   * header list may then be added to with a content type header according to
   * the contents of the entity. The whole header list is returned by this
   * method so that it can be updated. The default character domain is the
   * <i>ISO Latin 1</i> character set, unless that is explicitly specified
   * otherwise by the <code>charset</code> parameter of a content type header.
   *
   * @param  body              a body entity.
   * @param  source            an entity input source stream. If it is
   *                           <code>null</code>, the body headers are used to
   *                           process an entity already in memory.
   *
   * @return Returns a header list corresponding to the specified entity.
   * @exception  IOException           on input or output failures.
   * @exception  EncodingException     on encoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public HeaderList encode(HeaderList body, InputStream source)
         throws IOException, EncodingException, ParseException
  {
    return encode(body, source, null, false);
  }

  /**
   * The entity is code switched to a WAP character domain by this method. A
   * header list may then be added to with a content type header according to
   * the contents of the entity. The whole header list is returned by this
   * method so that it can be updated. The default character domain is the
   * <i>ISO Latin 1</i> character set, unless that is explicitly specified
   * otherwise by the <code>charset</code> parameter of a content type header.
   *
   * @param  source            an entity input source stream.
   *
   * @return Returns a header list corresponding to the specified entity.
   * @exception  IOException           on input or output failures.
   * @exception  EncodingException     on encoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public HeaderList encode(InputStream source)
         throws IOException, EncodingException, ParseException
  {
    return encode(null, source, null, false);
  }

  /**
   * The encoded entity is output to the sink stream by this method.
   *
   * @param  sink              an encoded entity output sink stream.
   *
   * @exception  IOException           on output or input failures.
   * @exception  EncodingException     on encoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public synchronized void encode(OutputStream sink)
         throws IOException, EncodingException, ParseException
  {
    byte[] buffer = new byte[Support.bufferLength];

    // A single part is copied as stored, with no count or length prefixes.
    if (!multipart) {
      InputStream entity = this.entity.load(String.valueOf(1),
                                            new HeaderList());
      try {
        for (int bytes; (bytes = entity.read(buffer)) > 0; )
          sink.write(buffer, 0, bytes);
      } finally { this.entity.closeStream(entity); }
      return;
    }

    int parts = getNumberOfParts();

    // The multipart layout is a uintvar part count, then for each part a uintvar header length, a
    // uintvar data length, the encoded headers and the data. decode(InputStream, HeaderList) reads
    // it in this order.
    encodeUIntVar(sink, parts);

    ByteArrayOutputStream headers = new ByteArrayOutputStream();

    for (int i = 1; i <= parts; ++i) {
      HeaderList body = new HeaderList();
      InputStream entity = this.entity.load(String.valueOf(i), body);

      try {
        // Part header lines are consumed first, unless the headers were stored with the part as
        // decode stores them, so available() below counts only the data. The stored stream must
        // report all of its remaining bytes.
        if (body.size() == 0) Support.readHeaderList(entity, body);
        // Headers go to a scratch buffer because their length is written before them. The buffer
        // is reset after each part.
        encode(body, headers, true);
        encodeUIntVar(sink, headers.size());
        encodeUIntVar(sink, entity.available());
        headers.writeTo(sink);
        headers.reset();

        for (int bytes; (bytes = entity.read(buffer)) > 0; )
          sink.write(buffer, 0, bytes);
      } finally { this.entity.closeStream(entity); }
    }

    sink.flush();
  }

  /**
   * reset restores this value. decode replaces it with the boundary scanned from the data.
   */
  String boundary = "\r\n--_";
  /**
   * Java charset name for ISO Latin 1, the default character domain.
   */
  String encoding = "8859_1";
  boolean multipart = false;
  /**
   * Chosen per instance from the static flag at construction time.
   */
  EntityMemory entity = useFiles ? new EntityCache() :
                                   new EntityMemory();

  /**
   * The entity is decoded by this method, rather than code switched.  The
   * entity's content parameters are returned in the head supplied as a
   * parameter. Those include a content type header depending on the contents
   * of the entity.
   *
   * @param  source            an encoded entity input source stream.
   * @param  body              a body head containing content parameters.
   *
   * @return Returns the specified headers.
   * @exception  IOException           on input or output failures.
   * @exception  DecodingException     on decoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public synchronized HeaderList decode(InputStream source,
                                        HeaderList  body)
         throws IOException, DecodingException, ParseException
  {
    byte[] buffer = new byte[Support.bufferLength];
    ConvertInputStream data = new ConvertInputStream(source, boundary);
    String contentType = body.getHeaderValue("content-type");
    String type = "mixed";

    if (contentType != null &&
        (contentType = Support.getParameters(contentType, null)).
         toLowerCase().startsWith("application/vnd.wap.multipart/")) {
      // Each part is read as a header length, a data length, the headers, then the data, matching
      // encode(OutputStream).
      int parts = (int)decodeUIntVar(source);

      for (int i = 1; i <= parts; ++i) {
        LimitInputStream headerInput =
          new LimitInputStream(source, (int)decodeUIntVar(source));
        int dataLength = (int)decodeUIntVar(source);
        HeaderList headers = decode(headerInput, dataLength, true);
        // Part data is read through the converter so that the boundary scan sees every data byte.
        LimitInputStream dataInput = new LimitInputStream(data, dataLength);
        OutputStream output = entity.save(String.valueOf(i), headers);

        try {
          for (int bytes; (bytes = dataInput.read(buffer)) > 0; )
            output.write(buffer, 0, bytes);
        } finally { entity.closeStream(output); }
      }

      // The WAP subtype maps back to a textual one, e.g. "application/vnd.wap.multipart/related"
      // to "multipart/related" when that type is listed. Otherwise it becomes "mixed".
      contentType = contentType.substring(contentType.lastIndexOf('/') + 1);

      if (contentTypeTable.containsKey("multipart/" + contentType)) {
        type = contentType;
      }

      multipart = true;
    } else {
      OutputStream output = entity.save(String.valueOf(1), body);

      try {
        for (int bytes; (bytes = data.read(buffer)) > 0; )
          output.write(buffer, 0, bytes);
      } finally { entity.closeStream(output); }

      // A single body still counts as multipart if storage already held other parts, which happens
      // when reset was not called between entities.
      multipart = (getNumberOfParts() > 1);
    }

    // Read only after all data has passed through the converter.
    boundary = data.getScan();

    if (multipart) {
      body.replace(new Header("Content-Type",
                              "multipart/"+type+
                              "; boundary=\""+boundary.substring(4)+ // skip "\r\n--"
                              '"'));
    }

    return body;
  }

  /**
   * The decoded entity is output to the sink stream by this method. If body
   * headers have been supplied as a parameter, those are output before the
   * entity.
   *
   * @param  sink              a decoded entity output sink stream.
   * @param  body              a body head containing content parameters.
   *                           If the parameter is <code>null</code>, no body
   *                           headers are output.
   *
   * @exception  IOException           on output or input failures.
   * @exception  DecodingException     on decoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public synchronized void decode(OutputStream sink, HeaderList body)
         throws IOException, DecodingException, ParseException
  {
    byte[] buffer = new byte[Support.bufferLength];

    // Content-Length is corrected to the stored size only if the headers already had one. None is
    // added.
    if (!multipart) {
      InputStream entity = this.entity.load(String.valueOf(1),
                                            new HeaderList());
      try {
        if (body != null) {
          if (body.hasHeader("content-length"))
            body.
              replace(
                new Header("Content-Length",
                           String.valueOf(entity.available())));
          Support.sendHeaderList(sink, body);
        }

        for (int bytes; (bytes = entity.read(buffer)) > 0; )
          sink.write(buffer, 0, bytes);
      } finally { this.entity.closeStream(entity); }
      return;
    }

    // Output is the body headers, the boundary, and for each part CRLF, part headers, data and
    // boundary. The final "--\r\n" turns the last boundary into the close delimiter, e.g.
    // "\r\n--_--\r\n".
    if (body != null) Support.sendHeaderList(sink, body);

    Support.writeBytes(sink, boundary, null);

    int parts = getNumberOfParts();

    for (int i = 1; i <= parts; ++i) {
      HeaderList headers = new HeaderList();
      InputStream entity = this.entity.load(String.valueOf(i), headers);

      try {
        // Each part gets a Content-Length with its actual stored size, replacing any value it had.
        headers.
          replace(
            new Header("Content-Length",
                       String.valueOf(entity.available())));
        Support.writeBytes(sink, "\r\n", null);
        Support.sendHeaderList(sink, headers);

        for (int bytes; (bytes = entity.read(buffer)) > 0; )
          sink.write(buffer, 0, bytes);

        Support.writeBytes(sink, boundary, null);
      } finally { this.entity.closeStream(entity); }
    }

    Support.writeBytes(sink, "--\r\n", null);
    sink.flush();
  }

  /**
   * The decoded entity without any body headers is output to the sink stream
   * by this method.
   *
   * @param  sink              a decoded entity output sink stream.
   *
   * @exception  IOException           on output or input failures.
   * @exception  DecodingException     on decoding failures.
   * @exception  ParseException        if headers are malformed.
   */
  public synchronized void decode(OutputStream sink)
         throws IOException, DecodingException, ParseException
  {
    decode(sink, null);
  }

  /**
   * Answer the number of parts in the current entity.
   */
  public int getNumberOfParts() throws IOException
  {
    return entity.getNumberOfElements();
  }

  /**
   * Answer a stream of a specified part of the current entity.
   *
   * @param  index              the position of the entity part.
   * @param  body               a body head containing content parameters.
   *
   * @return Returns the corresponding input stream.
   * @exception  IOException           on input or output failures.
   * @exception  ParseException        if headers are malformed.
   */
  public InputStream getEntityPart(int index, HeaderList body)
         throws IOException, ParseException
  {
    // Parts are stored under keys "1" to the part count, so index is 1-based. The returned stream
    // is positioned after the part's header lines.
    InputStream entityPart = entity.load(String.valueOf(index));

    Support.readHeaderList(entityPart, body);
    return entityPart;
  }

  /*
   * This function resets the entity encoding state.
   */
  public synchronized void reset() throws IOException
  {
    // Parts and the multipart flag persist between calls. Without a reset, the next entity mixes
    // with the previous one.
    boundary = "\r\n--_";
    multipart = false;
    entity.reset();
  }

  /**
   * Resets the entity encoding state when the object is finalized.
   */
  @Override
  public void finalize() throws IOException { reset(); }

  /**
   * Initialize the encoding decoding engine.
   *
   * @param  headerFile        name of an alternative header table file.
   * @param  cache             if non-null, use file caching in the given
   *                           cache location.
   * @param  useFiles          flag passed on to the entity cache
   *                           initialization.
   *
   * @exception  IOException           on input or output failures.
   * @exception  InitializationException unexpected table format or corrupted
   *                           relations.
   */
  public static void initialize(String headerFile,
                                String cache,
                                boolean useFiles)
                throws IOException, InitializationException
  {
    // Header tables are loaded before any encoding can use them.
    HeaderEncoding.initialize(headerFile);

    // The parameter shadows the field, hence the qualified name. File storage is chosen whenever a
    // cache is given, while the useFiles argument is passed on to EntityCache.
    if ((EntityEncoding.useFiles = (cache != null)))
      EntityCache.initialize(cache, useFiles);
  }
}
