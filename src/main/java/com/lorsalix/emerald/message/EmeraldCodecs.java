package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

/**
 * The message codecs by name.
 */

public class EmeraldCodecs
{
  public static final String version_string =
    "$Id: EmeraldCodecs.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  /** The binary codec, also the default. */
  public static final String BinaryCodec = "binary";

  public static final String DefaultCodec = BinaryCodec;

  public static final String[] CodecNames = { BinaryCodec };

  /**
   * @return The canonical codec name; the default for null.
   * @exception EmeraldException For an unknown name.
   */
  public static String GetCodecName(String codec)
    throws EmeraldException
  {
    if (codec == null)
      return DefaultCodec;

    for (int i = 0; i < CodecNames.length; i++) {
      if (CodecNames[i].equalsIgnoreCase(codec.trim()))
	return CodecNames[i];
    }
    throw new EmeraldExceptionNotSupported("Unknown codec: " + codec);
  }

  public static EmeraldEncoder NewEncoder(String codec)
    throws EmeraldException
  {
    GetCodecName(codec);
    return new EmeraldBinaryEncoder();
  }

  public static EmeraldDecoder NewDecoder(String codec)
    throws EmeraldException
  {
    GetCodecName(codec);
    return new EmeraldBinaryDecoder();
  }

  /**
   * Decode one message from the start of a buffer.
   *
   * @return A new message, or null with the failure logged.
   */
  public static EmeraldMessage DecodeMessage(byte[] buffer, EmeraldTemplateRegistry registry,
					     String codec)
  {
    try {
      EmeraldDecoder decoder = NewDecoder(codec);
      EmeraldDecodeStatus status = decoder.decodeMessage(new EmeraldCodecBuffer(buffer), registry);

      if (status.get_state() == EmeraldDecodeStatus.StatusOk)
	return status.message;

      if (status.failure == null)
	status.failure = new EmeraldExceptionInvalidDecode("Incomplete message: " + status);
      Logger.LogError(EmeraldCodecs.class, status.failure);
    }
    catch (Throwable t) {
      Logger.LogError(EmeraldCodecs.class, t);
    }
    return null;
  }
}
