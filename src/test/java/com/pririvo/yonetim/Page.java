/*
 * Drives MainActivity the way the panel's script does. call posts a Capacitor message to the
 * androidBridge interface, and settle waits for the plugin thread and then runs the main-thread
 * work it queued. answer then takes the JSON out of the last JavaScript the bridge evaluated. The
 * id counter gives each call a unique callbackId, so answer can tell whether that script belongs
 * to the latest call.
 */
package com.pririvo.yonetim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The panel's page: starts MainActivity and calls plugins as its JS does, through androidBridge. */
class Page {
    /**
     * setup() runs the activity through its start-up steps, so the bridge exists when the next
     * field reads it.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Bridge bridge = activity.getBridge();
    private int id;

    /** Sends {callbackId, pluginId, methodName, options}; gives the answer sent back, or null if none came. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        id++;
        // The options are inserted raw, so they must be JSON object text; callback ids run cb1,
        // cb2 and so on.
        ShadowWebView wv = shadowOf(bridge.getWebView());
        ((MessageHandler) wv.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"cb" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return answer();
    }

    /** The last answer that went to the page, if it was for the last call. */
    JSONObject answer() throws Exception {
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // If the last script does not name the latest callback id, that call has not answered yet,
        // for example a permission request still waiting.
        if (js == null || !js.contains("\"cb" + id + "\"")) return null;
        // The JSON is the text between the first '(' and the last ')', that is, the argument of
        // the callback call.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Waits for the plugins' thread, then runs what it posted to the main thread. */
    void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is queued behind the plugin work already posted, so its count-down shows that
        // work has run.
        bridge.execute(done::countDown);
        assertTrue("plugin thread stuck", done.await(10, TimeUnit.SECONDS));
        // Plugins send their answers through the main looper, so the answer script is evaluated
        // only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
