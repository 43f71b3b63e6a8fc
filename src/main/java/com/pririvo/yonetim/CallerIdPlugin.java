/*
 * Capacitor plugin through which the web layer sets up the caller reporting that CallReceiver
 * performs. configure and disable write the shared "izci_caller" preferences. status bundles those
 * preferences with the phone permission state and the battery-optimization exemption, and every
 * plugin method resolves with it. requestPhone asks for READ_PHONE_STATE and READ_CALL_LOG under
 * the "phone" alias and resolves through phoneCallback. openBattery and openAppSettings resolve as
 * soon as the settings screen is launched, so their status shows the state before the user acts.
 */
package com.pririvo.yonetim;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Caller ID eklentisi: santral ayarlarını "izci_caller" preferences'a yazar,
 * telefon iznini ve pil optimizasyonu durumunu yönetir.
 * Çağrıları CallReceiver santrale gönderir.
 */
@CapacitorPlugin(
    name = "CallerId",
    permissions = {
        @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG })
    }
)
public class CallerIdPlugin extends Plugin {

    // CallReceiver reads the same preference name as a literal, so the two must stay equal.
    static final String PREF = "izci_caller";
    // Same endpoint that CallReceiver falls back to; used when configure receives no url.
    static final String DEF_URL = "https://panel.example/.netlify/functions/santral";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        String key = call.getString("key", "");
        String url = call.getString("url", DEF_URL);
        String name = call.getString("name", "");
        // on is derived from the key: configure with key "" stores on=false and so turns reporting
        // off. name is only echoed back in status.
        prefs().edit().putString("key", key).putString("url", url).putString("name", name)
               .putBoolean("on", key != null && !key.isEmpty()).apply();
        call.resolve(status());
    }

    @PluginMethod
    public void disable(PluginCall call) {
        // Only the key is removed; url and name stay stored for a later configure.
        prefs().edit().putBoolean("on", false).remove("key").apply();
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void requestPhone(PluginCall call) {
        // If permission is already granted, the call resolves at once and no prompt is shown.
        if (getPermissionState("phone") == PermissionState.GRANTED) { call.resolve(status()); return; }
        // Capacitor finds the callback by this name, so it must match the phoneCallback method.
        requestPermissionForAlias("phone", call, "phoneCallback");
    }

    @PermissionCallback
    private void phoneCallback(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void openBattery(PluginCall call) {
        Context c = getContext();
        try {
            // If no activity can handle this request, the catch opens the app details screen
            // instead.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + c.getPackageName()));
            // NEW_TASK lets startActivity run from a context that may not be an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) { openDetails(c); }
        call.resolve(status());
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        openDetails(getContext());
        call.resolve(status());
    }

    // Failures are swallowed so that both callers still resolve their call.
    private static void openDetails(Context c) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception ignored) {}
    }

    private JSObject status() {
        SharedPreferences p = prefs();
        JSObject o = new JSObject();
        o.put("on", p.getBoolean("on", false));
        o.put("name", p.getString("name", ""));
        o.put("phone", getPermissionState("phone") == PermissionState.GRANTED);
        boolean bat = false;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // battery is true only when the app is exempt from battery optimization; a missing
            // service or an exception leaves it false.
            bat = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        o.put("battery", bat);
        // last, lastAt and lastErr come from CallReceiver; lastErr "" means the last request got
        // 200 or none has run yet.
        o.put("last", p.getString("last", ""));
        o.put("lastAt", p.getLong("lastAt", 0));
        o.put("lastErr", p.getString("lastErr", ""));
        return o;
    }
}
