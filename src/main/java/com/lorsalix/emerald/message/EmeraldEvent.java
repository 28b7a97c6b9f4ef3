package com.lorsalix.emerald.message;

/**
 * An interface for one kind of event message.
 * <p>
 * Subclasses name the event's message ID and field count and register
 * its templates; the constructor registers them with the interface's
 * own registry, and <code>getMessage()</code> returns a copy of the
 * event's template.
 */

public abstract class EmeraldEvent extends EmeraldInterface
{
  public static final String version_string =
    "$Id: EmeraldEvent.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldEvent(String interfaceName)
  {
    this(interfaceName, null);
  }

  public EmeraldEvent(String interfaceName, EmeraldTimeServer timeServer)
  {
    super(interfaceName, timeServer);
    register_templates(get_registry());
  }

  protected abstract int eventID();

  protected abstract int numFields();

  public abstract void register_templates(EmeraldTemplateRegistry registry);

  public synchronized EmeraldMessage getMessage()
    throws EmeraldException
  {
    return getMessage(eventID(), numFields());
  }
}
