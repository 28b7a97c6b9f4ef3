/*
 * Checks how LoggerDisplay formats arrays and nested lists, and that Logger calls toString on an
 * argument only when the line is printed. It also checks that SocksProxyEnabler sets the SOCKS
 * system properties and later restores them. The proxy test clears those JVM-wide properties at
 * the end, so later tests start without a proxy.
 */
package com.lorsalix.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import com.lorsalix.util.net.SocksProxyEnabler;

import org.junit.Test;

/**
 * The display, logging and proxy helpers the message library rests on.
 */
public class UtilTest
{
    @Test
    public void displayText()
    {
        // The second argument is the hex digit width, so 10 prints as 0a and 65535 is padded to
        // eight digits.
        assertEquals("[0a, ff]", LoggerDisplay.ToString(new short[] { 10, 255 }, 2));
        assertEquals("[0000ffff]", LoggerDisplay.ToString(new long[] { 65535 }, 8));
        // With -1, nested lists and arrays print recursively in decimal.
        assertEquals("[1, [2, x]]", LoggerDisplay.ToString(Arrays.asList(new Object[] {
            new Integer(1), new Object[] { new Integer(2), "x" } }), -1));
        assertEquals("[1.5]", LoggerDisplay.ToString(new float[] { 1.5f }, 4));
    }

    @Test
    public void objectsPrintOnlyWhenTheLineDoes()
    {
        // A one-element array lets the anonymous class change a count that the test then reads.
        final int[] calls = { 0 };
        Object counted = new Object() {
            public String toString() { calls[0]++; return "x"; }
        };
        Logger logger = new Logger("test: ");
        // A line below the threshold must not call toString on its argument.
        logger.logInformative("below threshold ", counted);
        assertEquals(0, calls[0]);
        java.io.PrintStream err = System.err;
        // Swallows anything printed to System.err while the warning is logged. The finally block
        // puts the stream back.
        System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            logger.logWarning("at threshold ", counted);
        }
        finally {
            System.setErr(err);
        }
        assertEquals(1, calls[0]);
    }

    @Test
    public void proxySettingsAreRestored()
    {
        // A null host gives no enabler.
        assertNull(SocksProxyEnabler.GetProxy(null));
        System.setProperty("socksProxyHost", "before");
        System.clearProperty("socksProxyPort");
        // A host without a port uses 1080.
        SocksProxyEnabler proxy = SocksProxyEnabler.GetProxy("proxyhost");
        proxy.enable();
        assertEquals("proxyhost", System.getProperty("socksProxyHost"));
        assertEquals("1080", System.getProperty("socksProxyPort"));
        // disable restores the earlier host and removes the port that was unset before.
        proxy.disable();
        assertEquals("before", System.getProperty("socksProxyHost"));
        assertNull(System.getProperty("socksProxyPort"));
        System.clearProperty("socksProxyHost");

        // The host:port form sets the port from the text after the colon.
        SocksProxyEnabler.GetProxy("other:9050").enable();
        assertEquals("9050", System.getProperty("socksProxyPort"));
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        // An enabler with no host sets no proxy host.
        new SocksProxyEnabler().enable();
        assertNull(System.getProperty("socksProxyHost"));
    }
}
