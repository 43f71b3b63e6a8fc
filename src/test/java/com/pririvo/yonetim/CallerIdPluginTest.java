/*
 * Tests the CallerId plugin's methods as the page calls them through Page. configure and disable
 * each answer with a status object holding on, name and the stored settings, and getStatus adds
 * the last call from the preferences and the battery exemption from PowerManager. requestPhone
 * asks for the phone permissions and answers only after the user replies, unless they are already
 * granted. openBattery and openAppSettings start settings screens for this package, and
 * openBattery falls back to the details screen.
 */
package com.pririvo.yonetim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CallerIdPluginTest {

    private final Page page = new Page();
    private final SharedPreferences p = page.activity.getSharedPreferences("izci_caller", Context.MODE_PRIVATE);

    /**
     * Returns the answer's data object. It throws if the call gave no answer or no data, so use it
     * only for methods that answer at once.
     */
    private JSONObject status(String method, String options) throws Exception {
        return page.call("CallerId", method, options).getJSONObject("data");
    }

    @Test
    public void configureTurnsOnWithKeyAndDisableKeepsSettings() throws Exception {
        // A non-empty key turns forwarding on, and the name given is sent back in the status.
        JSONObject s = status("configure", "{\"key\":\"K1\",\"url\":\"http://127.0.0.1:9/santral\",\"name\":\"Ofis\"}");
        assertTrue(s.getBoolean("on"));
        assertEquals("Ofis", s.getString("name"));

        s = status("disable", "{}");
        assertFalse(s.getBoolean("on"));
        assertEquals("Ofis", s.getString("name"));
        // disable removes only the key. The url and the name stay, so a later configure needs only
        // a new key.
        assertFalse(p.contains("key"));
        assertEquals("http://127.0.0.1:9/santral", p.getString("url", null));

        // An empty key leaves forwarding off.
        assertFalse(status("configure", "{\"key\":\"\"}").getBoolean("on"));
    }

    @Test
    public void getStatusReportsLastCallAndBattery() throws Exception {
        // The values are seeded straight into the preferences, and getStatus reports them without
        // changing them.
        p.edit().putString("last", "5551112233").putLong("lastAt", 1712).putString("lastErr", "HTTP 500").commit();
        // battery is true only when this package is exempt from battery optimization.
        shadowOf((PowerManager) page.activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.pririvo.yonetim", true);
        JSONObject s = status("getStatus", "{}");
        assertEquals("5551112233", s.getString("last"));
        assertEquals(1712, s.getLong("lastAt"));
        assertEquals("HTTP 500", s.getString("lastErr"));
        assertTrue(s.getBoolean("battery"));
    }

    @Test
    public void requestPhoneResolvesAfterTheAnswerOrAtOnceWhenGranted() throws Exception {
        // A fresh page for each answer: the activity takes one permission request at a time.
        for (int result : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            Page pg = new Page();
            // No answer arrives yet: the call stays open until the permission result is delivered.
            assertNull(pg.call("CallerId", "requestPhone", "{}"));
            ShadowActivity.PermissionsRequest req = shadowOf(pg.activity).getLastRequestedPermission();
            String[] perms = req.requestedPermissions;
            // Both READ_PHONE_STATE and READ_CALL_LOG are asked for in one request.
            assertEquals(Set.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), Set.of(perms));
            // The grant is recorded on the shared application as well as passed as the result
            // code, so a check of the real permission state sees it.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(pg.activity.getApplication()).grantPermissions(perms);
            pg.activity.onRequestPermissionsResult(req.requestCode, perms, new int[] { result, result });
            // Delivering the result completes the pending call. Settling then runs the answer,
            // which answer() matches against the last callback id.
            pg.settle();
            assertEquals(result == PackageManager.PERMISSION_GRANTED, pg.answer().getJSONObject("data").getBoolean("phone"));
        }
        // The grant made above is on the test's single application, so this page's request answers
        // at once with phone true.
        assertTrue(status("requestPhone", "{}").getBoolean("phone"));
    }

    @Test
    public void openBatteryAndAppSettingsOpenThisPackage() throws Exception {
        // openBattery asks the system to exempt this package from battery optimization, naming it
        // with a package: URI.
        status("openBattery", "{}");
        Intent i = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.pririvo.yonetim", i.getDataString());

        status("openAppSettings", "{}");
        i = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.pririvo.yonetim", i.getDataString());
    }

    @Test
    public void openBatteryFallsBackToAppDetails() throws Exception {
        // Only the details screen can be opened here.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails, so the battery
        // request fails and only the details intent registered here can open.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Details";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.pririvo.yonetim")), ri);
        // A status object still comes back instead of an error. on is false only because this page
        // was never configured.
        assertFalse(status("openBattery", "{}").getBoolean("on"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }
}
