/*
 * Builds the NetEvent message by registering two field templates under one message ID and stamping
 * time fields on each message it produces. register_templates calls two private helpers.
 * _addNetEventTemplate nests the source and destination sub-fields under a single endpoints field.
 * _addNetEventOBETemplate spreads address and port data over 26 flat per-direction fields.
 * getMessage calls the superclass getMessage and then overwrites two timestamp fields, so every
 * message returned carries the time of that call.
 */
package com.lorsalix.emerald.message;

/**
 * Network Event EMERALD message.
 * <p>
 * The <code>EmeraldNetEvent</code> class provides an analog to the
 * EMERALD <code>NetEvent</code> message <code>ID</code> 1349020012.
 *
 */

public class EmeraldNetEvent extends EmeraldEvent
  implements EmeraldNetEventFields, EmeraldMessageFieldTypes
{
  public static final String version_string =
    "$Id: EmeraldNetEvent.java,v 2.3 2007/02/08 21:53:36 dev_b Exp $";

  /**
   * The no-argument form passes the fixed string "EmeraldNetEvent" where the other constructors
   * pass the caller's interface name.
   */
  public EmeraldNetEvent()
  {
    super("EmeraldNetEvent");
  }

  public EmeraldNetEvent(String interfaceName)
  {
    super(interfaceName);
  }

  public EmeraldNetEvent(String interfaceName, EmeraldTimeServer timeServer)
  {
    super(interfaceName, timeServer);
  }


  /**
   * Both hooks return constants from EmeraldNetEventFields; numFields gives 16, the count for the
   * nested template, not the 26 of the OBE layout.
   */
  protected int eventID() { return NetEventID; }

  protected int numFields() { return NetEventNumFields; }


  /**
   * Each template is built and registered by its own helper, so a failure while building one is
   * logged there and does not stop the other from being registered.
   */
  public void register_templates(EmeraldTemplateRegistry registry)
  {
    _addNetEventTemplate(registry);
    _addNetEventOBETemplate(registry);
  }

  public synchronized EmeraldMessage getMessage() throws EmeraldException
  {
    EmeraldMessage message = super.getMessage();
    // A null message from the superclass is returned unchanged, without stamping.
    if (message != null) {
      // Stamp both the alert start and generation time with the current time.
      EmeraldTimeStamp curTime = getCurrentTime();
      // One timestamp object goes into both fields, so start and generation time are equal.
      // setField returns false, without throwing, when a field is absent, and that result is
      // ignored here.
      message.setField(ENEF_alert_start, curTime);
      message.setField(ENEF_alert_gen_time, curTime);
    }
    return message;
  }

  private static void _addNetEventTemplate(EmeraldTemplateRegistry registry)
  {
    // Both sub-fields are field arrays themselves, giving a two-level structure in which endpoints
    // holds sources and destinations.
    EmeraldMessageField endpoints[] = new EmeraldMessageField[2];
    endpoints[0] = new EmeraldMessageField(ENEF_sources,eTypeFieldArray);
    endpoints[1] = new EmeraldMessageField(ENEF_destinations,eTypeFieldArray);

    // Sized by NetEventNumFields; the sixteen addEMF calls below match that count, with endpoints
    // taking one slot for its nested sub-fields.
    EmeraldTemplate template = new EmeraldTemplate(NetEventNumFields);
    template.messageID = NetEventID;
    // Any Throwable from adding fields, done() or addTemplate is logged against this class.
    // addTemplate sits inside the try, so a template that fails to build is never registered.
    try{
      template.addEMF(ENEF_author_id,eTypeByteArray);
      template.addEMF(ENEF_policy_id,eTypeByteArray);
      template.addEMF(ENEF_observer_id,eTypeUlong);
      template.addEMF(ENEF_observer_name,eTypeCharArray);
      template.addEMF(ENEF_alert_report_ID,eTypeUlong);
      template.addEMF(ENEF_alert_count,eTypeUlong);
      template.addEMF(ENEF_time_sanitization_flag,eTypeUlong);
      template.addEMF(ENEF_alert_gen_time,eTypeTimeStamp);
      template.addEMF(ENEF_alert_start,eTypeTimeStamp);
      template.addEMF(ENEF_alert_end,eTypeTimeStamp);
      template.addEMF(ENEF_event_id,eTypeCharArray);
      template.addEMF(ENEF_IP_protocol,eTypeByteArray); // The actual IP protocol
      template.addEMF(ENEF_endpoints,eTypeFieldArray,endpoints); // Source and destination endpoint sub-fields
      template.addEMF(ENEF_outcome,eTypeLong);  // From outcome enum
      template.addEMF(ENEF_correlated_merge_policy,eTypeMsgStringArray);
      template.addEMF(ENEF_auxiliary,eTypeFieldArray);
      template.done();
      registry.addTemplate(template);
    }
    catch (java.lang.Throwable t) {
      LogError(EmeraldNetEvent.class,t);
    }
  }

  private static void _addNetEventOBETemplate(EmeraldTemplateRegistry registry)
  {
    // The OBE layout drops policy_id and types event_id as an unsigned long instead of a character
    // array. It replaces the nested endpoints field with per-direction anonymisation flags, value
    // arrays and hit-count arrays; its 26 addEMF calls match NetEventOBENumFields.
    EmeraldTemplate template = new EmeraldTemplate(NetEventOBENumFields);
    // This is the same message ID as the nested template, so both layouts are registered for the
    // one NetEvent message type.
    template.messageID = NetEventID;
    try{
      template.addEMF(ENEF_author_id,eTypeByteArray);
      template.addEMF(ENEF_observer_id,eTypeUlong);
      template.addEMF(ENEF_observer_name,eTypeCharArray);
      template.addEMF(ENEF_alert_report_ID,eTypeUlong);
      template.addEMF(ENEF_alert_count,eTypeUlong);
      template.addEMF(ENEF_time_sanitization_flag,eTypeUlong);
      template.addEMF(ENEF_alert_gen_time,eTypeTimeStamp);
      template.addEMF(ENEF_alert_start,eTypeTimeStamp);
      template.addEMF(ENEF_alert_end,eTypeTimeStamp);
      template.addEMF(ENEF_event_id,eTypeUlong);
      template.addEMF(ENEF_IP_protocol,eTypeByteArray); // The actual IP protocol
      template.addEMF(ENEF_source_addr_anon_flag,eTypeByteArray);
      template.addEMF(ENEF_source_addr_array,eTypeMsgStringArray);
      template.addEMF(ENEF_source_addr_hit_array,eTypeUshortArray);
      template.addEMF(ENEF_source_port_anon_flag,eTypeUchar);
      template.addEMF(ENEF_source_port_array,eTypeUshortArray);
      template.addEMF(ENEF_source_port_hit_array,eTypeUshortArray);
      template.addEMF(ENEF_dest_addr_anon_flag,eTypeByteArray);
      template.addEMF(ENEF_dest_addr_array,eTypeMsgStringArray);
      template.addEMF(ENEF_dest_addr_hit_array,eTypeUshortArray);
      template.addEMF(ENEF_dest_port_anon_flag,eTypeUchar);
      template.addEMF(ENEF_dest_port_array,eTypeUshortArray);
      template.addEMF(ENEF_dest_port_hit_array,eTypeUshortArray);
      template.addEMF(ENEF_outcome,eTypeLong);
      template.addEMF(ENEF_correlated_merge_policy,eTypeMsgStringArray);
      template.addEMF(ENEF_auxiliary,eTypeFieldArray);
      template.done();
      registry.addTemplate(template);
    }
    catch (java.lang.Throwable t) {
      LogError(EmeraldNetEvent.class,t);
    }
  }
}
