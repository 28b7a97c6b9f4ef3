package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

/**
 * <p> 
 * An EmeraldEncoder is an Emerald encoder. An EmeraldEncoder
 * allows you to encode an EmeraldMessage into a 
 * byte array.</p>
 *
 * <p>
 * EmeraldEncoder is an abstract class. Subclasses supply the
 * encoding of the primitive types and the start and end of a message.
 * </p>
 *
 * <p>
 * Use the encodeMessage() method to encode EmeraldMessages
 * one at a time. 
 * The encodeMessage() method takes a message, 
 * and returns the encoded bytes, or null if the encoding failed.
 * </p>
 *
 * @see EmeraldDecoder
 * @see EmeraldMessageField
 *
 */

public abstract class EmeraldEncoder extends Logger
  implements EmeraldMessageFieldTypes 
{

  public static final String version_string = 
    "$Id: EmeraldEncoder.java,v 2.3 2007/02/08 22:10:44 devuser Exp $";

  /* encode state, These are meaningful during an encode. */
  protected byte version[] = null;
  protected EmeraldStringDigest digest = null; // v0.2 message compression state


  public EmeraldEncoder()
  {
  }


  /**
	* Encodes the message into a byte array.
	*
	* <p>
	* The first byte of the buffer returned will be the 
	* first byte of the message's encoding.
	* </p>
	*
	* @param m The message to encoded.
	*
	* @return The buffer containing the encoded message, 
	*         or null if the encoding failed.
	*
	*/

  public synchronized byte[] encodeMessage(EmeraldMessage m)
  {
    byte retVal[] = null;
    try {
      synchronized(m) {
	 /*
	  *  The message must not change during this encoding.
	  */
	  m.checkValidity();
	  // version and digest are per-call state. A fresh digest per message matches the decoder,
	  // which also starts each message with an empty name table.
	  version = m.version;
	  digest = (version == API_VERSION_0p2
			   ? new EmeraldStringDigest()
			   : null);
	  // The subclass sees the message before any byte is written. The writes that follow must keep
	  // the order that EmeraldDecoder.decodeHeader reads.
	  encodeStart(m);
	  encodeCharArray(m.version);
	  encodeUchar(m.format);
	  // The count written here must equal the number of fields the loop below writes, since the
	  // decoder reads exactly that many.
	  encodeUshort(m.numFields());
	  encodeUshort(m.sequenceNumber);
	  encodeTimeStamp(m.timestamp);
	  // The total length is not known until every field is written, so the subclass handles this
	  // field. The decoder reads it as numBytes.
	  encodeUlongSize();
	  encodeUlong(m.messageID);

	  for (int i = 0; i < m.numFields(); i++) 
	  encodeField(m.fields[i], m.format);

	  retVal = encodeEnd(m);
      }
    } catch (Throwable t) {
      // Any failure is logged and null is returned, so no partially encoded bytes ever reach the
      // caller.
      logError(t);
      retVal = null;
    }
    version = null;
    return retVal;
  }


  /**
   * Performs start of encode. 
   *
   * Implemented by subclasses.
   *
   * @param m The message to encoded.
   *
   */
  public abstract void encodeStart(EmeraldMessage m)
    throws EmeraldException;

  /**
   * Performs end of encode. 
   *
   * Implemented by subclasses.
   *
   * @param m The message to encoded.
   *
   * @return The encoded message.
   */
  public abstract byte[] encodeEnd(EmeraldMessage m)
    throws EmeraldException;

  /**
   * Inserts the Size field.
   */
  public abstract void encodeUlongSize()
    throws EmeraldException;


  public void encodeField(EmeraldMessageField emf, byte fmt)
    throws EmeraldException
  {
    // formats 'F' and 'f' carry field names and types themselves
    if (fmt == EmeraldMessage.eMF_FullEncoding ||
        fmt == EmeraldMessage.eMF_FullSparseEncoding) {
      encodeName(emf.name);
      encodeUchar(emf.fType);
    } else if (fmt == EmeraldMessage.eMF_TypedEncoding  ||
               fmt == EmeraldMessage.eMF_TypedSparseEncoding) {
      // Formats 'T' and 't' send only the type. The decoder compares it with the template's type.
      encodeUchar(emf.fType);
    }

    byte fmt_subfield = EmeraldMessage.eMF_FullEncoding;
    // these formats prefix every field with a presence flag
    if (fmt == EmeraldMessage.eMF_FullSparseEncoding  ||
	fmt == EmeraldMessage.eMF_TypedSparseEncoding  ||
	fmt == EmeraldMessage.eMF_ImplicitSparseEncoding) {
      // An absent field is a single 0 byte and nothing more. A present field gets a 1, and its
      // nested arrays switch to format 'f'.
      if (!emf.isPresent) {
			encodeUchar((short) 0);
			return;
	  } else {
			encodeUchar((short) 1);
			fmt_subfield = EmeraldMessage.eMF_FullSparseEncoding;
	  }
    } else if (!emf.isPresent) {
      // Dense formats cannot mark absence. Skipping the field would shift every later field, so it
      // is an error instead.
      throw new EmeraldExceptionField
	("EMERALD exception: field error: not-present and not sparse encoding.", emf.name);
    }

    // The count from getFieldVectorLen must equal the number of elements written below, since the
    // decoder reads exactly that many.
    if (emf.fType >= eTypeFirstArray  &&  emf.fType < eTypeFirstDynamic)
	 encodeUshort(emf.getFieldVectorLen());

    try {
      // Each cast must match the wrapper class the decoder produces for that type. A mismatch
      // raises ClassCastException, which is wrapped below.
      if (emf.fType == eTypeNone) {
	/* do nothing. */

      } else if (emf.fType == eTypeChar)
	encodeChar((Byte) emf.value);
      else if (emf.fType == eTypeShort)
	encodeShort((Short) emf.value);
      else if (emf.fType == eTypeLong)
	encodeLong((Integer) emf.value);
      else if (emf.fType == eTypeUchar)
	encodeUchar((Short) emf.value);
      else if (emf.fType == eTypeUshort)
	encodeUshort((Integer) emf.value);
      else if (emf.fType == eTypeUlong)
	encodeUlong((Long) emf.value);
      else if (emf.fType == eTypeFloat)
	encodeFloat((Float) emf.value);
      else if (emf.fType == eTypeDouble)
	encodeDouble((Double) emf.value);
      else if (emf.fType == eTypeTimeStamp)
	encodeTimeStamp((EmeraldTimeStamp) emf.value);
      else if (emf.fType == eTypeIPAddr)
	encodeIPAddr((EmeraldIPAddr) emf.value);
      else if (emf.fType == eTypeEthernetAddr)
	encodeEtherAddr((EmeraldEtherAddr) emf.value);

      else if (emf.fType == eTypeFieldArray)
	encodeFieldArray((EmeraldMessageField[]) emf.value, fmt_subfield);
      else if (emf.fType == eTypeCharArray)
	encodeCharArray(((EmeraldCharArray) emf.value).array);
      else if (emf.fType == eTypeShortArray)
	encodeShortArray((short[]) emf.value);
      else if (emf.fType == eTypeLongArray)
	encodeLongArray((int[]) emf.value);
      else if (emf.fType == eTypeUcharArray)
	encodeUcharArray((short[]) emf.value);
      else if (emf.fType == eTypeUshortArray)
	encodeUshortArray((int[]) emf.value);
      else if (emf.fType == eTypeUlongArray)
	encodeUlongArray((long[]) emf.value);
      else if (emf.fType == eTypeFloatArray)
	encodeFloatArray((float[]) emf.value);
      else if (emf.fType == eTypeDoubleArray)
	encodeDoubleArray((double[]) emf.value);
      else if (emf.fType == eTypeTimeStampArray)
	encodeTimeStampArray((EmeraldTimeStamp[]) emf.value);
      else if (emf.fType == eTypeIPAddrArray)
	encodeIPAddrArray((EmeraldIPAddr[]) emf.value);
      else if (emf.fType == eTypeEthernetAddrArray)
	encodeEtherAddrArray((EmeraldEtherAddr[]) emf.value);
      else if (emf.fType == eTypeMsgStringArray)
	encodeMsgStringArray((EmeraldCharArray[]) emf.value);
      else {
	/* do nothing. */
      }
    } catch (Throwable t) {
      EmeraldException ee;
      if (t instanceof EmeraldException)
			ee = (EmeraldException) t;
      else
			ee = new EmeraldExceptionThrown("encodeField() on " + emf, t);

      throw ee;
    }
  }

  public void encodeName(String value)
     throws EmeraldException
  {
    // The length sent is the byte count of the platform-default encoding, not the character count.
    byte bytes[] = value.getBytes();
	 int len_encode = bytes.length;
	 // With a digest, addString records the name and returns what to send: either the plain length
	 // or a back-reference.
	 if (digest != null) {
		len_encode = digest.addString(value);
	 }
	 encodeUshort(len_encode);
	 // the high bit marks a reference to an already sent name
	 if ( (len_encode & API_DIGEST_FLAG) == 0) {
		encodeCharArray(bytes);
	 }
  }

  public void encodeFieldArray(EmeraldMessageField[] array
			       /* give & consult */,
			       byte fmt_subfield)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeField(array[i], fmt_subfield);
  }

  public void encodeCharArray(byte[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeChar(array[i]);
  }

  public void encodeShortArray(short[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeShort(array[i]);
  }

  public void encodeLongArray(int[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeLong(array[i]);
  }

  public void encodeUcharArray(short[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeUchar(array[i]);
  }

  public void encodeUshortArray(int[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeUshort(array[i]);
  }

  public void encodeUlongArray(long[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeUlong(array[i]);
  }

  public void encodeFloatArray(float[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeFloat(array[i]);
  }

  public void encodeDoubleArray(double[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeDouble(array[i]);
  }

  public void encodeTimeStampArray(EmeraldTimeStamp[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeTimeStamp(array[i]);
  }

  public void encodeIPAddrArray(EmeraldIPAddr[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeIPAddr(array[i]);
  }

  public void encodeEtherAddrArray(EmeraldEtherAddr[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++)
      encodeEtherAddr(array[i]);
  }

  public void encodeMsgStringArray(EmeraldCharArray[] array)
    throws EmeraldException
  {
    for (int i = 0; i < array.length; i++) {
      // Each string carries its own ushort length, which decodeMsgString reads back.
      encodeUshort(array[i].array.length);
      encodeCharArray(array[i].array);
    }
  }

  public abstract void encodeChar(byte value)
    throws EmeraldException;

  public abstract void encodeShort(short value)
    throws EmeraldException;

  public abstract void encodeLong(int value)
    throws EmeraldException;

  public abstract void encodeUchar(short value)
    throws EmeraldException;

  public abstract void encodeUshort(int value)
    throws EmeraldException;

  public abstract void encodeUlong(long value)
    throws EmeraldException;

  public abstract void encodeFloat(float value)
    throws EmeraldException;

  public abstract void encodeDouble(double value)
    throws EmeraldException;

  public abstract void encodeTimeStamp(EmeraldTimeStamp value)
    throws EmeraldException;

  public abstract void encodeIPAddr(EmeraldIPAddr value)
    throws EmeraldException;

  public abstract void encodeEtherAddr(EmeraldEtherAddr value)
    throws EmeraldException;

}
