package com.lorsalix.emerald.message;

/**
 * A message layout: named, typed fields added in order.
 * <p>
 * Messages are made from a template by a deep copy, and decoders use
 * it to supply the names and types that a format does not send.
 */

public class EmeraldTemplate extends EmeraldMessage
{
  public static final String version_string =
    "$Id: EmeraldTemplate.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /** Number of fields added so far. */
  protected int numAdded = 0;

  public EmeraldTemplate(int numFields)
  {
    super(numFields);
  }

  public synchronized void addEMF(String name, byte fType)
    throws EmeraldException
  {
    addEMF(name, fType, null);
  }

  /**
   * Fill the next field.
   *
   * @param subFields The value of a field array field, or null.
   * @exception EmeraldException When all fields are already added, or
   * the sub-fields are invalid.
   */
  public synchronized void addEMF(String name, byte fType, EmeraldMessageField[] subFields)
    throws EmeraldException
  {
    if (numAdded >= numFields())
      throw new EmeraldExceptionInvalidOperation("Template ID=" + messageID
						 + " already has " + numAdded + " fields: " + name);

    EmeraldMessageField emf = new EmeraldMessageField(name, fType);
    if (subFields != null)
      emf.setValue(subFields);
    fields[numAdded++] = emf;
  }

  /**
   * @exception EmeraldException Unless exactly numFields fields were added.
   */
  public synchronized void done()
    throws EmeraldException
  {
    if (numAdded != numFields())
      throw new EmeraldExceptionInvalidOperation("Template ID=" + messageID + " has "
						 + numAdded + " of " + numFields() + " fields");
  }
}
