/*
 * Checks that an incoming-call broadcast is forwarded to a local santral HTTP server as one GET
 * carrying the number, an id and a source, and that failures, repeats, other states and disabled
 * forwarding are handled. Before each test the CallerId plugin is configured through Page with key
 * K1, the only key the server accepts, and the server's URL. The tests then read and edit the
 * "izci_caller" preferences, where the receiver writes last, lastAt and lastErr. The server's
 * calls list holds only accepted requests.
 */
package com.pririvo.yonetim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import santral.Santral;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Page page = new Page();
    /**
     * This is the same preferences file the plugin and the receiver write, so the tests can seed
     * it and read it directly.
     */
    private final SharedPreferences p = page.activity.getSharedPreferences("izci_caller", Context.MODE_PRIVATE);
    private Santral santral;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below is built from the port that
        // was actually bound.
        santral = new Santral(0, "K1");
        url = "http://127.0.0.1:" + santral.port() + "/.netlify/functions/santral";
        configure("K1", url);
    }

    @After
    public void tearDown() { santral.stop(); }

    /**
     * The options are sent as JSON text to CallerId.configure, just as the page's script would
     * send them.
     */
    private void configure(String key, String url) throws Exception {
        page.call("CallerId", "configure", new JSONObject().put("key", key).put("url", url).toString());
    }

    /** Android's phone-state broadcast; waits for the send to end, when one starts. */
    private void ring(String state, String num) throws Exception {
        // Success leaves lastErr as an empty string and failure sets a message, so lastErr coming
        // back means the send has finished.
        p.edit().remove("lastErr").commit();
        // If lastAt has changed after the main looper runs, a send has started. If it has not
        // changed, the loop below stops at once.
        long at = p.getLong("lastAt", 0);
        page.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, num));
        // Runs the receiver's onReceive on the main looper, so lastAt is up to date before the
        // loop reads it.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && p.getLong("lastAt", 0) != at && !p.contains("lastErr"); i++) Thread.sleep(100);
    }

    @Test
    public void ringingCallReachesSantral() throws Exception {
        ring(TelephonyManager.EXTRA_STATE_RINGING, "+90 555 111 22 33");
        // The id is "and-" followed by lastAt, and the source is "android". The plus sign and the
        // spaces survive the server's URL decoding.
        assertEquals(List.of("+90 555 111 22 33 and-" + p.getLong("lastAt", 0) + " android"), santral.calls);
        assertEquals("+90 555 111 22 33", p.getString("last", null));
        // A successful send stores an empty lastErr; the key is not removed.
        assertEquals("", p.getString("lastErr", null));
    }

    @Test
    public void errorsAreKeptInLastErr() throws Exception {
        // K2 is not the server's key, so the server answers 403, and that status is stored as the
        // error text.
        configure("K2", url);
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551");
        assertEquals("HTTP 403", p.getString("lastErr", null));

        int closed;
        // Closing the socket right away leaves its port with no listener, so connecting to it
        // fails with ConnectException.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        configure("K1", "http://127.0.0.1:" + closed + "/santral");
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5552");
        assertEquals("internet yok (ConnectException)", p.getString("lastErr", null));
        // Neither failed call was recorded, because the server records only 200 answers.
        assertTrue(santral.calls.isEmpty());
    }

    @Test
    public void sameNumberIsSentOnceIn30Seconds() throws Exception {
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551");
        // Within 30 seconds of the first send, the same number is dropped: lastAt does not change,
        // so ring returns at once.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551");
        assertEquals(1, santral.calls.size());
        // Moving lastAt back by 30001 ms puts the last send just past the 30-second window, so the
        // next ring is sent.
        p.edit().putLong("lastAt", System.currentTimeMillis() - 30001).commit();
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551");
        assertEquals(2, santral.calls.size());
    }

    @Test
    public void otherStatesBlankNumbersAndForwardingOffSendNothing() throws Exception {
        // An off-hook state, a number that is only a space, and a ring after disable must all
        // leave last unset and the server untouched.
        ring(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551");
        ring(TelephonyManager.EXTRA_STATE_RINGING, " ");
        page.call("CallerId", "disable", "{}");
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5551");
        assertFalse(p.contains("last"));
        assertTrue(santral.calls.isEmpty());
    }
}
