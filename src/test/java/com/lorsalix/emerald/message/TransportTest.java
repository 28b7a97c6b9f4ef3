/*
 * Runs EmeraldInterface over loopback sockets. A socket transport sends to a server transport, and
 * a recording handler and skip notifier capture what arrives, so the tests can check sequence
 * numbers, owner checks on dispatch, queue limits and spec-string parsing. Every interface made
 * through open is listed so the @After method shuts it down, even when a test fails. Ports come
 * from freePort. Asynchronous delivery is awaited by polling with waitFor.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Sending and dispatching through an EmeraldInterface, spec strings,
 * the queue limit, skip notifier and keep-buffer settings, and the
 * interface's housekeeping.
 */
public class TransportTest implements EmeraldMessageFieldTypes
{
    /** Handler and skip notifier that record what they are told. */
    static class Recorder implements EmeraldMessageDispatch, EmeraldSkipNotifier
    {
        /**
         * Vector is synchronized, so transports can add entries while the test thread polls the
         * size.
         */
        Vector messages = new Vector();
        Vector sources = new Vector();
        Vector skipped = new Vector();

        public synchronized void dispatch_message(EmeraldMessage m, EmeraldMessageSource s)
        {
            messages.add(m);
            sources.add(s);
        }

        /**
         * Only the failure text is kept, so a test can look for a phrase such as "requires a
         * template".
         */
        public synchronized void message_skipped(EmeraldTransport et, EmeraldDecodeStatus st)
        {
            skipped.add(st.failure.getMessage());
        }
    }

    private Vector interfaces = new Vector();

    @After
    public void shutdownAll()
    {
        for (int i = 0; i < interfaces.size(); i++)
            ((EmeraldInterface) interfaces.get(i)).shutdown(1000L);
    }

    private EmeraldInterface open(String name)
    {
        EmeraldInterface ei = new EmeraldInterface(name);
        interfaces.add(ei);
        return ei;
    }

    static int freePort() throws Exception
    {
        // Binding to port 0 lets the system choose a free port. Closing the socket releases the
        // port for the test to use.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    static void waitFor(Vector v, int n)
    {
        // Polls for up to 500 rounds of wait_for(20L). The exact-count assertion then also fails
        // when more than n entries arrived.
        for (int i = 0; i < 500 && v.size() < n; i++)
            EmeraldTransport.wait_for(20L);
        assertEquals(n, v.size());
    }

    /**
     * Builds a one-field message whose single long field is named "value".
     */
    private static EmeraldMessage message(long id, int value) throws EmeraldException
    {
        EmeraldMessage m = new EmeraldMessage(1);
        m.messageID = id;
        m.fields[0] = new EmeraldMessageField("value", eTypeLong, new Integer(value));
        return m;
    }

    @Test
    public void specTransportsSendAndDispatch() throws Exception
    {
        int port = freePort();
        EmeraldInterface receiver = open("receiver");
        Recorder recorder = new Recorder();
        receiver.addHandler(recorder);
        receiver.setSkipNotifier(recorder);
        receiver.setKeepBuffer(true);
        // A spec is a kind before the first colon, then space-separated key:value pairs. The kind
        // "server" yields an EmeraldTransportServer.
        EmeraldTransport server = receiver.addTransport("server:port:" + port + " connect_timeout:200");
        assertTrue(server instanceof EmeraldTransportServer);

        EmeraldInterface sender = open("sender");
        // The kind "socket" yields an EmeraldTransportSocket. The mon_sleep_min and mon_sleep_max
        // pairs pass settings to it.
        EmeraldTransport client = sender.addTransport("socket:host:localhost port:" + port
                                                      + " mon_sleep_min:50 mon_sleep_max:200");
        assertTrue(client instanceof EmeraldTransportSocket);
        assertEquals(1, sender.numOutputTransports());
        // Both sides must report a connection before anything is sent.
        assertTrue(sender.waitForConnectedOutput(20L, 250));
        assertTrue(receiver.waitForConnectedInput(20L, 250));

        EmeraldMessage first = message(GenericMessageID(), 1);
        first.format = EmeraldMessage.eMF_FullSparseEncoding;
        // sendMessage returns how many transports accepted the message, here one. Sending also
        // stamps the timestamp and assigns sequence number 0.
        assertEquals(1, sender.sendMessage(first));
        assertNotNull(first.timestamp);
        assertEquals(0, first.sequenceNumber);
        // ID 999001 has no template, so the receiver skips it and tells the skip notifier instead
        // of the handler.
        EmeraldMessage unknown = message(999001, 2);
        sender.sendMessage(unknown);
        EmeraldMessage second = message(GenericMessageID(), 3);
        second.format = EmeraldMessage.eMF_FullEncoding;
        sender.sendMessage(second);
        // The unknown message still took sequence number 1, so this one gets 2.
        assertEquals(2, second.sequenceNumber);
        sender.flush(5000L);

        // Only two messages reach the handler, because the unknown one was skipped.
        waitFor(recorder.messages, 2);
        EmeraldMessage got = (EmeraldMessage) recorder.messages.get(0);
        assertEquals(0, got.compareTo(first));
        // With keep-buffer on, the received message keeps its encoded bytes, and numBytes matches
        // their length.
        assertEquals(got.numBytes, got.encoded.length);
        assertEquals(0, ((EmeraldMessage) recorder.messages.get(1)).compareTo(second));
        EmeraldMessageSource source = (EmeraldMessageSource) recorder.sources.get(0);
        assertSame(server, source.get_owner());
        assertEquals(1, recorder.skipped.size());
        assertTrue(recorder.skipped.get(0).toString().indexOf("requires a template") >= 0);

        // This shutdown leaves the transport counted, removeDeadTransports removes nothing, and
        // later sends are accepted by no transport.
        sender.shutdown(1000L, false);
        assertEquals(1, sender.numTransports());
        assertEquals(0, sender.removeDeadTransports());
        assertEquals(0, sender.sendMessage(message(1, 4)));
    }

    private static long GenericMessageID()
    {
        return EmeraldMessage.GenericMessageID;
    }

    @Test
    public void dispatchChecksTheOwnerChain() throws Exception
    {
        EmeraldInterface ei = open("chain");
        Recorder recorder = new Recorder();
        ei.addHandler(recorder);
        EmeraldTransportServer server = ei.addListener(freePort());
        EmeraldTransport stranger = new EmeraldTransportServer(freePort());

        stranger.set_owner(ei);
        ei.dispatch_message(message(1, 1), stranger);
        stranger.set_owner(server);
        ei.dispatch_message(message(1, 2), stranger);
        stranger.set_owner(null);
        ei.dispatch_message(message(1, 3), stranger);
        assertEquals(0, recorder.messages.size());

        ei.dispatch_message(message(1, 4), server);
        assertEquals(1, recorder.messages.size());
    }

    @Test
    public void queueLimitDropsMessages() throws Exception
    {
        EmeraldInterface ei = open("limited");
        // Both transports point at ports nothing listens on. The limiter is set after this
        // transport exists and still caps its queue at 2, so the third send is refused by both.
        EmeraldTransport before = ei.addTransport("socket:host:localhost port:" + freePort()
                                                  + " mon_sleep_min:1000", false);
        ei.setQueueLimiterAll(new EmeraldQueueLimiter(2));
        ei.addConnection("localhost", freePort());
        assertEquals(2, ei.sendMessage(message(1, 1)));
        assertEquals(2, ei.sendMessage(message(1, 2)));
        assertEquals(0, ei.sendMessage(message(1, 3)));
        // The queue is first-in first-out, so popOne returns the message with value 1.
        assertEquals(1, before.popOne().findField("value").getNumber().intValue());
        assertEquals(0, before.sendableMessageCount());
        assertFalse(ei.allConnectedOutput());
        assertFalse(ei.waitForConnectedOutput(1L, 2));
        assertEquals(2, ei.waitForNoInputs(1L, 2));
    }

    @Test
    public void queueLimitReachesListenerConnections() throws Exception
    {
        int port = freePort();
        EmeraldInterface ei = open("limited-listener");
        EmeraldTransportServer server = (EmeraldTransportServer)
            ei.addTransport("server:port:" + port + " connect_timeout:200");
        // A client that does not read, so the connection's writer soon blocks.
        Socket client = null;
        // Retries the connection up to 500 times while the server may not yet be listening, then
        // rethrows the last failure.
        for (int i = 0; client == null; i++) {
            Socket s = new Socket();
            // The small receive buffer is set before connecting. Together with a client that never
            // reads, it makes the connection's writer stall quickly.
            s.setReceiveBufferSize(1024);
            try {
                s.connect(new InetSocketAddress("127.0.0.1", port));
                client = s;
            }
            catch (IOException e) {
                if (i >= 500)
                    throw e;
                EmeraldTransport.wait_for(20L);
            }
        }
        // Waits until the server has registered the accepted connection, so getTransport(0)
        // exists.
        for (int i = 0; i < 500 && server.numTransports() == 0; i++)
            EmeraldTransport.wait_for(20L);
        EmeraldTransport conn = server.getTransport(0);

        // The limit is set after the connection was accepted and must still reach it.
        ei.setQueueLimiterAll(new EmeraldQueueLimiter(2));
        EmeraldMessage big = new EmeraldMessage(1);
        big.messageID = 1;
        // 8000 doubles make each message large, so socket buffers fill after a few sends.
        big.fields[0] = new EmeraldMessageField("doubles", eTypeDoubleArray, new double[8000]);
        int accepted = 0;
        for (int i = 0; i < 200; i++) {
            accepted += ei.sendMessage(big);
            // The connection's queue must never exceed the limit of 2 at any point.
            assertTrue(conn.out_queue.size() <= 2);
        }
        // Once the writer stalls, some sends must be refused.
        assertTrue("accepted " + accepted, accepted < 200);
        client.close();
    }

    @Test
    public void parsingRules() throws Exception
    {
        // Numeric text becomes Long and TRUE becomes Boolean. A value splits only at the first
        // colon, so c keeps "x:y".
        EmeraldParsing p = new EmeraldParsing("a:12 b:TRUE c:x:y d:-5 e:1.5 f:false");
        assertEquals(new Long(12), p.get("a"));
        assertEquals(Boolean.TRUE, p.get("b"));
        assertEquals("x:y", p.get("c"));
        assertEquals(-5, p.pullInt("d", 0));
        // "1.5" is not an integer, so pullLong falls back to the default 7.
        assertEquals(7L, p.pullLong("e", 7L));
        assertEquals(3, p.pullInt("absent", 3));
        assertFalse(p.pullBoolean("f"));
        assertTrue(p.pullBoolean("b"));
        assertEquals("x:y", p.pullString("c", null));
        // get leaves a key in place, while each pull removes one, including e whose value failed.
        // Only a remains.
        assertEquals(1, p.size());
        assertTrue(EmeraldParsing.ParseBoolean("false", true) == false);
        // Unrecognised text gives the supplied default.
        assertTrue(EmeraldParsing.ParseBoolean("maybe", true));

        try {
            // One pair without a colon makes the whole string fail.
            new EmeraldParsing("a:1 nocolon");
            fail("pair without colon");
        }
        catch (EmeraldExceptionParseError e) {
        }
        EmeraldInterface ei = open("specs");
        try {
            ei.addTransport("carrier:pigeon:1");
            fail("unknown kind");
        }
        catch (EmeraldExceptionParseError e) {
        }
        try {
            ei.addTransport("server");
            fail("no colon");
        }
        catch (EmeraldExceptionParseError e) {
        }
        try {
            ei.setDefaultCodec("morse");
            fail("unknown codec");
        }
        catch (EmeraldException e) {
        }
        // Failed settings leave no default codec and no added transports.
        assertNull(ei.getDefaultCodec());
        assertEquals(0, ei.numTransports());

        EmeraldInactivityMonitor monitor = new EmeraldInactivityMonitor();
        HashMap settings = new HashMap();
        settings.put("timeout_active", "not a number");
        settings.put("polling_interval", new Long(40));
        settings.put("unknown", "x");
        // SetParams applies the Long polling interval, leaves the unparsable timeout at its
        // default and ignores the unknown key.
        EmeraldParsing.SetParams(settings, monitor);
        assertEquals(40L, monitor.get_polling_interval());
        assertEquals(EmeraldInactivityMonitor.DefaultTimeout, monitor.get_timeout_active());
    }
}
