/*
 * Exercises the message model through JUnit: sample builds a four-field message that one test
 * queries, deep-copies, sorts and prints, and the other tests check type inference and conversion,
 * the exceptions for bad values, types, indexes and formats, and the ordering of fields, value
 * classes and messages. The tests share no state; each builds its own messages, and sample takes
 * the timestamp seconds so that two otherwise equal messages differ only in time.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/**
 * Building, validating, converting, comparing, copying and printing
 * messages and their fields.
 */
public class MessageTest implements EmeraldMessageFieldTypes
{
    /**
     * Builds four fields covering type inference, IP text, a byte vector and a nested field array,
     * with the nanoseconds fixed at 5. The setFieldElement after the two adds replaces index 0, so
     * the byte vector ends as 10, 255.
     */
    private static EmeraldMessage sample(long seconds) throws EmeraldException
    {
        EmeraldMessage m = new EmeraldMessage(4);
        m.messageID = 77;
        m.timestamp = new EmeraldTimeStamp(seconds, 5);
        // Type -1 asks the field to infer its type from the value; 200 fits an unsigned char,
        // which the test expects to be held as a Short.
        m.fields[0] = new EmeraldMessageField("count", (byte) -1, new Integer(200));
        m.fields[1] = new EmeraldMessageField("host", eTypeIPAddr, "10.1.2.3");
        m.fields[2] = new EmeraldMessageField("bytes", eTypeByteArray);
        m.fields[3] = new EmeraldMessageField("nest", eTypeFieldArray);
        m.addFieldElement("bytes", 1L);
        m.addFieldElement("bytes", 255L);
        m.setFieldElement("bytes", 0, 10L);
        m.addFieldElement("nest", new EmeraldMessageField("inner", eTypeCharArray, "deep"));
        return m;
    }

    @Test
    public void buildCopySortAndPrint() throws Exception
    {
        EmeraldMessage m = sample(100);

        assertEquals(eTypeUchar, m.findField("count").fType);
        assertEquals(new Short((short) 200), m.findField("count").value);
        assertEquals("10.1.2.3", m.findField("host").getValueString());
        // Byte elements print as two-digit lowercase hex, so 10 and 255 give 0a and ff.
        assertEquals("[0a, ff]", m.findField("bytes").getValueString());
        assertEquals(Arrays.asList(new Object[] { new Short((short) 10), new Short((short) 255) }),
                     m.getFieldVector("bytes"));
        // findField searches only top-level fields, while findSubField also reaches into the
        // nested field array.
        assertNull(m.findField("inner"));
        assertEquals("deep", m.findSubField("inner").getString());
        // An unknown name makes setField return false instead of throwing.
        assertFalse(m.setField("missing", new Integer(1)));

        EmeraldMessage copy = m.deepCopy();
        assertEquals(0, copy.compareTo(m));
        // Changing the copy's nested field must leave the original untouched, so deepCopy has to
        // copy into nested arrays as well.
        copy.findSubField("inner").setValue("other");
        assertEquals("deep", m.findSubField("inner").getString());
        assertTrue(copy.compareTo(m) != 0);

        EmeraldMessage later = sample(101);
        EmeraldMessage[] list = { later, m };
        // Messages that differ only in timestamp sort by time, so 100 s comes before 101 s.
        Arrays.sort(list);
        assertSame(m, list[0]);

        // 100 seconds after the epoch prints as 00:01:40, and the 5 nanoseconds are padded to nine
        // digits.
        assertTrue(m.toString().indexOf("timestamp=1970/01/01 00:01:40.000000005 UTC") > 0);
        assertTrue(m.findField("nest").toString().indexOf("inner, isPresent, type=CharArray, value=deep") > 0);
    }

    @Test
    public void typesAreInferredAndConverted() throws Exception
    {
        // Each row pairs a value with its expected inferred type. Non-negative numbers get the
        // narrowest unsigned type that fits (255 gives uchar, 256 ushort, 70000 ulong), negatives
        // the narrowest signed one, and a plain Object gives -1.
        Object[][] cases = {
            { new Integer(255), new Byte(eTypeUchar) },
            { new Integer(256), new Byte(eTypeUshort) },
            { new Long(70000), new Byte(eTypeUlong) },
            { new Integer(-1), new Byte(eTypeChar) },
            { new Integer(-200), new Byte(eTypeShort) },
            { new Integer(-40000), new Byte(eTypeLong) },
            { new Float(1), new Byte(eTypeFloat) },
            { "text", new Byte(eTypeCharArray) },
            { new Date(), new Byte(eTypeTimeStamp) },
            { new long[] { 1 }, new Byte(eTypeLongArray) },
            { new Vector(Arrays.asList(new Object[] { "a", "b" })), new Byte(eTypeMsgStringArray) },
            { new Object(), new Byte((byte) -1) },
        };
        for (int i = 0; i < cases.length; i++)
            assertEquals("case " + i, ((Byte) cases[i][1]).byteValue(),
                         EmeraldMessageField.GetTypeFromValue(cases[i][0]));

        EmeraldMessageField f = new EmeraldMessageField("f", eTypeLongArray, new long[] { 1, 2 });
        // A long array given for a long-array field is expected to be held as int[].
        assertTrue(f.value instanceof int[]);
        // A Long given for a timestamp is read as milliseconds, so 1500 becomes 1 s plus 500000000
        // ns.
        f.setValue(eTypeTimeStamp, new Long(1500));
        assertEquals(0, new EmeraldTimeStamp(1, 500000000).compareTo(f.value));
        f.setValue(eTypeIPAddr, InetAddress.getByName("127.0.0.1"));
        assertEquals("127.0.0.1", f.value.toString());
        // Strings and byte arrays are both accepted as string-array elements, and both print as
        // text.
        f.setValue(eTypeMsgStringArray, new Vector(Arrays.asList(new Object[] { "x", "y".getBytes() })));
        assertEquals("[x, y]", f.getValueString());
        f.setValue(null);
        assertFalse(f.isPresent);

        // a list of numbers is inferred as the array of its first element's type
        EmeraldMessageField list = new EmeraldMessageField("l", (byte) -1,
            new Vector(Arrays.asList(new Object[] { new Integer(3), new Integer(7) })));
        // 3 and 7 each infer as uchar, so the list becomes a uchar array and prints as hex.
        assertEquals(eTypeUcharArray, list.fType);
        assertEquals("[03, 07]", list.getValueString());
    }

    @Test
    public void badValuesAreRejected() throws Exception
    {
        EmeraldMessageField f = new EmeraldMessageField("f", eTypeUchar, new Integer(7));
        try {
            // 256 is one past the unsigned char range. The exception message must name the field,
            // and the failed set leaves the field cleared rather than still holding 7.
            f.setValue(new Integer(256));
            fail("out of range");
        }
        catch (EmeraldExceptionValueCast e) {
            assertTrue(e.getMessage().indexOf("f") >= 0);
        }
        assertFalse(f.isPresent);
        assertNull(f.value);

        try {
            new EmeraldMessageField("ip", eTypeIPAddr, new Integer(1));
            fail("not an address");
        }
        catch (EmeraldException e) {
        }
        try {
            // 40 is expected to be no known type code.
            f.setValue((byte) 40, new Integer(1));
            fail("bad type");
        }
        catch (EmeraldExceptionBadType e) {
        }
        try {
            // Element operations on a scalar field throw EmeraldExceptionNotVector.
            f.addFieldElement(1L);
            fail("scalar");
        }
        catch (EmeraldExceptionNotVector e) {
        }

        EmeraldMessageField v = new EmeraldMessageField("v", eTypeShortArray, new short[] { 1 });
        try {
            // Index 3 on a one-element vector fails, and the exception carries the bad index.
            v.setFieldElement(3, 2L);
            fail("index");
        }
        catch (EmeraldExceptionIndexError e) {
            assertEquals(3, e.index);
        }
        try {
            // 70000 does not fit a short, so the add fails and the vector keeps its single
            // element.
            v.addFieldElement(70000L);
            fail("range");
        }
        catch (EmeraldExceptionValueCast e) {
        }
        assertEquals(1, v.getFieldVectorLen());

        EmeraldMessage m = new EmeraldMessage(1);
        // An unsupported format byte fails checkValidity, and compareTo then throws a runtime
        // exception instead of ordering the message.
        m.format = (byte) 'x';
        try {
            m.checkValidity();
            fail("format");
        }
        catch (EmeraldExceptionNotSupported e) {
        }
        try {
            m.compareTo(new EmeraldMessage(1));
            fail("invalid message compared");
        }
        catch (EmeraldRuntimeExceptionInvalidField e) {
        }
    }

    @Test
    public void comparisonRules() throws Exception
    {
        EmeraldMessageField absent = new EmeraldMessageField("a", eTypeLong);
        EmeraldMessageField present = new EmeraldMessageField("a", eTypeLong, new Integer(-5));
        EmeraldMessageField bigger = new EmeraldMessageField("a", eTypeLong, new Integer(3));
        // A field without a value sorts before one with a value, and values compare numerically
        // (-5 before 3). The name outranks the value, so b holding 1 sorts after a holding 3.
        assertTrue(absent.compareTo(present) < 0);
        assertTrue(present.compareTo(bigger) < 0);
        assertTrue(new EmeraldMessageField("b", eTypeLong, new Integer(1)).compareTo(bigger) > 0);

        // Char arrays compare as unsigned bytes, with a prefix first: 0x80 sorts above z, and ab
        // sorts before abc.
        assertTrue(new EmeraldCharArray("ab").compareTo(new EmeraldCharArray("abc")) < 0);
        assertTrue(new EmeraldCharArray(new byte[] { (byte) 0x80 })
                   .compareTo(new EmeraldCharArray("z")) > 0);
        assertTrue(new EmeraldIPAddr("10.0.0.2").compareTo(new EmeraldIPAddr("9.0.0.3")) > 0);
        // Timestamps compare seconds first and nanoseconds only on a tie.
        assertTrue(new EmeraldTimeStamp(1, 9).compareTo(new EmeraldTimeStamp(2, 0)) < 0);
        assertTrue(new EmeraldTimeStamp(1, 9).compareTo(new EmeraldTimeStamp(1, 10)) < 0);
        assertEquals("0a:0b:0c:0d:0e:ff",
                     new EmeraldEtherAddr(new byte[] { 10, 11, 12, 13, 14, -1 }).toString());

        // A message with no timestamp sorts before a stamped one, fewer fields sort before more,
        // and a template sorts after a plain message of the same size.
        EmeraldMessage noStamp = new EmeraldMessage(0);
        EmeraldMessage stamped = new EmeraldMessage(0);
        stamped.timestamp = new EmeraldTimeStamp(0, 0);
        assertTrue(noStamp.compareTo(stamped) < 0);
        EmeraldMessage moreFields = new EmeraldMessage(1);
        assertTrue(noStamp.compareTo(moreFields) < 0);
        assertTrue(new EmeraldTemplate(0).compareTo(noStamp) > 0);
    }
}
