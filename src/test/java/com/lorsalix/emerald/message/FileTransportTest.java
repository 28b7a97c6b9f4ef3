/*
 * Tests files used as message transports: interfaces write messages to a file as output, and other
 * interfaces read that file as input. Every interface registers the same FileID template and is
 * kept in a list, so messages built by the first one decode in any reader, and the After method
 * shuts each one down. A writer is shut down before its file is read. Non-live reads wait until
 * the interface has no inputs left, while live reads poll the handler's list until it is long
 * enough. Received messages are compared in order with compareTo.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files as transports: what one interface writes, another reads back
 * in order; append, live files, a file with a message that cannot be
 * decoded, and a missing file.
 */
public class FileTransportTest implements EmeraldMessageFieldTypes
{
    /** Templates are JVM-wide, so these IDs are used by no other test. */
    static final long FileID = 0x7E5F1E01L;
    /**
     * No interface registers this ID, so a message carrying it cannot be decoded from the file.
     */
    static final long UnknownID = 0x7E5F1EFFL;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every interface made, shut down after each test. */
    Vector interfaces = new Vector();

    @Before
    public void makeInterface() throws EmeraldException
    {
        newInterface("maker");
    }

    /**
     * Readers left open by a failed assertion are shut down here as well, each with a 1000
     * argument.
     */
    @After
    public void shutdownInterfaces()
    {
        for (int i = 0; i < interfaces.size(); i++)
            ((EmeraldInterface) interfaces.get(i)).shutdown(1000);
    }

    /**
     * The template must be added to every interface, writers and readers alike, because the file
     * carries only encoded bytes.
     */
    EmeraldInterface newInterface(String name) throws EmeraldException
    {
        EmeraldInterface retVal = new EmeraldInterface(name);
        EmeraldTemplate template = new EmeraldTemplate(2);
        template.messageID = FileID;
        template.addEMF("n", eTypeUlong);
        template.addEMF("text", eTypeCharArray);
        retVal.addTemplate(template);
        interfaces.add(retVal);
        return retVal;
    }

    EmeraldMessage message(int n) throws EmeraldException
    {
        // Element 0 is always the "maker" interface from the Before method; n also sets the text
        // and the timestamp, so messages differ in every field.
        EmeraldMessage retVal = ((EmeraldInterface) interfaces.get(0)).getMessage(FileID);
        retVal.setField("n", new Long(n));
        retVal.setField("text", "message " + n);
        retVal.timestamp = new EmeraldTimeStamp(1170000000L + n, 0L);
        return retVal;
    }

    /** Send messages first .. first + count - 1 to a file, and close it. */
    Vector write(File file, boolean append, int first, int count) throws EmeraldException
    {
        Vector retVal = new Vector();
        EmeraldInterface out = newInterface("writer");
        out.addOutputFile(file.getPath(), append);
        for (int n = first; n < first + count; n++) {
            retVal.add(message(n));
            // With one output file added, the test expects each send to return 1.
            assertEquals(1, out.sendMessage((EmeraldMessage) retVal.lastElement()));
        }
        // The writer is shut down before returning, so the file is finished and closed before any
        // reader opens it.
        out.shutdown(5000);
        return retVal;
    }

    /** An interface whose handler adds each message it gets to the list. */
    EmeraldInterface reader(final Vector list) throws EmeraldException
    {
        EmeraldInterface retVal = newInterface("reader");
        retVal.addHandler(new EmeraldMessageDispatch() {
            public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source)
            {
                list.add(message);
            }
        });
        return retVal;
    }

    /** Read a file that is not live: its input stops at the end. */
    Vector readAll(File file, EmeraldSkipNotifier notifier) throws EmeraldException
    {
        Vector retVal = new Vector();
        EmeraldInterface in = reader(retVal);
        in.setSkipNotifier(notifier);
        in.addInputFile(file.getPath());
        // A non-live file input ends at end of file, so the interface must reach zero inputs
        // within the wait.
        assertEquals(0, in.waitForNoInputs(20, 500));
        return retVal;
    }

    static void waitForSize(Vector list, int size)
    {
        // The poll stops when the list is long enough, or after 500 waits of 20, and then leaves
        // the size check to the asserts.
        for (int i = 0; i < 500 && list.size() < size; i++)
            EmeraldTransport.wait_for(20);
    }

    static void assertMessages(Vector sent, Vector got)
    {
        assertEquals(sent.size(), got.size());
        for (int i = 0; i < sent.size(); i++)
            assertEquals("message " + i, 0, ((EmeraldMessage) sent.get(i)).compareTo(got.get(i)));
    }

    @Test
    public void testFileCarriesMessagesInOrder() throws Exception
    {
        File file = folder.newFile();
        Vector sent = write(file, false, 0, 3);
        assertMessages(sent, readAll(file, null));
    }

    @Test
    public void testAppendKeepsEarlierMessages() throws Exception
    {
        File file = folder.newFile();
        Vector sent = write(file, false, 0, 2);
        // The second write appends, so the expected list is messages 0, 1 and 2 in that order.
        sent.addAll(write(file, true, 2, 1));
        assertMessages(sent, readAll(file, null));

        // Without append the file starts again.
        assertMessages(write(file, false, 5, 1), readAll(file, null));
    }

    @Test
    public void testLiveFileDeliversAppendedMessages() throws Exception
    {
        File file = folder.newFile();
        Vector sent = write(file, false, 0, 1);
        Vector got = new Vector();
        EmeraldInterface in = reader(got);
        in.addInputFile(file.getPath(), true);
        waitForSize(got, 1);
        // At the end of a live file the input goes on.
        assertEquals(1, in.waitForNoInputs(20, 10));

        sent.addAll(write(file, true, 1, 2));
        waitForSize(got, 3);
        assertMessages(sent, got);
    }

    @Test
    public void testUndecodableMessages() throws Exception
    {
        // Unknown template: skipped. Zero bytes where a header should be: the end.
        EmeraldMessage unknown = message(1);
        unknown.messageID = UnknownID;
        // Only messages 0 and 2 should arrive: the unknown one is skipped, and the zero header
        // ends the read before message 3.
        EmeraldMessage[] contents = { message(0), unknown, message(2), null, message(3) };
        EmeraldEncoder encoder = EmeraldCodecs.NewEncoder(null);
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null)
                out.write(new byte[EmeraldBinaryDecoder.HeaderLength]);
            else
                out.write(encoder.encodeMessage(contents[i]));
        }
        out.close();

        final Vector skips = new Vector();
        Vector got = readAll(file, new EmeraldSkipNotifier() {
            public void message_skipped(EmeraldTransport transport, EmeraldDecodeStatus status)
            {
                skips.add(status);
            }
        });
        Vector expected = new Vector();
        expected.add(contents[0]);
        expected.add(contents[2]);
        assertMessages(expected, got);
        // The unknown template gives exactly one SkipFail notice, and the zero header gives none.
        assertEquals(1, skips.size());
        assertEquals(EmeraldDecodeStatus.StatusSkipFail,
                     ((EmeraldDecodeStatus) skips.get(0)).get_state());
    }

    @Test
    public void testMissingFile() throws Exception
    {
        EmeraldInterface iface = newInterface("missing");
        File none = new File(folder.getRoot(), "none");
        try {
            iface.addInputFile(none.getPath());
            fail("no exception for a missing input file");
        }
        catch (EmeraldException e) {
        }
        try {
            iface.addOutputFile(new File(none, "out").getPath());
            fail("no exception for an output file in a missing folder");
        }
        catch (EmeraldException e) {
        }
        // A failing add leaves no transport behind on the interface.
        assertEquals(0, iface.numTransports());
    }
}
