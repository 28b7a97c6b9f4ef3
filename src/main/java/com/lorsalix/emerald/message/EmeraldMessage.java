package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.util.Vector;

/**
 * Programmatic replication of an EMERALD message.
 * <p>
 * The <code>EmeraldMessage</code> class provides programmatic
 * replication, for EMERALD messages contructed for the EMERALD API,
 * of an EMERALD message that conforms to the EMERALD message
 * definitions.
 * The <code>EmeraldMessage</code> classes provide a representation of
 * the message header information common to all EMERALD messages and
 * the main set of message fields suffciently deep to provide for
 * fairly generic message field manipulation while revealing as few
 * internal details as practical.
 * <p>
 * The specific EMERALD message classes build on the
 * <code>EmeraldMessage</code> class and represent specific well known
 * EMERALD message types that provide a higher level of programmatic
 * abstraction so that applications can deal with specific fields in
 * specific well know EMERALD messages without having to maintain
 * detailed knowledge of numeric values associated with EMERALD
 * message definitions.
 *
 *
 * @see com.lorsalix.emerald.message.EmeraldNetEvent
 */

public class EmeraldMessage extends ComparableBase
  implements EmeraldMessageFieldTypes
{
  /**
   * Hides the version_string inherited from EmeraldMessageFieldTypes, so an unqualified reference
   * inside this class names this file's string.
   */
  public static final String version_string =
    "$Id: EmeraldMessage.java,v 2.3 2007/02/08 22:10:43 dev_a Exp $";


  /**
   * Numeric id of message w/in family, defined by derived classes.
   */
  public long messageID;


  /** Array of <code>EmeraldMessageField</code> objects for each field in the message. */
  public EmeraldMessageField[] fields;


  /** Messge version identification packed value. */
  public byte[] version              = API_DEFAULT_VERSION;
  /** Message encoding format definition. */
  public byte   format               = eMF_ImplicitSparseEncoding;

  /** Sequence number set by the producer/consumer if desired. */
  public int    sequenceNumber       = -1;
  /**
   * Time Stamp of the message creation set by producer/consumer/server if desired.
   *
   * The timestamp is the first criterion when comparing messages.
   *
   * @see #deepCopy()
   */
  public EmeraldTimeStamp timestamp    = null;

  /**
   * The number of bytes in the original encoded form.
   *
   * This value is only meaningful for messages that were decoded
   * from an encoded representation.
   */
  public long   numBytes             = 0;


  /**
   * The original encoding for this message, if one was kept.
   *
   * This data is NOT guaranteed to match the current contents of
   * this message, even if non-null.
   */
  public byte[] encoded;


  //////////
  //
  // Constants
  //
  //////////

  /** Explicit, untyped encoding format ("I"). */
  public static final byte eMF_ImplicitEncoding       = (byte)'I';
  /** Statically explicit, typed encoding format ("T"). */
  public static final byte eMF_TypedEncoding          = (byte)'T';
  /** Fully explicit, typed self describing encoding format ("F"). */
  public static final byte eMF_FullEncoding           = (byte)'F';
  /** Untyped sparse encoding format ("i"). */
  public static final byte eMF_ImplicitSparseEncoding = (byte)'i';
  /** Typed sparse encoding format ("t"). */
  public static final byte eMF_TypedSparseEncoding    = (byte)'t';
  /** Full typed sparse encoding format ("f"). */
  public static final byte eMF_FullSparseEncoding     = (byte)'f';

  /** Invalid encoding format. */
  public static final byte eMF_InvalidEncoding        = 0;


  /**
   * Invalid/non-EmeraldMessage.  Reserved value of <code>0</code> for
   * numeric EMERALD message type defines.
   */
  public static final int InvalidMessageID  = 0;

  /**
   * Generic EMERALD message type constructed with defaults and
   * application-defined fields.
   */
  public static final int GenericMessageID  = 1;


  //
  // Constructors
  //

  //////////
  /**
   * Default empty constructor for {@link EmeraldMessage
   * EmeraldMessage} derived classes.
   *
   * For the most part, only derived classes should be creating {@link
   * EmeraldMessage EmeraldMessage} objects, but this method is left
   * public in case it's useful...
   * <p>
   * The default constructor does NOT set the message
   * <code>messageID</code> value and allocates no fields.
   */
  public EmeraldMessage () { this.fields = null; this.encoded = null; }


  //////////
  /**
   * Constructor to allocate a specific number of contained message field objects.
   * <p>Constructor that explixitly causes the specified number of
   * message fields to be allocated and precreated as empty {@link
   * EmeraldMessageField EmeraldMessageField} objects.</p>
   * <p>This constructor DOES NOT set the messageID value; assign
   * <code>messageID</code> directly or use a derived message class
   * constructor.</p>
   * @param numFields The number of empty message fields to preallocate.
   * @see #numFields()
   * @see EmeraldMessageField#EmeraldMessageField()
   */
  public EmeraldMessage (int numFields)
  { this.fields = new EmeraldMessageField[numFields];
    this.encoded = null;

    // A negative count fails at the array creation above with NegativeArraySizeException, and zero
    // gives an empty array. Each slot then gets its own empty field object, so a new message holds
    // no null entries.
    if (this.fields != null)
      for (int i = 0; i < this.fields.length; i++)
        this.fields[i] = new EmeraldMessageField();
  }


  //////////
  //
  // Structural information
  //
  //////////


  //////////
  /**
   * Number of message fields actually used by this object.
   *
   * @return The actual number of message fields used by this object.
   */
  public synchronized
    int numFields ()
  { int retVal = 0;

    // A null array counts as zero fields. Null entries inside a non-null array are still counted.
    if (this.fields != null)
      retVal = this.fields.length;

    return retVal;
  }


  //////////
  //
  // Stringification methods.
  //
  //////////
  public synchronized String headerInfo ()
  { return (this.headerInfo(numFields()));
  }

  public synchronized String headerInfo (int numFields)
  { 
    // A negative count leaves out the fields part. For example, headerInfo(-1) on message ID 5
    // with default values gives "ID=5,seq#-1,bytes=0".
    String retVal = "ID=" + this.messageID;

    if (numFields >= 0)
      retVal = retVal + ",fields=" + numFields;

    return (retVal + ",seq#" + this.sequenceNumber + ",bytes=" + this.numBytes);
  }

  public synchronized String toString ()
  {
    String vstr = "none";
    // Version bytes are decoded with the platform default charset; the default version prints as
    // "0.2".
    if (this.version != null)
      vstr = new String(this.version);

    String fstr = "invalid(0)";
    // The format byte is shown both as a character and as its numeric value, so the default sparse
    // format prints as "i(105)".
    if (this.format != eMF_InvalidEncoding) {
      byte[] fmt = new byte[1];
      fmt[0] = this.format;
      fstr = new String(fmt) + "(" + this.format + ")";
    }

    return ("EmeraldMessage(ID=" + this.messageID
	    + ",fields=" + numFields()
	    + ",seq#" + this.sequenceNumber
	    + ",bytes=" + this.numBytes
	    + ",version=" + vstr
	    + ",format=" + fstr
	    + ",timestamp=" + this.timestamp
	    + ")");
  }
   
        


  /**
   * Performa a preallocated deep copy of an EMERALD message.
   * <p>
   * A deep copy of a message requires a deep copy of its contained
   * fields, including any {@link EmeraldMessageField
   * EmeraldMessageField} objects associated with any compound
   * structured fields.
   * <p>
   * The copy is always a plain <code>EmeraldMessage</code>; the
   * version, format, sequence number, timestamp and message ID are
   * carried over.
   *
   * @return An allocated deep copy of the {@link EmeraldMessage}.
   * @exception EmeraldException Thrown if a field cannot be copied.
   *
   * @see #numFields()
   * @see EmeraldMessageField#deepCopy()
   */
  public synchronized EmeraldMessage
    deepCopy ()
    throws EmeraldException
  { int nf = this.numFields();
    // The size comes from numFields(), so a message with a null field array is copied with an
    // empty one. The two then compare differently, since a null array sorts before an empty one.
    EmeraldMessage retVal = new EmeraldMessage(nf);
    retVal.format = this.format;
    // The version array and timestamp object are shared with the original, not duplicated.
    // numBytes and encoded are not carried over, so the copy has 0 and null.
    retVal.version = this.version;
    retVal.sequenceNumber = this.sequenceNumber;
    retVal.timestamp = this.timestamp; // may be null...
    retVal.messageID = this.messageID;

    // Field order is kept, and the comparison depends on that order.
    for (int i = 0; i < nf; i++)
      retVal.fields[i] = (this.fields[i] == null) ? null : this.fields[i].deepCopy();

    return retVal;
  }


  //////////
  //
  // Individual {@link EmeraldMessageField EmeraldMessageField}
  // access.
  //
  //////////

  //////////
  /**
   * Return a reference to a specific message field by field name.
   *
   * @param name The field name of the message field to return.
   * @return The {@link EmeraldMessageField EmeraldMessageField} object associated with the
   * specified <code>name</code> value; <code>null</code> if no field
   * of the specified <code>name</code> is defined.
   *
   * @see #numFields()
   */
  public synchronized
    EmeraldMessageField findField (String name)
  { EmeraldMessageField emf = null;

    // Null entries are skipped. On duplicate names the lowest index wins.
    if (this.fields != null)
      for (int i = 0; i < this.fields.length; i++)
        if (this.fields[i] != null)
          if (this.fields[i].name.equals(name)) {
            emf = this.fields[i];
            break;
          }

    return emf;
  }

  /**
   * Find a field by name among the top-level fields, falling back to
   * a search inside field-array fields.
   */
  public synchronized
    EmeraldMessageField findSubField (String name)
  { EmeraldMessageField emf = null;

    // All top-level names are checked before any nested search, so a top-level field hides a
    // nested field of the same name.
    if (this.fields != null) {
      for (int i = 0; i < this.fields.length; i++)
	if ((this.fields[i] != null) && (this.fields[i].name.equals(name))) {
	  emf = this.fields[i];
	  break;
	}

      if (emf == null) {
	// Only field-array entries are searched, in field order, and the first hit is returned.
	for (int i = 0; i < this.fields.length; i++)
	  if ((this.fields[i] != null) && (this.fields[i].fType == eTypeFieldArray)) {
	    emf = this.fields[i].findSubField(name);
	    if (emf != null)
	      break;
	  }
      }
    }

    return emf;
  }


  //////////
  /**
   * Set the value for a specific message field by field name.
   *
   * The second argument is an <code>Object</code> that can be any
   * {@link EmeraldMessageFieldTypes EmeraldMessageFieldTypes} compatible
   * type.
   *
   * @param fieldName  Name of field the message for which to set the value.
   * @param value The new <code>Object</code> to use for the specified field.
   * @return <code>true</code> if the named field was found; <code>false</code> if no field
   * of the specified <code>name</code> was not defined or
   * initialized.
   * @exception EmeraldException Any validation errors that occur during assignment.
   *
   * @see java.lang.Object
   */
  public synchronized
    boolean setField (String fieldName, Object value)
    throws EmeraldException
  { boolean fFoundField = false;

    // A missing field leaves the message unchanged and is reported by the false return, not by an
    // exception. Exceptions come only from the assignment itself.
    EmeraldMessageField emf = this.findField(fieldName);
    if (emf != null){
      fFoundField = true;
      emf.setValue(value);
    }

    return fFoundField;
  }   /* setField */

  //////////
  /**
   * Set the value for a specific message field by field name.
   *
   * The second argument is an <code>Object</code> that can be any
   * {@link EmeraldMessageFieldTypes EmeraldMessageFieldTypes} compatible
   * type.
   *
   * @param fieldName  Name of field the message for which to set the value.
   * @param fType The intended data type of the value to be inserted.
   * @param value The new <code>Object</code> to use for the specified field.
   * @return <code>true</code> if the named field was found; <code>false</code> if no field
   * of the specified <code>name</code> was not defined or
   * initialized.
   * @exception EmeraldException Any validation errors that occur during assignment.
   *
   * @see java.lang.Object
   */
  public synchronized
    boolean setField (String fieldName, byte fType, Object value)
        throws EmeraldException
  { boolean fFoundField = false;

    // As in setField(String,Object), a missing field gives false rather than an exception.
    EmeraldMessageField emf = this.findField(fieldName);
    if ( emf != null){
      fFoundField = true;
      emf.setValue( fType, value);
    }

    return fFoundField;
  }  /* end setField() */

  //////////
  /**
   * <p>Convenience method used to add, or append, an <code>Object</code>
   * element to an array field of this message.</p>
   *
   * <p>If the specified field is not found, nothing is done; no new
   * field is created to accomodate the specified element data.</p>
   *
   * @param fieldName  Name of field the message for which to add an array element.
   * @param value  The new <code>Object</code> to use for the specified field.
   * @exception EmeraldException  Any validation errors that occur during assignment.
   *
   * @see #setField(String,Object)
   * @see EmeraldMessageField#addFieldElement(Object)
   */
  public synchronized void
    addFieldElement (String fieldName, Object value)
    throws EmeraldException
  { EmeraldMessageField emf = this.findField(fieldName);
    // A missing field is silently ignored; call findField first when the caller needs to know.
    if (emf != null)
      emf.addFieldElement(value);
  }

  //////////
  /**
   * <p>Convenience method used to set an <code>Object</code> element
   * of an array field of this message.</p>
   *
   * <p>If the specified field is not found, nothing is done.</p>
   *
   * @param fieldName  Name of field the message for which to add an array element.
   * @param index The intended index, in the field data array, for the value to be inserted
   * @param value  The new <code>Object</code> to use for the specified field.
   * @exception EmeraldException  Any validation errors that occur during assignment.
   *
   * @see #setField(String,Object)
   * @see #addFieldElement(String,Object)
   * @see EmeraldMessageField#setFieldElement(int,Object)
   */
  public synchronized void
    setFieldElement (String fieldName, int index, Object value)
    throws EmeraldException
  { EmeraldMessageField emf = this.findField(fieldName);
    if (emf != null)
      emf.setFieldElement(index, value);
  }


  //////////
  /**
   * <p>Convenience method used to add, or append, a <code>long</code>
   * element to an array field of this message.</p>
   *
   * <p>If the specified field is not found, nothing is done; no new
   * field is created to accomodate the specified element data.</p>
   *
   * @param fieldName  Name of the field in the message to add an array element.
   * @param value  The new <code>long</code> element value to use for the specified field.
   * @exception EmeraldException  Any validation errors that occur during assignment.
   *
   * @see EmeraldMessageField#addFieldElement(long)
   * @see #setFieldElement(String,int,long)
   */
  public synchronized void
    addFieldElement (String fieldName, long value)
    throws EmeraldException
  { EmeraldMessageField emf = this.findField(fieldName);
    if (emf != null)
      emf.addFieldElement(value);
  }   /* addFieldElement(String,long) */

  //////////
  /**
   * <p>Convenience method used to set a <code>long</code> element of
   * an array field of this message.</p>
   *
   * <p>If the specified field is not found, nothing is done.</p>
   *
   * @param fieldName  Name of field in the message for which to set the array element.
   * @param index The index in the field data array for which to set the element value.
   * @param value  The new <code>long</code> value to use for the specified field element.
   * @exception EmeraldException  Any validation errors that occur during assignment.
   *
   * @see #addFieldElement(String,long)
   * @see EmeraldMessageField#setFieldElement(int,long)
   */
  public synchronized void
    setFieldElement (String fieldName, int index, long value)
    throws EmeraldException
  {  EmeraldMessageField emf = this.findField(fieldName);

    if (emf != null)
      emf.setFieldElement(index, value);
  }   /* setFieldElement(String,int,long) */



  //////////
  /**
   * Return a vector view of the value of a specific message field by
   * field name.
   *
   * @param name The field name of the message field to use.
   * @return The {@link java.util.Vector Vector} view of the field value;
   * <code>null</code> if no field of the specified name exists.
   * @exception EmeraldException Any error that occurs during access.
   *
   */
  public synchronized Vector
    getFieldVector (String name)
    throws EmeraldException
  {
    Vector retVal = null;

    EmeraldMessageField emf = this.findField(name);
    if (emf != null) {
      retVal = emf.getFieldVector();
    }

    return retVal;
  }    /* getFieldVector(String) */

  //////////
  //
  // Comparison methods.  Messages are ordered by timestamp first
  // (a missing timestamp sorts first), then by message ID, then by
  // number of fields, and finally field by field.
  //
  // The actual comparison is done by the protected
  // compareWithSameClass() method, which throws an exception if
  // either message is corrupt/invalid.
  //
  //////////
  /**
   * Compare an <code>EmeraldMessage</code> to another derived from
   * the same class.
   * <p>  
   * Both messages are validated first; a validation failure is
   * reported as an {@link EmeraldRuntimeExceptionInvalidField}.
   *
   * @return A negative integer, zero, or a positive integer as this
   * object is less than, equal to, or greater than the specified
   * object.
   * @see #checkValidity()
   */
  protected int
    compareWithSameClass (Object o)
  { try {
      // Both messages are validated before any ordering, and validation may replace each version
      // array with its canonical constant, so comparing has that side effect. Any Throwable,
      // Errors included, is rethrown as an unchecked exception.
      checkValidity();
    }
    catch (Throwable cause) {
      throw new EmeraldRuntimeExceptionInvalidField("checkValidity failure: " + this, cause);
    }

    EmeraldMessage that = (EmeraldMessage)o;
    try {
      that.checkValidity();
    }
    catch (Throwable cause) {
      throw new EmeraldRuntimeExceptionInvalidField("checkValidity failure: " + that, cause);
    }


    // A null timestamp sorts before any set one. Two nulls fall through to the message ID.
    if (this.timestamp == null) {
      if (that.timestamp != null)
        return (-1);
    }
    else if (that.timestamp == null)
      return (1);
    else {
      int retVal = this.timestamp.compareTo(that.timestamp);
      if (retVal != 0)
        return retVal;
    }

    // IDs are compared rather than subtracted, because a long difference can overflow or lose its
    // sign when cut to an int.
    if (this.messageID < that.messageID)
      return (-1);

    if (this.messageID > that.messageID)
      return (1);


    // A null field array sorts before any non-null one, even an empty one.
    if (this.fields == null)
      return ((that.fields == null) ? 0 : (-1));

    if (that.fields == null)
      return (1);

    // Fewer fields sorts first, so only arrays of equal length are compared element by element.
    if (this.fields.length < that.fields.length)
      return (-1);

    if (this.fields.length > that.fields.length)
      return (1);
    
    // The first field that differs decides the order; a null field sorts before any set one.
    for (int i = 0; i < this.fields.length; i++) {
      if (this.fields[i] == null || that.fields[i] == null) {
        if (this.fields[i] != that.fields[i])
          return ((this.fields[i] == null) ? (-1) : 1);
        continue;
      }
      int retVal = this.fields[i].compareTo(that.fields[i]);
      if (retVal != 0)
        return retVal;
    }

    return 0;
  }


  //////////
  //
  // Message validation.
  //
  //////////

  //////////
  /**
   * Check object validity and normalization.
   * <p>
   * <code>checkValidity()</code> checks the message version and
   * format, replaces the version with the matching supported version
   * array, and checks the validity of every non-null field.
   *
   * @exception EmeraldException An {@link EmeraldExceptionNotSupported
   * EmeraldExceptionNotSupported} for an unsupported version or
   * format, or any error reported by a field check.
   *
   * @see EmeraldMessageField#checkValidity()
   */
  public synchronized void
    checkValidity ()
    throws EmeraldException
  { byte[] check = SupportedVersion(this.version);
    // SupportedVersion passes null through unchanged, so a null version is rejected here as
    // unsupported.
    if (check == null)
      throw new EmeraldExceptionNotSupported("Unsupported version: " + this.version);
    // Store the canonical array so that later calls to SupportedVersion match by identity without
    // comparing bytes.
    this.version = check;


    if (! SupportedFormat(this.format))
      throw new EmeraldExceptionNotSupported("Unsupported format: " + this.format);


    // Null field entries are skipped, not rejected.
    if (this.fields != null)
      for (int i = 0; i < this.fields.length; i++)
        if (this.fields[i] != null)
          this.fields[i].checkValidity();
  }     /* EmeraldMessage.checkValidity() */

  
  /**
   * Map a version to the matching entry of the supported versions.
   * <code>null</code> and the default version are returned unchanged;
   * an unsupported version yields <code>null</code>.
   */
  public static byte[] SupportedVersion(byte[] test_version)
  {
    // Identity checks come first. A null input returns null, which checkValidity treats as
    // unsupported.
    if ( (test_version == null) || (test_version == API_DEFAULT_VERSION))
      return test_version;

    for (int i = 0; i < API_SUPPORTED_VERSIONS.length; i++) {
      if (test_version == API_SUPPORTED_VERSIONS[i])
	return test_version;
    }


    // Content match for arrays built elsewhere: a fresh {'0','.','1'} returns the API_VERSION_0p1
    // constant itself. Lengths must match exactly.
    for (int i = 0; i < API_SUPPORTED_VERSIONS.length; i++) {
      byte[] supported = API_SUPPORTED_VERSIONS[i];

      if (test_version.length == supported.length) {
	boolean match = true;
	for (int ii = 0; ii < supported.length; ii++) {
	  if (supported[ii] != test_version[ii]) {
	    match = false;
	    break;
	  }
	}
	if (match)
	  return supported;
      }
    }

    // No supported version has these bytes.
    return null;
  }


  public static boolean SupportedFormat(byte test_format)
  {
    // Only the six named formats pass. eMF_InvalidEncoding (0) and any other byte fail.
    boolean retVal = ((test_format == eMF_ImplicitSparseEncoding) ||
		      (test_format == eMF_TypedSparseEncoding) ||
		      (test_format == eMF_FullSparseEncoding) ||
		      (test_format == eMF_ImplicitEncoding) ||
		      (test_format == eMF_TypedEncoding) ||
		      (test_format == eMF_FullEncoding));

    return retVal;
  }
}
