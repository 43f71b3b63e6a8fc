/*
 * Checks that starting MainActivity creates a Capacitor bridge with the CallerId and IzciFile
 * plugins registered and loads the panel address in its WebView.
 */
package com.pririvo.yonetim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsAndOpensPanel() {
        Bridge b = new Page().bridge;
        assertNotNull(b.getPlugin("CallerId"));
        assertNotNull(b.getPlugin("IzciFile"));
        assertEquals("https://panel.example", Shadows.shadowOf(b.getWebView()).getLastLoadedUrl());
    }
}
