/*
 * Listens for phone-state broadcasts and, when an incoming call starts ringing, reports the
 * caller's number to a remote endpoint with an HTTP GET. It reads the enabled flag, key and
 * endpoint from the "izci_caller" preferences that CallerIdPlugin writes. It writes back the last
 * number, its time and an error string, which the plugin's status reports. The request runs on a
 * background thread, and goAsync keeps the broadcast alive until it ends.
 */
package com.pririvo.yonetim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gelen çağrıyı yakalar ve numarayı santrale gönderir.
 * Ayarları "izci_caller" preferences'tan okur (plugin yazar).
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Offhook and idle states return here, so only the ringing phase can trigger a report.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) return; // sadece GELEN çaldığında

        String num = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A null or blank number stops here, before any preference is read or written.
        if (num == null || num.trim().isEmpty()) return;

        SharedPreferences p = context.getSharedPreferences("izci_caller", Context.MODE_PRIVATE);
        // Both the on flag and a non-empty key are required; configure stores on=true only when it
        // also stores a non-empty key.
        if (!p.getBoolean("on", false)) return;
        String key = p.getString("key", "");
        String url = p.getString("url", "https://panel.example/.netlify/functions/santral");
        if (key.isEmpty()) return;

        // Aynı numarayı 30 sn içinde iki kez gönderme
        long now = System.currentTimeMillis();
        // Example: the same number rings at t=1000 and again at t=20000 ms; 19000 < 30000, so the
        // second is dropped. A different number is sent at once.
        if (num.equals(p.getString("last", "")) && now - p.getLong("lastAt", 0) < 30000) return;
        // The number and time are stored before the request, so a failed send still blocks a
        // resend of that number for 30 seconds.
        p.edit().putString("last", num).putLong("lastAt", now).apply();

        // pr.finish() in the finally block runs on every path, including exceptions, so the
        // pending broadcast is always released.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                String enc = URLEncoder.encode(key, "UTF-8");
                String n = URLEncoder.encode(num, "UTF-8");
                // The id is "and-" plus the ring time in milliseconds, so two reports differ
                // unless they share a millisecond.
                String aid = URLEncoder.encode("and-" + now, "UTF-8");
                String end = url + "?key=" + enc + "&arayan_no=" + n + "&arama_id=" + aid + "&kaynak=android";
                c = (HttpURLConnection) new URL(end).openConnection();
                c.setConnectTimeout(7000); c.setReadTimeout(7000);
                // getResponseCode sends the request and blocks for up to the 7 s connect and 7 s
                // read timeouts.
                int code = c.getResponseCode();
                // On 200 lastErr is cleared, otherwise it holds the code, e.g. 403 gives "HTTP
                // 403".
                p.edit().putString("lastErr", code == HttpURLConnection.HTTP_OK ? "" : ("HTTP " + code)).apply();
            } catch (Exception e) {
                p.edit().putString("lastErr", "internet yok (" + e.getClass().getSimpleName() + ")").apply();
            } finally {
                if (c != null) c.disconnect();
                pr.finish();
            }
        }).start();
    }
}
