package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.util.Vector;

/**
 * Templates by message ID and field count.
 * <p>
 * Every registry also records its templates in one JVM-wide table,
 * which decoders search after the caller's registry.
 */

public class EmeraldTemplateRegistry extends Logger
{
  public static final String version_string =
    "$Id: EmeraldTemplateRegistry.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /** The JVM-wide table. */
  protected static final Vector AllTemplates = new Vector();

  protected Vector templates = new Vector();

  /**
   * Add a template; it replaces one with the same ID and field count.
   * A template that fails its validity check is logged and not added.
   */
  public void addTemplate(EmeraldMessage template)
  {
    try {
      template.checkValidity();
    }
    catch (Throwable t) {
      logError("Invalid template: " + template, t);
      return;
    }
    Add(templates, template);
    Add(AllTemplates, template);
  }

  /**
   * @param numFields The field count; -1 means any.
   */
  public EmeraldMessage findTemplate(long messageID, int numFields)
  {
    return Find(templates, messageID, numFields);
  }

  public static EmeraldMessage FindTemplate(long messageID, int numFields)
  {
    return Find(AllTemplates, messageID, numFields);
  }

  /**
   * @return The field counts of the templates with this ID, in the
   * registry (may be null) and the JVM-wide table, such as "16,26";
   * null when there are none.
   */
  public static String FindCompleteTemplateList(EmeraldTemplateRegistry registry, long messageID)
  {
    Vector counts = new Vector();
    if (registry != null)
      Counts(registry.templates, messageID, counts);
    Counts(AllTemplates, messageID, counts);

    if (counts.size() == 0)
      return null;

    String retVal = "";
    for (int i = 0; i < counts.size(); i++)
      retVal += (i > 0 ? "," : "") + counts.get(i);
    return retVal;
  }

  /**
   * Set a field in every template with this ID that has it.
   *
   * @return Whether any template field took the value.
   */
  public boolean setTemplateField(long messageID, String fieldName, Object value)
  {
    return setTemplateField(messageID, -1, fieldName, (byte) -1, value);
  }

  /**
   * Set a field's type and value in the templates with this ID and
   * field count (-1: any).  A type of -1 keeps the field's type.
   *
   * @return Whether any template field took the value; a rejected
   * value is logged.
   */
  public boolean setTemplateField(long messageID, int numFields, String fieldName,
				  byte fieldType, Object value)
  {
    boolean retVal = false;
    Object[] list = templates.toArray();

    for (int i = 0; i < list.length; i++) {
      EmeraldMessage template = (EmeraldMessage) list[i];
      if (Matches(template, messageID, numFields)) {
	try {
	  retVal = template.setField(fieldName, fieldType, value) || retVal;
	}
	catch (Throwable t) {
	  logError("setTemplateField(" + messageID + "," + fieldName + ") failed: ", t);
	}
      }
    }
    return retVal;
  }

  private static boolean Matches(EmeraldMessage template, long messageID, int numFields)
  {
    return (template.messageID == messageID &&
	    (numFields < 0 || template.numFields() == numFields));
  }

  private static void Add(Vector list, EmeraldMessage template)
  {
    synchronized (list) {
      for (int i = 0; i < list.size(); i++) {
	if (Matches((EmeraldMessage) list.get(i), template.messageID, template.numFields())) {
	  list.set(i, template);
	  return;
	}
      }
      list.add(template);
    }
  }

  private static EmeraldMessage Find(Vector list, long messageID, int numFields)
  {
    synchronized (list) {
      for (int i = 0; i < list.size(); i++) {
	EmeraldMessage template = (EmeraldMessage) list.get(i);
	if (Matches(template, messageID, numFields))
	  return template;
      }
    }
    return null;
  }

  private static void Counts(Vector list, long messageID, Vector counts)
  {
    synchronized (list) {
      for (int i = 0; i < list.size(); i++) {
	EmeraldMessage template = (EmeraldMessage) list.get(i);
	Integer count = new Integer(template.numFields());
	if (template.messageID == messageID && !counts.contains(count))
	  counts.add(count);
      }
    }
  }
}
