/*
 * Tests that a message encoded by the binary encoder decodes back to an equal message through
 * EmeraldCodecs' decoder, either alone or through an interface's own registry. Most tests build a
 * registry, register a template, fill a deep copy of it, and pass it through the encoder and
 * decoder. They then check the returned EmeraldDecodeStatus: its state, and its count of bytes
 * counted from the buffer's mark. Encode results are also compared byte for byte, because
 * compareTo does not cover every header byte. Each test uses its own registry, but the message IDs
 * are kept apart because template lookup can go through a table shared across the JVM.
 */
package com.lorsalix.emerald.message;

import static com.lorsalix.emerald.message.EmeraldDecodeStatus.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The binary codec: round trips in the six formats, v0.2 name
 * references, the decode status of truncated, template-less and
 * garbled bytes, dense formats refusing an absent field, and sparse
 * formats sending one absent over a template value.
 */
public class CodecTest implements EmeraldMessageFieldTypes
{
    /** Templates are JVM-wide, so these IDs are used by no other test. */
    static final long RichID = 0x7E5C0D01L;
    static final long SmallID = 0x7E5C0D02L;
    static final long SiteID = 0x7E5C0D03L;
    static final long UnknownID = 0x7E5C0DFFL;

    /** The eMF_* formats: dense, then sparse. */
    static final byte[] Formats = { 'I', 'T', 'F', 'i', 't', 'f' };

    /** Field i has type i + 1: every type from char to msg string array. */
    static final String[] Names = {
        "char", "short", "long", "uchar", "ushort", "ulong", "float", "double", "time", "ip",
        "ether", "endpoints", "text", "shorts", "longs", "uchars", "ushorts", "ulongs",
        "floats", "doubles", "times", "ips", "ethers", "strings" };

    /**
     * Values are in Names order, so values()[i] fits field type i + 1; signed and unsigned numbers
     * sit near their type limits, such as 4000000000 for ulong and 4294967295 in the ulong array.
     */
    static Object[] values() throws EmeraldException
    {
        EmeraldTimeStamp ts = new EmeraldTimeStamp(1170000000L, 123456789L);
        EmeraldIPAddr ip = new EmeraldIPAddr(new byte[] { 10, 1, 2, (byte) 254 });
        EmeraldEtherAddr eth = new EmeraldEtherAddr(new byte[] { 0, 0x1b, 0x21, 5, 6, (byte) 0xfe });
        return new Object[] {
            new Byte((byte) -5), new Short((short) -300), new Integer(-70000),
            new Short((short) 250), new Integer(65000), new Long(4000000000L),
            new Float(1.5f), new Double(-2.25e100), ts, ip, eth, endpoints(), "text",
            new short[] { -1, 2 }, new int[] { -3, 100000 }, new short[] { 0, 255 },
            new int[] { 65535 }, new long[] { 4294967295L, 0 }, new float[] { 0.5f },
            new double[] { 1e-300, 3 }, new EmeraldTimeStamp[] { ts, new EmeraldTimeStamp(0, 1) },
            new EmeraldIPAddr[] { ip }, new EmeraldEtherAddr[] { eth },
            new EmeraldCharArray[] { new EmeraldCharArray("a"), new EmeraldCharArray("") } };
    }

    /** Two "endpoint" field arrays, each of an "addr" and a "port": names repeat. */
    static EmeraldMessageField[] endpoints() throws EmeraldException
    {
        // Both entries use the same names "endpoint", "addr" and "port", so the v0.2 test can
        // check that repeated names are sent as references.
        EmeraldMessageField[] retVal = new EmeraldMessageField[2];
        for (int i = 0; i < 2; i++) {
            EmeraldMessageField[] sub = {
                new EmeraldMessageField("addr", eTypeIPAddr, new byte[] { 10, 0, 0, (byte) i }),
                new EmeraldMessageField("port", eTypeUshort, new Integer(8000 + i)) };
            retVal[i] = new EmeraldMessageField("endpoint", eTypeFieldArray, sub);
        }
        return retVal;
    }

    /** Register the RichID template and fill a message made from it. */
    static EmeraldMessage richMessage(EmeraldTemplateRegistry registry) throws EmeraldException
    {
        // The template's capacity is the field count, 24, and the decoder later looks the template
        // up by that count as well as by RichID.
        EmeraldTemplate template = new EmeraldTemplate(Names.length);
        template.messageID = RichID;
        for (int i = 0; i < Names.length; i++)
            template.addEMF(Names[i], (byte) (i + 1));
        template.done();
        registry.addTemplate(template);

        // The message is filled from a deep copy of the looked-up template, so the registered
        // template keeps no values; setField must accept each value, or the test fails here.
        EmeraldMessage m = registry.findTemplate(RichID, Names.length).deepCopy();
        Object[] values = values();
        for (int i = 0; i < Names.length; i++)
            assertTrue(m.setField(Names[i], values[i]));
        m.timestamp = new EmeraldTimeStamp(1170000001L, 5L);
        return m;
    }

    /**
     * The prefix gives two templates with the same ID and field count but different field names,
     * which lets the interface test show which registry did the decoding.
     */
    static EmeraldTemplate smallTemplate(String prefix) throws EmeraldException
    {
        EmeraldTemplate retVal = new EmeraldTemplate(2);
        retVal.messageID = SmallID;
        retVal.addEMF(prefix + "count", eTypeUlong);
        retVal.addEMF(prefix + "text", eTypeCharArray);
        return retVal;
    }

    static EmeraldDecodeStatus decode(byte[] bytes, EmeraldTemplateRegistry registry)
        throws EmeraldException
    {
        // Each call gets a new decoder with a null argument and a buffer over the whole array, so
        // the mark starts at 0 and counts start at byte 0.
        return EmeraldCodecs.NewDecoder(null).decodeMessage(new EmeraldCodecBuffer(bytes), registry);
    }

    /**
     * The status text is the assert message, so a failure shows the whole decode status rather
     * than only the mismatched number.
     */
    static void assertStatus(int state, int count, EmeraldDecodeStatus st)
    {
        assertEquals(st.toString(), state, st.get_state());
        assertEquals(st.toString(), count, st.get_count());
    }

    @Test
    public void testInterfaceDecodesWithItsRegistry() throws Exception
    {
        EmeraldInterface iface = new EmeraldInterface("codec");
        iface.addTemplate(smallTemplate("mine-"));
        EmeraldMessage m = iface.getMessage(SmallID);
        m.setField("mine-count", new Long(7));
        m.setField("mine-text", "hello");
        m.timestamp = new EmeraldTimeStamp(1170000002L, 0L);
        byte[] bytes = EmeraldCodecs.NewEncoder(null).encodeMessage(m);

        // Another registry's template of the same ID and count now wins the JVM-wide table.
        new EmeraldTemplateRegistry().addTemplate(smallTemplate("other-"));
        // Decoding through the interface still gives the "mine-" fields, because the interface
        // decodes with its own registry.
        assertEquals(0, m.compareTo(iface.decodeMessage(bytes)));
        // One byte short, the interface returns null instead of a partial message or a status.
        assertNull(iface.decodeMessage(Arrays.copyOf(bytes, bytes.length - 1)));
    }

    @Test
    public void testSixFormatsRoundTrip() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        EmeraldMessage m = richMessage(registry);
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);

        // Each format must encode to non-null bytes, decode with StatusOk across every byte,
        // compare equal, and encode again to exactly the same bytes.
        for (int i = 0; i < Formats.length; i++) {
            m.format = Formats[i];
            byte[] bytes = encoder.encodeMessage(m);
            assertNotNull("format " + (char) m.format, bytes);
            EmeraldDecodeStatus st = decode(bytes, registry);
            assertStatus(StatusOk, bytes.length, st);
            assertEquals("format " + (char) m.format, 0, m.compareTo(st.message));
            // compareTo skips version, format and sequence number; the bytes do not.
            assertArrayEquals(bytes, encoder.encodeMessage(st.message));
        }
    }

    @Test
    public void testVersion0p2SendsRepeatedNamesByReference() throws Exception
    {
        EmeraldMessage m = new EmeraldMessage();
        m.messageID = UnknownID;
        m.format = EmeraldMessage.eMF_FullEncoding;
        m.timestamp = new EmeraldTimeStamp(1L, 2L);
        m.fields = endpoints();
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);

        // The first encoding uses the message's default version; the length check below shows that
        // this version writes repeated names as references.
        byte[] v2 = encoder.encodeMessage(m);
        // The digest is per message: a second encoding sends the names again.
        assertArrayEquals(v2, encoder.encodeMessage(m));
        // At API_VERSION_0p1 every name is written in full, so v1 is longer by the name lengths 8
        // + 4 + 4.
        m.version = API_VERSION_0p1;
        byte[] v1 = encoder.encodeMessage(m);

        // The second "endpoint", "addr" and "port" are 2-byte references.
        assertEquals(v1.length - 8 - 4 - 4, v2.length);
        // Header, "endpoint" 2+8 type 1 count 2, "addr" 2+4+1+4, "port" 2+4+1+2: index 0.
        int at = EmeraldBinaryDecoder.HeaderLength + 13 + 11 + 9;
        assertEquals(0x80, v2[at] & 0xff);
        assertEquals(0, v2[at + 1]);

        byte[][] both = { v1, v2 };
        for (int i = 0; i < both.length; i++) {
            // A null registry is enough here: eMF_FullEncoding needs no template, which is also
            // why UnknownID can decode.
            EmeraldDecodeStatus st = decode(both[i], null);
            assertStatus(StatusOk, both[i].length, st);
            assertEquals(0, m.compareTo(st.message));
            // The decoded version is copied back so the next encoding uses the version each byte
            // array was written with; without this, v2 would be encoded again at 0.1.
            m.version = st.message.version;
            assertArrayEquals(both[i], encoder.encodeMessage(m));
        }
    }

    @Test
    public void testTruncatedOrGarbledBuffer() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        EmeraldMessage m = richMessage(registry);
        byte[] bytes = EmeraldCodecs.NewEncoder(null).encodeMessage(m);
        int header = EmeraldBinaryDecoder.HeaderLength;

        // With one byte fewer than a header, the count asks for the full header length, since the
        // size field cannot be read yet.
        assertStatus(StatusNeedMore, header, decode(Arrays.copyOf(bytes, header - 1), registry));
        // Once the header is present, the count is the whole message length, taken from its size
        // field, not just one more byte.
        assertStatus(StatusNeedMore, bytes.length,
                     decode(Arrays.copyOf(bytes, bytes.length - 1), registry));

        // Two messages and a spare byte; counts are from the mark.
        byte[] two = Arrays.copyOf(bytes, 2 * bytes.length + 1);
        System.arraycopy(bytes, 0, two, bytes.length, bytes.length);
        EmeraldCodecBuffer buffer = new EmeraldCodecBuffer(two);
        buffer.mark = bytes.length;
        EmeraldDecoder decoder = EmeraldCodecs.NewDecoder(null);
        EmeraldDecodeStatus st = decoder.decodeMessage(buffer, registry);
        assertStatus(StatusOk, bytes.length, st);
        assertEquals(0, m.compareTo(st.message));
        // A length of 2L + 1 - 2 = 2L - 1 leaves L - 1 bytes after offset L, so decoding from that
        // mark reports NeedMore for the full L bytes.
        buffer.length = two.length - 2;
        assertStatus(StatusNeedMore, bytes.length, decoder.decodeMessage(buffer, registry));

        // An unknown version (byte 0) or format (byte 3) is no message at all.
        int[] at = { 0, 3 };
        for (int i = 0; i < at.length; i++) {
            byte[] bad = (byte[]) bytes.clone();
            bad[at[i]] = 'x';
            st = decode(bad, registry);
            assertEquals(st.toString(), StatusException, st.get_state());
            // The failure is an exception status, not NeedMore or SkipFail; its text must contain
            // "Unsupported" for both the version byte and the format byte.
            assertTrue(st.toString(), st.failure.getMessage().indexOf("Unsupported") >= 0);
        }

        // Nor is one whose size (bytes 16 to 19) is less than its header.
        EmeraldMessage empty = new EmeraldMessage(0);
        empty.format = EmeraldMessage.eMF_FullEncoding;
        byte[] small = EmeraldCodecs.NewEncoder(null).encodeMessage(empty);
        small[19] = 5;
        // A size below the header is refused as an exception instead of being waited on as
        // NeedMore.
        assertEquals(StatusException, decode(small, registry).get_state());
    }

    @Test
    public void testMissingTemplateSkipsMessage() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        richMessage(registry);
        // The one-field message cannot match the 24-field RichID template, and UnknownID is in no
        // registry, which gives the two diagnostic texts.
        EmeraldMessage m = new EmeraldMessage(1);
        m.fields[0] = new EmeraldMessageField("x", eTypeLong, new Integer(1));
        m.timestamp = new EmeraldTimeStamp(3L, 4L);
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);
        long[] ids = { RichID, UnknownID };
        String[] diags = { "Same ID but different numFields: " + Names.length, "None in registry." };

        for (int i = 0; i < ids.length; i++) {
            m.messageID = ids[i];
            for (int f = 0; f < Formats.length; f++) {
                m.format = Formats[f];
                byte[] bytes = encoder.encodeMessage(m);
                EmeraldDecodeStatus st = decode(bytes, registry);
                if (m.format == 'F'  ||  m.format == 'f') {
                    // Self-describing formats need no template.
                    assertStatus(StatusOk, bytes.length, st);
                    assertEquals(0, m.compareTo(st.message));
                } else {
                    // The dense formats I, T and the sparse i, t report SkipFail with the full
                    // length counted, so the caller can step past the whole message.
                    assertStatus(StatusSkipFail, bytes.length, st);
                    assertTrue(st.toString(), st.failure.getMessage().startsWith("Message format="
                        + (char) m.format + " requires a template: " + diags[i]));
                }
            }
        }
    }

    @Test
    public void testDenseFormatsRefuseAbsentField() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);

        // A top-level field, then a nested one of type None: no bytes, only the rule refuses it.
        for (int absent = 0; absent < 2; absent++) {
            // A new message is built for each pass, because the first pass empties "uchar" and
            // only the second should empty the nested "port".
            EmeraldMessage m = richMessage(registry);
            if (absent == 0)
                m.findField("uchar").setValue(null);
            else
                m.findSubField("port").setValue(eTypeNone, null);

            for (int f = 0; f < Formats.length; f++) {
                m.format = Formats[f];
                byte[] bytes = encoder.encodeMessage(m);
                // Upper-case formats are the dense ones, and encodeMessage returns null instead of
                // throwing; the sparse ones must encode the absent field and decode it back equal.
                if (Character.isUpperCase((char) m.format)) {
                    assertNull("format " + (char) m.format, bytes);
                } else {
                    EmeraldDecodeStatus st = decode(bytes, registry);
                    assertStatus(StatusOk, bytes.length, st);
                    assertEquals(0, m.compareTo(st.message));
                }
            }
        }
    }

    @Test
    public void testClearedTemplateFieldDecodesAbsentAndNull() throws Exception
    {
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        EmeraldTemplate template = new EmeraldTemplate(1);
        template.messageID = SiteID;
        template.addEMF("site", eTypeCharArray);
        // The registered template carries "hq", while the sent copy holds null, so a decoder that
        // filled absent fields from the template would wrongly produce "hq".
        assertTrue(template.setField("site", "hq"));
        registry.addTemplate(template);
        EmeraldMessage m = registry.findTemplate(SiteID, 1).deepCopy();
        assertTrue(m.setField("site", null));
        m.timestamp = new EmeraldTimeStamp(5L, 6L);
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);

        // The sparse formats i, t and f.
        for (int f = 3; f < Formats.length; f++) {
            m.format = Formats[f];
            EmeraldMessage decoded = decode(encoder.encodeMessage(m), registry).message;
            EmeraldMessageField site = decoded.findField("site");
            // The field comes back both not present and with a null value, not with the template's
            // "hq".
            assertFalse("format " + (char) m.format, site.isPresent);
            assertNull("format " + (char) m.format, site.value);
            // It can be sent on.
            decoded.checkValidity();
            assertNotNull(encoder.encodeMessage(decoded));
        }
    }
}
