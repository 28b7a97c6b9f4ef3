/*
 * Checks that NetEvent messages are built from their templates, that a template enforces its
 * declared field count, and how the template registry stores, replaces and lists templates by
 * message ID. The NetEvent test builds the event on a fixed clock so both alert times are
 * predictable. It then edits template fields and confirms that the messages handed out are copies.
 * The registry test registers one message ID in two registries, so the static list sees templates
 * from both while instance lookups see only their own.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Templates, the template registry and the NetEvent message.
 */
public class TemplateTest implements EmeraldNetEventFields, EmeraldMessageFieldTypes
{
    public static final String version_string = "test";

    /** A clock that always tells the same time. */
    static class FixedClock implements EmeraldTimeServer
    {
        /**
         * The millisecond reading 1234005 is 1234 * 1000 + 5, built from the same two parts as the
         * timestamp.
         */
        public EmeraldTimeStamp getCurrentTime() { return new EmeraldTimeStamp(1234, 5); }
        public long currentTimeMillis() { return 1234005L; }
    }

    @Test
    public void netEventMessagesComeFromItsTemplates() throws Exception
    {
        // Because the event takes the fixed clock, alert_start and alert_gen_time both come out as
        // EmeraldTimeStamp(1234, 5).
        EmeraldNetEvent event = new EmeraldNetEvent("test", new FixedClock());

        EmeraldMessage m = event.getMessage();
        assertEquals(NetEventID, m.messageID);
        assertEquals(NetEventNumFields, m.numFields());
        // compareTo returning 0 is the equality test used for timestamps and messages throughout.
        assertEquals(0, new EmeraldTimeStamp(1234, 5).compareTo(m.findField(ENEF_alert_start).value));
        assertEquals(0, new EmeraldTimeStamp(1234, 5).compareTo(m.findField(ENEF_alert_gen_time).value));
        assertNotNull(m.findSubField(ENEF_sources));
        // The second argument picks the template by field count, here the 26-field one rather than
        // the default of NetEventNumFields fields.
        assertEquals(26, event.getMessage(NetEventID, 26).numFields());
        assertEquals(eTypeUlong, event.getMessage(NetEventID, 26).findField(ENEF_event_id).fType);

        // The form without a field count reaches both templates: the default and the 26-field
        // message below both read "sensor".
        assertTrue(event.setTemplateField(NetEventID, ENEF_observer_name, "sensor"));
        // The counted form, with an explicit type, changes only the 26-field template, so outcome
        // stays absent in the default message and reads back as 3 in the 26-field one.
        assertTrue(event.setTemplateField(NetEventID, 26, ENEF_outcome, eTypeLong, ENEF_outcome_Failed_unknown));
        assertEquals("sensor", event.getMessage().findField(ENEF_observer_name).getString());
        assertEquals("sensor", event.getMessage(NetEventID, 26).findField(ENEF_observer_name).getString());
        assertFalse(event.getMessage().findField(ENEF_outcome).isPresent);
        assertEquals(3, event.getMessage(NetEventID, 26).findField(ENEF_outcome).getNumber().intValue());

        // the copies are independent of the template
        event.getMessage().setField(ENEF_observer_name, "changed");
        // Editing the returned message does not touch the template, so a fresh getMessage still
        // reads "sensor".
        assertEquals("sensor", event.getMessage().findField(ENEF_observer_name).getString());
        // rejected values and unknown fields give false
        assertFalse(event.setTemplateField(NetEventID, ENEF_outcome, "not a number"));
        assertFalse(event.setTemplateField(NetEventID, "no_such_field", new Integer(1)));

        // the removed and replaced flags of an address are two fields
        EmeraldMessage address = new EmeraldMessage(2);
        address.fields[0] = new EmeraldMessageField(ENEF_removed, eTypeUchar);
        address.fields[1] = new EmeraldMessageField(ENEF_replaced, eTypeUchar);
        // Fields are matched by exact name, so setting replaced leaves removed unset.
        assertTrue(address.setField(ENEF_replaced, ENEF_replaced_value));
        assertFalse(address.findField(ENEF_removed).isPresent);
    }

    @Test
    public void templatesCheckTheirFieldCount() throws Exception
    {
        // The template is declared for two fields. done() throws while it holds fewer, and addEMF
        // throws once it is full.
        EmeraldTemplate t = new EmeraldTemplate(2);
        t.messageID = 9;
        t.addEMF("a", eTypeLong);
        try {
            t.done();
            fail("one field short");
        }
        catch (EmeraldException e) {
        }
        // The field-array field carries the subfield "c", which findSubField reaches from a
        // message built from the template.
        t.addEMF("b", eTypeFieldArray, new EmeraldMessageField[] { new EmeraldMessageField("c", eTypeChar) });
        t.done();
        try {
            t.addEMF("d", eTypeLong);
            fail("one field too many");
        }
        catch (EmeraldException e) {
        }

        EmeraldInterface ei = new EmeraldInterface();
        ei.addTemplate(t);
        // findTemplate takes the message ID and the field count.
        assertSame(t, ei.findTemplate(9, 2));
        assertEquals("c", ei.getMessage(9).findSubField("c").name);
    }

    @Test
    public void registryRules() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        long id = 424242;
        // The complete list is null while no template with this ID exists.
        assertNull(EmeraldTemplateRegistry.FindCompleteTemplateList(registry, id));

        EmeraldTemplate three = template(id, 3);
        EmeraldTemplate two = template(id, 2);
        registry.addTemplate(three);
        registry.addTemplate(two);
        assertSame(two, registry.findTemplate(id, 2));
        // A count of -1 asks for no particular count; here it yields the three-field template.
        assertSame(three, registry.findTemplate(id, -1));
        assertNull(registry.findTemplate(id, 4));
        assertNull(registry.findTemplate(id + 1, -1));
        // The static lookup also finds templates added to a registry instance.
        assertSame(two, EmeraldTemplateRegistry.FindTemplate(id, 2));

        EmeraldTemplate replacement = template(id, 2);
        // Adding the same ID and count again replaces the earlier template in both lookups, and
        // the list keeps one entry for it.
        registry.addTemplate(replacement);
        assertSame(replacement, registry.findTemplate(id, 2));
        assertSame(replacement, EmeraldTemplateRegistry.FindTemplate(id, 2));
        assertEquals("3,2", EmeraldTemplateRegistry.FindCompleteTemplateList(registry, id));

        EmeraldTemplateRegistry other = new EmeraldTemplateRegistry();
        other.addTemplate(template(id, 5));
        assertNull(registry.findTemplate(id, 5));
        // Each registry's own counts come first in its list, followed by counts held only by other
        // registries.
        assertEquals("3,2,5", EmeraldTemplateRegistry.FindCompleteTemplateList(registry, id));
        assertEquals("5,3,2", EmeraldTemplateRegistry.FindCompleteTemplateList(other, id));

        EmeraldTemplate bad = template(id, 6);
        // Type 99 is not a known field type, so the registry drops the template without throwing,
        // and neither lookup finds it.
        bad.fields[0].fType = (byte) 99;
        registry.addTemplate(bad);
        assertNull(registry.findTemplate(id, 6));
        assertNull(EmeraldTemplateRegistry.FindTemplate(id, 6));
    }

    /**
     * Builds a finished template whose n fields are longs named f0, f1 and so on.
     */
    private static EmeraldTemplate template(long id, int n) throws EmeraldException
    {
        EmeraldTemplate t = new EmeraldTemplate(n);
        t.messageID = id;
        for (int i = 0; i < n; i++)
            t.addEMF("f" + i, eTypeLong);
        t.done();
        return t;
    }
}
