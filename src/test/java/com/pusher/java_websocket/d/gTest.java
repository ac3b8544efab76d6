package com.pusher.java_websocket.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class gTest {

    @Test
    public void headerNamesIgnoreCaseAndMissingOnesReadEmpty() {
        g handshake = new g();
        handshake.put("Sec-WebSocket-Key", "abc");
        handshake.put("sec-websocket-key", "xyz");

        assertTrue(handshake.hasFieldValue("SEC-WEBSOCKET-KEY"));
        assertEquals("xyz", handshake.getFieldValue("Sec-Websocket-Key"));
        // one entry, under the first spelling
        assertEquals("Sec-WebSocket-Key", handshake.iterateHttpFields().next());
        assertFalse(handshake.hasFieldValue("Upgrade"));
        assertEquals("", handshake.getFieldValue("Upgrade"));
    }
}
