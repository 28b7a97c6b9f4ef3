package com.lorsalix.emerald.message;

/**
 * Definitions supporting the {@link EmeraldMessageField EmeraldMessageField}
 * data types in EMERALD messages.
 * <p>
 * These definitions, along with the {@link EmeraldMessage
 * EmeraldMessage} definitions, are a non-wire-encoded
 * representation of the type/signature definitions of the message
 * fields used in EMERALD messages.
 * <p>
 * Fixed types <code>eTypeNone</code> to <code>eTypeFirstArray-1</code> hold a single value.
 * <p>
 * Array types <code>eTypeFirstArray</code> to
 * <code>eTypeFirstDynamic-1</code> are the homogeneous arrays of the
 * fixed types, identified by the fixed data type number
 * +<code>eTypeFirstArray</code>. For example, the type identifier
 * <code>eTypeUcharArray</code> identifies a homogeneous array of
 * elements of type <code>eTypeUchar</code>.
 *
 *
 * @see com.lorsalix.emerald.message.EmeraldMessage
 * @see com.lorsalix.emerald.message.EmeraldMessageField
 */

public interface EmeraldMessageFieldTypes
{
  /**
   * Classes that implement both this interface and EmeraldNetEventFields inherit two
   * version_string fields. They must declare their own or qualify the name.
   */
  public static final String version_string =
    "$Id: EmeraldMessageFieldTypes.java,v 2.1 2007/02/08 21:53:36 dev_b Exp $";


  //////////
  //
  // Data items in an EMERALD message can be one of the following
  // types.
  //
  //////////
  public static final byte eTypeUnknown	       = (byte)-1;


  /** Empty/NULL field with no field data. */
  public static final byte eTypeNone	       = (byte)0;

  /** Signed character field. */
  public static final byte eTypeChar	       = (byte)1;
  /** Signed 16-bit integer field. */
  public static final byte eTypeShort	       = (byte)2;
  /** Signed 32-bit integer field. */
  public static final byte eTypeLong	       = (byte)3;

  /** Unsigned character field. */
  public static final byte eTypeByte 	       = (byte)4;
  /**
   * This is an alias of eTypeByte, and both name type 4. A switch on field type can use only one
   * of them as a case label.
   */
  public static final byte eTypeUchar	       = (byte)4;
  /** Unsigned 16-bit integer field. */
  public static final byte eTypeUshort	       = (byte)5;
  /** Unsigned 32-bit integer field. */
  public static final byte eTypeUlong	       = (byte)6;

  /** 32-bit IEEE 754 floating point field. */
  public static final byte eTypeFloat	       = (byte)7;
  /** 64-bit IEEE 754 floating point field. */
  public static final byte eTypeDouble	       = (byte)8;

  /** 64-bit unsigned seconds and nanoseconds. */
  public static final byte eTypeTimeStamp      = (byte)9;

  /** 32-bit value in network byte order. */
  public static final byte eTypeIPAddr	       = (byte)10;
  /** 48-bit value in network byte order. */
  public static final byte eTypeEthernetAddr   = (byte)11;

  /** Message field holding a message sub-fields array. */
  public static final byte eTypeFirstArray		= (byte) 12;
  /**
   * Alias of eTypeFirstArray. Each array type equals its fixed type plus 12: eTypeNone 0 maps
   * here, eTypeUchar 4 maps to 16 and eTypeTimeStamp 9 maps to 21. eTypeMsgStringArray (24) has no
   * fixed counterpart.
   */
  public static final byte eTypeFieldArray		= (byte) 12;
  /** Character array field. */
  public static final byte eTypeCharArray		= (byte) 13;
  /** Signed 2 byte integer field array. */
  public static final byte eTypeShortArray		= (byte) 14;
  /** Signed 4 byte integer field array. */
  public static final byte eTypeLongArray		= (byte) 15;
  /** Unsigned character array field. */
  public static final byte eTypeByteArray		= (byte) 16;
  /**
   * Has the same value as eTypeByteArray, matching the eTypeByte/eTypeUchar alias.
   */
  public static final byte eTypeUcharArray		= (byte) 16;
  /** Unsigned short integer field array. */
  public static final byte eTypeUshortArray		= (byte) 17;
  /** Unsigned long integer field array. */
  public static final byte eTypeUlongArray		= (byte) 18;
  /** Float field array field. */
  public static final byte eTypeFloatArray		= (byte) 19;
  /** Double field array field. */
  public static final byte eTypeDoubleArray		= (byte) 20;
  /** TimeStamp field array field. */
  public static final byte eTypeTimeStampArray		= (byte) 21;
  /** IPaddress field array field. */
  public static final byte eTypeIPAddrArray		= (byte) 22;
  /** Ethernet Address field array field. */
  public static final byte eTypeEthernetAddrArray 	= (byte) 23;
  /** Message string array field. */
  public static final byte eTypeMsgStringArray		= (byte) 24;
  /**
   * Lowest numbered field type beyond the fixed and array types.
   */
  public static final byte eTypeFirstDynamic		= (byte) 25;


  //
  // Fixed characteristics of all EMERALD messages both internal or
  // wire-encoded.
  //

  /**
   * Number of bytes in the major, minor, revision format of the message WVP.
   *
   * Currently defined at a value of <code>3</code>.
   */
  public static final int API_VERSION_LENGTH = 3;

  /**
   * Each version is three ASCII bytes, matching API_VERSION_LENGTH.
   */
  public static final byte API_VERSION_0p0[] = {'0', '.', '0'};
  public static final byte API_VERSION_0p1[] = {'0', '.', '1'};
  public static final byte API_VERSION_0p2[] = {'0', '.', '2'};

  /**
   * This is the same array object as API_VERSION_0p2, so EmeraldMessage.SupportedVersion accepts
   * it by identity.
   */
  public static final byte API_DEFAULT_VERSION[] = API_VERSION_0p2;

  /**
   * SupportedVersion scans this list and returns the entry that matches, so adding a version here
   * is enough for checkValidity to accept it.
   */
  public static final byte API_SUPPORTED_VERSIONS[][] = {
    API_VERSION_0p0,
    API_VERSION_0p1,
    API_VERSION_0p2
  };

  /**
   * Flag bit and masks for digest field data types.
   */
  public static final int API_DIGEST_FLAG               = (1 << 15);
  /**
   * 0xF000 covers the top four of sixteen bits and includes API_DIGEST_FLAG (0x8000).
   */
  public static final int API_DIGEST_FLAG_MASK          = (0xf << 12);
  /**
   * 0x0FFF (4095) covers the low twelve bits and does not overlap API_DIGEST_FLAG_MASK.
   */
  public static final int API_DIGEST_MASK		= ((1 << 12) - 1);

  
  /**
   * Minimum signed character data value.
   * @see #API_CHAR_MAX
   * @see #API_ULONG_MAX
   */
  public static final int        API_CHAR_MIN     = Byte.MIN_VALUE;
  /**
   * Maximum signed character data value.
   * According to the EMERALD API specification, this value MUST be
   * less than or equal to <code>127</code>.
   * @see #API_CHAR_MIN
   */
  public static final int        API_CHAR_MAX     = Byte.MAX_VALUE;
  
  /**
   * Minimum signed short integer data value.
   * @see #API_SHORT_MAX
   * @see #API_USHORT_MAX
   */
  public static final int        API_SHORT_MIN    = Short.MIN_VALUE;
  /**
   * Maximum signed short integer data value.
   * According to the EMERALD API specification, this value MUST be
   * less than or equal to <code>32767</code>.  It must also be less
   * than or equal to {@link #API_LONG_MAX EMERALD_API_LONG_MAX}.
   * @see #API_SHORT_MIN
   */
  public static final int        API_SHORT_MAX    = Short.MAX_VALUE;
 
  /**
   * Minimum signed long integer data value.
   * According to the EMERALD API specification, this value MUST be
   * less than or equal to {@link #API_SHORT_MIN
   * EMERALD_API_SHORT_MIN}.
   * @see #API_LONG_MAX
   * @see #API_ULONG_MAX
   */
  public static final int        API_LONG_MIN     = Integer.MIN_VALUE;
  /**
   * Maximum signed long integer data value.
   * According to the EMERALD API specification, this value MUST be
   * greater than or equal to {@link #API_SHORT_MAX
   * EMERALD_API_SHORT_MAX}.
   * @see #API_LONG_MIN
   */
  public static final int        API_LONG_MAX     = Integer.MAX_VALUE;
 
  /**
   * Maximum unsigned character data value.
   * This value SHOULD be the same as {@link #API_BYTE_MAX
   * EMERALD_API_BYTE_MAX}).
   * @see #API_BYTE_MAX
   */
  public static final int        API_UCHAR_MAX    = (1 << Byte.SIZE) - 1;
  /**
   * 255, the same as API_UCHAR_MAX. An int holds this value where a signed byte cannot.
   */
  public static final int        API_BYTE_MAX     = (1 << Byte.SIZE) - 1;
  
  /**
   * Maximum unsigned Short integer data value.
   * This SHOULD be greater than or equal to {@link #API_UCHAR_MAX
   * EMERALD_API_BYTE_MAX}.
   */
  public static final int        API_USHORT_MAX   = (1 << Short.SIZE) - 1;
  /**
   * Maximum unsigned long integer data value.
   * This SHOULD be at least big enough to hold an unsigned
   * representation of {@link #API_LONG_MAX
   * EMERALD_API_LONG_MAX}+1.
   */
  public static final long       API_ULONG_MAX    = (1L << Integer.SIZE) - 1L;


  /**
   * Single-precision floating point limits and layout.
   */
  public static final float      API_FLOAT_MAX    = 3.40282E38F;
  /**
   * The negation of API_FLOAT_MAX.
   */
  public static final float      API_FLOAT_MIN    = -3.40282E38F;

  public static final int        API_FLOAT_BITS      = (1+8+23);
  public static final int        API_FLOAT_EXP_BITS  = 8;
  /**
   * 127 for an 8-bit exponent.
   */
  public static final int        API_FLOAT_EXP_BIAS  = (1 << (API_FLOAT_EXP_BITS-1))-1;
  /**
   * 32 - 8 - 1 = 23 mantissa bits; the 1 is the sign bit.
   */
  public static final int        API_FLOAT_MANT_BITS = (API_FLOAT_BITS-API_FLOAT_EXP_BITS - 1);

  /**
   * Double-precision floating point layout.
   */
  public static final int        API_DOUBLE_BITS      = (1+11+52);
  public static final int        API_DOUBLE_EXP_BITS  = 11;
  /**
   * 1023 for an 11-bit exponent.
   */
  public static final int        API_DOUBLE_EXP_BIAS  = (1 << (API_DOUBLE_EXP_BITS-1))-1;
  /**
   * 64 - 11 - 1 = 52 mantissa bits.
   */
  public static final int        API_DOUBLE_MANT_BITS = (API_DOUBLE_BITS-API_DOUBLE_EXP_BITS - 1);

}
