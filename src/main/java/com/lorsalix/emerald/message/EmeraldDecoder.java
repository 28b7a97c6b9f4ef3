package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

/**
 * <p> 
 * An EmeraldDecoder is an Emerald decoder. An EmeraldDecoder
 * allows you to decode the bytes of an EmeraldCodecBuffer into 
 * an EmeraldMessage.</p>
 *
 * <p>
 * EmeraldDecoder is an abstract class. Subclasses supply the header
 * length and the decoding of the primitive types.
 * </p>
 *
 * <p>
 * Use the decodeMessage() method to decode, one at a time, 
 * buffers into EmeraldMessages.
 * The decodeMessage() method takes a buffer, 
 * returns a decode status that includes 
 * any decoded message or diagnostic error.
 * See the decodeMessage() method for details on its use and the
 * status returned by this routine.
 * </p>
 *
 * @see EmeraldEncoder
 * @see EmeraldMessageField
 *
 */

public abstract class EmeraldDecoder extends Logger
  implements EmeraldMessageFieldTypes
{

  public static final String version_string =
    "$Id: EmeraldDecoder.java,v 2.4 2007/02/08 22:10:44 devuser Exp $";

  /* current status during a decode */
  protected EmeraldDecodeStatus status = null;

  /* decode state, These are meaningful during a decode. */
  protected EmeraldCodecBuffer buffer = null; // input buffer
  protected int pos = 0;	// absolute current position in buffer
  protected int lim;		// absolute end limit of this message
  protected EmeraldStringDigest digest = null; // v0.2 message compression state

  /**
   * Constructs a decoder.
   */
  public EmeraldDecoder()
  {
  }

  /**
   * Decodes a buffer into the status message. 
   *
   * <p>
   * The decoding starts at the buffer's mark.
   * The status is reset.
   * </p>
   *
   * <p>
   * The decoding will be done in the fields 
   * of the status message, 
   * so this message can be reused, i.e., 
   * repetitively redecoded from fresh buffers.
   * </p>
   *
   * @param bufferIn A buffer whose mark is at the first 
   *                 byte of the message's encoding. 
   *                 It can be larger than this message.
   *                 Any extra bytes are ignored.
   *
   * @param registry The registry consulted first for templates, may be null.
   *
   * @return A decode status that describes whether this message was 
   *         successfully decoded. 
   *         There are different reasons for why 
   *         the message is not successfully decoded: 
   *         Need more data. 
   *         Garbles in the message 
   *         encountered in the decode, 
   *         or the template of this message is missing.
   *         The caller must look at the decode status for more information.
   */
  public synchronized EmeraldDecodeStatus decodeMessage(EmeraldCodecBuffer bufferIn,
                                                        EmeraldTemplateRegistry registry)
  {
    return decodeMessage(bufferIn, registry, null);
  }

  /**
   * Decodes a buffer into the status message. 
   *
   * <p>
   * The decoding starts at the buffer's mark.
   * The status is reset.
   * </p>
   *
   * <p>
   * If the buffer does not hold the entire message, 
   * the returned status asks for more data.
   * </p>
   *
   * <p>
   * The decoding will be done in the fields 
   * of the status message, 
   * so this message can be reused, i.e., 
   * repetitively redecoded from fresh buffers.
   * </p>
   *
   * @param bufferIn A buffer whose mark is at the first 
   *                 byte of the message's encoding. 
   *                 It can be larger than this message.
   *                 Any extra bytes are ignored.
   *
   * @param registry The registry consulted first for templates, may be null.
   *
   * @param statusIn The decode status to reuse, may be null.
   *
   * @return A decode status that describes whether this message 
   *         was successfully decoded. 
   *         There are different reasons for why 
   *         the message is not successfully decoded: 
   *         Need more data. 
   *         Garbles in the message 
   *         encountered in the decode, 
   *         or the template of this message is missing.
   *         The caller must look at the decode status for more 
   *         information.
   */
  public synchronized EmeraldDecodeStatus decodeMessage(EmeraldCodecBuffer bufferIn,
                                                        EmeraldTemplateRegistry registry,
                                                        EmeraldDecodeStatus statusIn)
  {
    // The header length is read first so that the status can be reset to it even when there is no
    // buffer to decode.
    int header_len = headerLength();

    // A status passed in replaces the kept one. It, and the message it holds, are then reused by
    // later calls that pass null.
    if (statusIn != null) {
      status = statusIn;
    }

    if (status == null) {
      status = new EmeraldDecodeStatus(header_len);
    } else {
      status.reset(header_len);
    }

    // Check if buffer contains a minimum header
    if (bufferIn == null  ||  bufferIn.num_bytes() < header_len) {
      // A null buffer, or one shorter than a header, returns the freshly reset status. No message
      // is decoded and the buffer is not touched.
      return status;
    }

    /*
     *  Okay, caller have something to decode.
     */
    try {
      // The status's message is reused and overwritten in place. A new one is made only when the
      // status has none.
      if (status.message == null) {
        status.message = new EmeraldMessage();
      }

      EmeraldMessage m = status.message;
      // Locking the message keeps other code that synchronizes on it from seeing it half decoded.
      // The decoder itself is already locked by this method.
      synchronized (m) {
          /*
           *  Decodes the header.
           *  pos & lim only take effect within this big block.
           */
          buffer = bufferIn;
          // pos and lim are absolute offsets into the buffer, starting at the mark. At first lim
          // covers only the header: with mark 100 and header length 32, lim is 132.
          pos = buffer.mark;
          lim = buffer.mark + header_len;

          // This fills m.numBytes, the total message length counted from the mark. The check below
          // and the later lim depend on it.
          int numFields = decodeHeader(m);

          // The whole message is not buffered yet. The status reports the total length needed.
          // Header values already written into m stay there.
          if (buffer.num_bytes() < m.numBytes)
            return status.set_need_more( (int) m.numBytes );

          /*
           *  From this point onwards, pos & lim contains the 
           *  full message length.
           */
          lim = buffer.mark + (int) m.numBytes;

          // A field array of the right length is kept, so a reused message keeps its array. Every
          // entry is replaced below either way.
          if (m.fields == null  ||  m.fields.length != numFields)
            m.fields = new EmeraldMessageField[numFields];

          // A fresh digest per message means name back-references resolve only within one message.
          // With no digest, decodeName always reads names inline.
          digest = (m.version == API_VERSION_0p2
                    ? new EmeraldStringDigest()
                    : null);

          // formats 'F' and 'f' carry field names and types themselves
          if (m.format == EmeraldMessage.eMF_FullEncoding  ||
              m.format == EmeraldMessage.eMF_FullSparseEncoding) {
            // Self-describing formats start from empty fields. decodeField reads each name and
            // type from the bytes.
            for (int i = 0; i < m.fields.length; i++) 
              m.fields[i] = new EmeraldMessageField();
          } else {
            /*
             *  A template is mandatory.
             */
            EmeraldMessage templ = null;
            // The caller's registry is searched first, then the static one. Both are keyed by
            // message ID and field count, so the same ID with another count does not match.
            if (registry != null){
               templ = registry.findTemplate(m.messageID, numFields);
            }
              
            if (templ == null) {
              templ = EmeraldTemplateRegistry.FindTemplate(m.messageID, 
                                                           numFields);
            }
            // The diagnostic tells apart "no template for this ID at all" and "templates exist for
            // this ID under other field counts".
            if (templ == null) {
              String diag = "Message format=" + Character.toString( (char) m.format)
                  + " requires a template: ";
              String list = 
                EmeraldTemplateRegistry.FindCompleteTemplateList(registry, 
                                                                 m.messageID);
              if (list == null) {
                diag += "None in registry.";
              } else {
                diag += "Same ID but different numFields: " + list;
              }
              status.failure = new EmeraldExceptionInvalidDecode(diag, 
                  m, numFields);
              // The failure status carries numBytes, the full message length already checked to be
              // in the buffer.
              return status.set_skip_fail( (int) m.numBytes );
            }
            // Template fields supply names and types for formats that do not send them.
            // decodeField reads the values into these fields.
            for (int i = 0; i < m.fields.length; i++)
              m.fields[i] = templ.fields[i].deepCopy();
          }

          // Top-level fields use the message format. Nested field arrays switch to the sub-format
          // chosen in decodeField.
          decodeFieldArray(m.fields, m.format);

          int new_next = decodeEnd(m);
          status.set_ok(new_next);
      }
    } catch (Throwable t) {
      // Any throwable, including runtime errors from subclass primitives, ends up in
      // status.failure as an EmeraldException. decodeFailed then receives the status after
      // set_exception.
      if (t instanceof EmeraldException) {
        status.failure = (EmeraldException) t;
      } else {
        status.failure =
            new EmeraldExceptionThrown("decodeMessage() failed: ", t);
      }

      decodeFailed(status.set_exception());
    }

    // Drops the reference to the caller's buffer so it is not held between calls.
    pos = 0;
    buffer = null;
    return status;
  }

  /**
   * Decodes only the message header into the given message
   * and checks its version and format.
   *
   * @param m The placeholder in which the header will be decoded.
   *
   * @return The number of fields.
   */
  protected int decodeHeader(EmeraldMessage m)
      throws EmeraldException
  {
    // Header order is: 3-byte version, format, field count, sequence number, timestamp, total byte
    // count, message ID. It must match the order EmeraldEncoder.encodeMessage writes.
    m.version = decodeCharArray(API_VERSION_LENGTH);
    m.format = (byte) decodeUchar();
    int numFields = decodeUshort();
    m.sequenceNumber = decodeUshort();
    m.timestamp = decodeTimeStamp();
    m.numBytes = decodeUlong();
    m.messageID = decodeUlong();

    // The comparison with API_VERSION_0p2 in decodeMessage is by reference. It holds only when the
    // array returned here is that same constant.
    byte version[] = EmeraldMessage.SupportedVersion(m.version);

    if (version == null) {
      // The exceptions get m, whose header fields are already decoded, along with the field count.
      throw new EmeraldExceptionInvalidDecode(
          "Unsupported version: " + new String(m.version),
          m, numFields);
    }

    m.version = version;

    if (!EmeraldMessage.SupportedFormat(m.format)) {
      throw new EmeraldExceptionInvalidDecode(
          "Unsupported format: " + m.format, m, numFields);
    }

    return numFields;
  }

  /**
   * Constructs an InvalidDecode exception with detail message.
   */
  protected synchronized EmeraldException InvalidDecode(String message)
  {
    // Only meaningful during decodeMessage, because it reads buffer and status.message.
    String error_message =
        message + " mark=" + buffer.mark + " pos=" + pos + " lim=" + lim +
        " length=" + buffer.length;

    // Header info is added only once pos has passed a whole header. Before that, the message's
    // header fields are not from this message.
    if ( (pos - buffer.mark) >= headerLength()) {
      error_message +=
          " (" + status.message.headerInfo() + ")";
    }

    return new EmeraldExceptionInvalidDecode(error_message);
  }

  /**
   * Performs post decode. 
   *
   * <p>
   * The bytes have already been decoded into the message fields.
   * This method can be specialized by subclasses
   * to do additional processing.</p>
   *
   * @param m The message decoded.
   *
   * @return The cursor of the next message in the buffer.
   */
  protected int decodeEnd(EmeraldMessage m)
      throws EmeraldException
  {
    return (int) m.numBytes;
  }

  /**
   * Performs cleanup after decode failure.
   *
   * <p>
   * This method can be specialized by subclasses
   * to do additional processing.</p>
   *
   * @param status The decode encountered an error during decode.
   */
  protected void decodeFailed(EmeraldDecodeStatus status)
  {
  }

  protected void decodeField(EmeraldMessageField emf, byte fmt)
      throws EmeraldException
  {
    // In formats 'F' and 'f' the name and type come before the value. In formats 'T' and 't' only
    // the type is sent; a mismatch with the template is logged, and the decoded type wins. Other
    // formats keep the template's type.
    if (fmt == EmeraldMessage.eMF_FullEncoding  ||
        fmt == EmeraldMessage.eMF_FullSparseEncoding) {
      emf.name = decodeName();
      emf.fType = (byte) decodeUchar();
    } else if (fmt == EmeraldMessage.eMF_TypedEncoding  ||
               fmt == EmeraldMessage.eMF_TypedSparseEncoding) {
      byte decoded = (byte) decodeUchar();
      if (decoded != emf.fType) 
        logDecodeError("Message field type mismatch, template="
            + emf.fType + " decoded=" + decoded
            + " name=" + emf.name);

      emf.fType = decoded;
    }

    // Under a dense format, nested field arrays use format 'F'. Once presence flags are in use,
    // nested arrays use 'f', so their fields carry flags too.
    byte fmt_subfield = EmeraldMessage.eMF_FullEncoding;

    // these formats prefix every field with a presence flag
    if (fmt == EmeraldMessage.eMF_FullSparseEncoding  ||
        fmt == EmeraldMessage.eMF_TypedSparseEncoding  ||
        fmt == EmeraldMessage.eMF_ImplicitSparseEncoding) {
      // Any nonzero flag means present. An absent field returns with a null value.
      short isPresent = decodeUchar();
      emf.isPresent = (isPresent != 0 ? true : false);
      if (!emf.isPresent) {
        emf.value = null;
        return;
      }
      fmt_subfield = EmeraldMessage.eMF_FullSparseEncoding;
    }

    int len = 0;
    // Types 12 to 24 are vectors preceded by a ushort element count, which the encoder writes from
    // getFieldVectorLen.
    if (emf.fType >= eTypeFirstArray  &&  emf.fType < eTypeFirstDynamic) {
      len = decodeUshort();
    }

    try {
      // Type 0, and any type above 24, read no value bytes and leave the value unchanged.
      if (emf.fType == eTypeNone) {
        // undefined value
      } else if (emf.fType == eTypeChar) {
        emf.value = valueDecodeChar();
      } else if (emf.fType == eTypeShort) {
        emf.value = valueDecodeShort();
      } else if (emf.fType == eTypeLong) {
        emf.value = valueDecodeLong();
      } else if (emf.fType == eTypeUchar) {
        emf.value = valueDecodeUchar();
      } else if (emf.fType == eTypeUshort) {
        emf.value = valueDecodeUshort();
      } else if (emf.fType == eTypeUlong) {
        emf.value = valueDecodeUlong();
      } else if (emf.fType == eTypeFloat) {
        emf.value = valueDecodeFloat();
      } else if (emf.fType == eTypeDouble) {
        emf.value = valueDecodeDouble();
      } else if (emf.fType == eTypeTimeStamp) {
        emf.value = decodeTimeStamp();
      } else if (emf.fType == eTypeIPAddr) {
        emf.value = decodeIPAddr();
      } else if (emf.fType == eTypeEthernetAddr) {
        emf.value = decodeEtherAddr();
      } else if (emf.fType == eTypeFieldArray) {
        // Type 12 recurses, decoding len nested fields with the sub-format.
        emf.value = decodeFieldArray(len, fmt_subfield);
      } else if (emf.fType == eTypeCharArray) {
        emf.value = new EmeraldCharArray(decodeCharArray(len));
      } else if (emf.fType == eTypeShortArray) {
        emf.value = decodeShortArray(len);
      } else if (emf.fType == eTypeLongArray) {
        emf.value = decodeLongArray(len);
      } else if (emf.fType == eTypeUcharArray) {
        emf.value = decodeUcharArray(len);
      } else if (emf.fType == eTypeUshortArray) {
        emf.value = decodeUshortArray(len);
      } else if (emf.fType == eTypeUlongArray) {
        emf.value = decodeUlongArray(len);
      } else if (emf.fType == eTypeFloatArray) {
        emf.value = decodeFloatArray(len);
      } else if (emf.fType == eTypeDoubleArray) {
        emf.value = decodeDoubleArray(len);
      } else if (emf.fType == eTypeTimeStampArray) {
        emf.value = decodeTimeStampArray(len);
      } else if (emf.fType == eTypeIPAddrArray) {
        emf.value = decodeIPAddrArray(len);
      } else if (emf.fType == eTypeEthernetAddrArray) {
        emf.value = decodeEtherAddrArray(len);
      } else if (emf.fType == eTypeMsgStringArray) {
        emf.value = decodeMsgStringArray(len);
      } else {
        // undefined value
      }

      // Set even for dense formats, where no presence flag was read.
      emf.isPresent = true;
    } catch (Throwable t) {
      // Non-Emerald throwables are wrapped with the field's description.
      EmeraldException ee;
      if (t instanceof EmeraldException)
        ee = (EmeraldException) t;
      else
        ee = new EmeraldExceptionThrown("decodeField() on " + emf, t);

      throw ee;
    }
  }

  protected String decodeName()
      throws EmeraldException
  {
    // With a digest, getString resolves a length that refers to a name sent earlier in this
    // message. When it returns null, the name is read inline and recorded. Encoder and decoder
    // therefore add names in the same order.
    int len = decodeUshort();
    String retVal = null;
    if (digest != null) {
      retVal = digest.getString(len);
    }
    if (retVal == null) {
      byte array[] = decodeCharArray(len);
      retVal = EmeraldCharArray.GetStringFromByteArray(array);
      if (digest != null)
        digest.addString(retVal);
    }

    return retVal;
  }

  protected void decodeFieldArray(EmeraldMessageField[] array,
                                  byte fmt_subfield /* give & consult */)
      throws EmeraldException
  {
    // Null slots get a new field. Fields already present are decoded into in place.
    for (int i = 0; i < array.length; i++) {
      if (array[i] == null)
        array[i] = new EmeraldMessageField();
      decodeField(array[i], fmt_subfield);
    }
  }

  protected EmeraldMessageField[] decodeFieldArray(int len,
                                                   byte fmt_subfield /* give & consult */)
      throws EmeraldException
  {
    EmeraldMessageField retVal[] = new EmeraldMessageField[len];
    decodeFieldArray(retVal, fmt_subfield);
    return retVal;
  }

  protected byte[] decodeCharArray(int len)
      throws EmeraldException
  {
    byte array[] = new byte[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeChar();
    return array;
  }

  protected short[] decodeShortArray(int len)
      throws EmeraldException
  {
    short array[] = new short[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeShort();
    return array;
  }

  protected int[] decodeLongArray(int len)
      throws EmeraldException
  {
    int array[] = new int[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeLong();
    return array;
  }

  protected short[] decodeUcharArray(int len)
      throws EmeraldException
  {
    short array[] = new short[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeUchar();

    return array;
  }

  protected int[] decodeUshortArray(int len)
      throws EmeraldException
  {
    int array[] = new int[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeUshort();

    return array;
  }

  protected long[] decodeUlongArray(int len)
      throws EmeraldException
  {
    long array[] = new long[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeUlong();
    return array;
  }

  protected float[] decodeFloatArray(int len)
      throws EmeraldException
  {
    float array[] = new float[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeFloat();
    return array;
  }

  protected double[] decodeDoubleArray(int len)
      throws EmeraldException
  {
    double array[] = new double[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeDouble();
    return array;
  }

  protected EmeraldTimeStamp[] decodeTimeStampArray(int len)
      throws EmeraldException
  {
    EmeraldTimeStamp array[] = new EmeraldTimeStamp[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeTimeStamp();
    return array;
  }

  protected EmeraldIPAddr[] decodeIPAddrArray(int len)
      throws EmeraldException
  {
    EmeraldIPAddr array[] = new EmeraldIPAddr[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeIPAddr();
    return array;
  }

  protected EmeraldEtherAddr[] decodeEtherAddrArray(int len)
      throws EmeraldException
  {
    EmeraldEtherAddr array[] = new EmeraldEtherAddr[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeEtherAddr();
    return array;
  }

  protected EmeraldCharArray[] decodeMsgStringArray(int len)
      throws EmeraldException
  {
    EmeraldCharArray array[] = new EmeraldCharArray[len];
    for (int i = 0; i < array.length; i++)
      array[i] = decodeMsgString();
    return array;
  }

  protected EmeraldCharArray decodeMsgString()
      throws EmeraldException
  {
    // Each string carries its own ushort length, matching encodeMsgStringArray.
    int len = decodeUshort();
    byte array[] = decodeCharArray(len);
    return new EmeraldCharArray(array);
  }

  /**
   * The wrapper classes must match the casts in EmeraldEncoder.encodeField. Unsigned types widen
   * one size: uchar gives Short, ushort gives Integer, ulong gives Long.
   */
  protected Byte valueDecodeChar()
      throws EmeraldException
  {
    return new Byte(decodeChar());
  }

  protected Short valueDecodeShort()
      throws EmeraldException
  {
    return new Short(decodeShort());
  }

  protected Integer valueDecodeLong()
      throws EmeraldException
  {
    return new Integer(decodeLong());
  }

  protected Short valueDecodeUchar()
      throws EmeraldException
  {
    return new Short(decodeUchar());
  }

  protected Integer valueDecodeUshort()
      throws EmeraldException
  {
    return new Integer(decodeUshort());
  }

  protected Long valueDecodeUlong()
      throws EmeraldException
  {
    return new Long(decodeUlong());
  }

  protected Float valueDecodeFloat()
      throws EmeraldException
  {
    return new Float(decodeFloat());
  }

  protected Double valueDecodeDouble()
      throws EmeraldException
  {
    return new Double(decodeDouble());
  }

  protected void logDecodeError(String txt_in)
  {
    String txt = txt_in;

    // Header info is appended only when a message exists.
    if (status.message != null) {
      txt = txt + " (" + status.message.headerInfo() + ")";
    }

    logError(txt);
  }

  /**
   * Returns the expected header length of messages encoded by
   * this decoder.
   *
   * @return The expected length in bytes.
   */
  public abstract int headerLength();

  protected abstract byte decodeChar()
      throws EmeraldException;

  protected abstract short decodeShort()
      throws EmeraldException;

  protected abstract int decodeLong()
      throws EmeraldException;

  protected abstract short decodeUchar()
      throws EmeraldException;

  protected abstract int decodeUshort()
      throws EmeraldException;

  protected abstract long decodeUlong()
      throws EmeraldException;

  protected abstract float decodeFloat()
      throws EmeraldException;

  protected abstract double decodeDouble()
      throws EmeraldException;

  protected abstract EmeraldTimeStamp decodeTimeStamp()
      throws EmeraldException;

  protected abstract EmeraldIPAddr decodeIPAddr()
      throws EmeraldException;

  protected abstract EmeraldEtherAddr decodeEtherAddr()
      throws EmeraldException;

}
