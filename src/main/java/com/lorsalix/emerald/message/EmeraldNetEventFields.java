/*
 * Names, counts and enumerated values for the NetEvent message, shared as interface constants by
 * the classes that implement this interface. The string constants are the field names that the
 * NetEvent templates register. Name lookups such as findField compare against them with exact
 * equality, so spelling and case must match. Each of the two counts has to equal the number of
 * fields its template adds. The remaining constants are value sets, each grouped under the field
 * it is named after.
 */
package com.lorsalix.emerald.message;

/**
 * Network Event EMERALD field IDs, associated interface info, and field values.
 * <p>
 * The <code>EmeraldNetEventFields</code> interface provides analogs
 * to the EMERALD <code>NetEvent</code> message <code>ID</code>
 * 1349020012.
 *
 */

public interface EmeraldNetEventFields
{
  public static final String version_string =
  "$Id: EmeraldNetEventFields.java,v 2.1 2007/02/08 21:53:36 dev_b Exp $";

  //////////
  //
  // Basic characteristics, messages IDs, field sets, and field IDs
  // associated with the NetEvent message.
  //
  //////////
  public static final int NetEventID = 1349020012;
  /**
   * Sixteen top-level slots: sources and destinations live inside endpoints and are not counted,
   * so any change to the nested template's field list must change this number too.
   */
  public static final int NetEventNumFields = 16;// Array counts as just endpoints
  /**
   * Matches the 26 addEMF calls of the flat OBE template, which has no nested endpoint fields.
   */
  public static final int NetEventOBENumFields = 26;
  /**
   * Each value is the literal field name; findField matches with String.equals, so these exact
   * strings, case included, identify the fields.
   */
  public static final String ENEF_author_id = "author_id";
  public static final String ENEF_policy_id = "policy_id";
  public static final String ENEF_observer_id = "observer_id";
  public static final String ENEF_observer_name = "observer_name";
  public static final String ENEF_alert_report_ID = "alert_report_ID";
  public static final String ENEF_alert_count = "alert_count";
  public static final String ENEF_time_sanitization_flag = "time_sanitization_flag";
  public static final String ENEF_alert_gen_time = "alert_gen_time";
  public static final String ENEF_alert_start = "alert_start";
  public static final String ENEF_alert_end = "alert_end";
  public static final String ENEF_event_id = "event_id";
  public static final String ENEF_IP_protocol = "IP_protocol";
  public static final String ENEF_endpoints = "endpoints";
  public static final String ENEF_outcome = "outcome";
  public static final String ENEF_correlated_merge_policy = "correlated_merge_policy";
  public static final String ENEF_auxiliary = "auxiliary";
  /**
   * Names of the two sub-fields placed inside the endpoints field array rather than at the top
   * level.
   */
  public static final String ENEF_sources = "sources";
  public static final String ENEF_destinations = "destinations";
  public static final String ENEF_address_group = "address_group";
  public static final String ENEF_port_group = "port_group";
  public static final String ENEF_hit_count = "hit_count";
  public static final String ENEF_address = "address";
  public static final String ENEF_SHA1 = "SHA1";
  public static final String ENEF_HMAC = "HMAC";
  public static final String ENEF_PPRE = "PPRE";
  public static final String ENEF_masked = "masked";
  public static final String ENEF_removed = "removed";
  public static final String ENEF_replaced = "replaced";
  public static final String ENEF_oct_repl = "oct_repl";
  public static final String ENEF_ports = "ports";
  public static final String ENEF_port = "port"; 
  public static final String ENEF_collapsed = "collapsed";
  /**
   * Values 0 to 3 for time_sanitization_flag. Because each is created with new Integer, each is a
   * distinct object, so compare them with equals rather than ==.
   */
  public static final Integer ENEF_time_sanitization_none = new Integer(0);
  public static final Integer ENEF_time_sanitization_SHA1 = new Integer(1);
  public static final Integer ENEF_time_sanitization_RND1 = new Integer(2);
  public static final Integer ENEF_time_sanitization_RND60 = new Integer(3);
  /**
   * One-byte values for IP_protocol, which the templates type as a byte array; 1, 6 and 17 (0x11)
   * are the standard IP protocol numbers for ICMP, TCP and UDP.
   */
  public static final byte ENEF_protocol_ICMP[] = {(byte)0x01};
  public static final byte ENEF_protocol_TCP[] = {(byte)0x06};
  public static final byte ENEF_protocol_UDP[] = {(byte)0x11};
  /**
   * Values 0 to 6 for the outcome field, which both templates type as a signed 32-bit eTypeLong;
   * these are also distinct Integer objects.
   */
  public static final Integer ENEF_outcome_Success = new Integer(0);
  public static final Integer ENEF_outcome_Pending = new Integer(1);
  public static final Integer ENEF_outcome_Unknown = new Integer(2);
  public static final Integer ENEF_outcome_Failed_unknown = new Integer(3);
  public static final Integer ENEF_outcome_Failed_server_err = new Integer(4);
  public static final Integer ENEF_outcome_Failed_server_reject = new Integer(5);
  public static final Integer ENEF_outcome_Failed_client_error = new Integer(6);
  public static final Integer ENEF_replaced_value = new Integer(0);

  // OBE template fields
  public static final String ENEF_source_addr_anon_flag = "source_addr_anon_flag";
  /**
   * These twelve names are used by the OBE template in place of the nested endpoints field. There
   * are three for each direction and kind: an anonymisation flag, the values, and their hit
   * counts.
   */
  public static final String ENEF_source_addr_array = "source_addr_array";
  public static final String ENEF_source_addr_hit_array = "source_addr_hit_array";
  public static final String ENEF_source_port_anon_flag = "source_port_anon_flag";
  public static final String ENEF_source_port_array = "source_port_array";
  public static final String ENEF_source_port_hit_array = "source_port_hit_array";
  public static final String ENEF_dest_addr_anon_flag = "dest_addr_anon_flag";
  public static final String ENEF_dest_addr_array = "dest_addr_array";
  public static final String ENEF_dest_addr_hit_array = "dest_addr_hit_array";
  public static final String ENEF_dest_port_anon_flag = "dest_port_anon_flag";
  public static final String ENEF_dest_port_array = "dest_port_array";
  public static final String ENEF_dest_port_hit_array = "dest_port_hit_array";

  /**
   * Plain byte codes 0 to 5 for the address anonymisation flags, whose fields the OBE template
   * types as byte arrays.
   */
  public static final byte ENEF_addr_anon_none = (byte)0;
  public static final byte ENEF_addr_anon_SHA1 = (byte)1;
  public static final byte ENEF_addr_anon_HMAC = (byte)2;
  public static final byte ENEF_addr_anon_PPRE = (byte)3;
  public static final byte ENEF_addr_anon_RND24 = (byte)4;
  public static final byte ENEF_addr_anon_RND16 = (byte)5;

  /**
   * Boxed Byte codes for the port anonymisation flags, whose fields the OBE template types as a
   * single unsigned character (eTypeUchar).
   */
  public static final Byte ENEF_port_anon_none = new Byte((byte)0);
  public static final Byte ENEF_port_anon_RND1K = new Byte((byte)1);

}
