/*
 * Capacitor plugin for printing and for saving data as files. print hands the app's bridge WebView
 * to the system print service. printHtml renders supplied HTML in a WebView that is never shown,
 * with JavaScript off, and starts printing once the page has loaded. save decodes base64 into a
 * file and then, on the UI thread, shows a toast and opens a chooser to share or view it. WebView
 * and activity work is posted with runOnUiThread.
 */
package com.pririvo.yonetim;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "IzciFile")
public class IzciFilePlugin extends Plugin {

    /**
     * Holds the most recent printHtml WebView; each new printHtml call replaces it.
     */
    private WebView printView;

    /**
     * Called on the UI thread; default print attributes are passed, and the system print dialog
     * lets the user pick the printer and settings.
     */
    private void startPrint(WebView wv, String title) {
        PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter ad = wv.createPrintDocumentAdapter(title);
        pm.print(title, ad, new PrintAttributes.Builder().build());
    }

    /** Mevcut ekranı yazdırır (sistem yazdırma diyaloğu) */
    @PluginMethod
    public void print(PluginCall call) {
        String title = call.getString("title", "Örnek Uygulama");
        // The call resolves once the print job is handed to the system, not when printing
        // completes.
        getActivity().runOnUiThread(() -> {
            try {
                startPrint(getBridge().getWebView(), title);
                call.resolve();
            } catch (Exception e) {
                call.reject("Yazdırma açılamadı: " + e.getMessage());
            }
        });
    }

    /** Verilen HTML'yi gizli bir WebView'da yükleyip yazdırır */
    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html", "");
        String title = call.getString("title", "Örnek Uygulama");
        getActivity().runOnUiThread(() -> {
            try {
                WebView w = new WebView(getActivity());
                w.getSettings().setJavaScriptEnabled(false);
                final boolean[] done = {false};
                w.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView v, String url) {
                        // The flag makes printing start only once, even if onPageFinished fires
                        // again for the same WebView.
                        if (done[0]) return; done[0] = true;
                        // Print errors are swallowed here because the call has already resolved.
                        try { startPrint(v, title); } catch (Exception ignored) {}
                    }
                });
                printView = w; // referansı tut
                // Relative links and images in the HTML resolve against this base URL.
                w.loadDataWithBaseURL("https://panel.example/", html, "text/html", "UTF-8", null);
                // Resolves as soon as loading starts, before the page is rendered or the dialog
                // appears.
                call.resolve();
            } catch (Exception e) {
                call.reject("Yazdırma açılamadı: " + e.getMessage());
            }
        });
    }

    /**
     * Base64 veriyi kaydeder (API 29+ MediaStore ile Downloads'a; altında
     * uygulama klasörüne ve FileProvider ile) ve sistem paylaşım sayfasını açar.
     */
    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("name", "dosya");
        String mime = call.getString("mime", "application/octet-stream");
        String data = call.getString("data", "");
        try {
            // Malformed base64 throws an IllegalArgumentException, which is caught and rejects the
            // call; empty data yields an empty file.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Context ctx = getContext();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                // IS_PENDING=1 keeps the new Downloads entry hidden from other apps until the
                // bytes are written and it is reset to 0 below.
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("İndirilenler klasörüne yazılamadı");
                try (OutputStream os = cr.openOutputStream(uri)) { os.write(bytes); }
                cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0); cr.update(uri, cv, null, null);
            } else {
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // If external storage is unavailable, getExternalFilesDir returns null and the
                // file goes into the app's cache directory.
                if (dir == null) dir = ctx.getCacheDir();
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // The name is used as given; an existing file with that name is truncated and
                // overwritten.
                File f = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // no FileProvider with that authority covers the file's directory.
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            }
            final Uri u = uri;
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "İndirilenler klasörüne kaydedildi: " + name, Toast.LENGTH_LONG).show();
                // Paylaşım sayfasını aç; "Dosyayı aç" seçeneği de eklenir
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, u);
                send.putExtra(Intent.EXTRA_SUBJECT, name);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(u, mime);
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent ch = Intent.createChooser(send, "Dosyayı aç / paylaş");
                // The view intent is added as an extra choice next to the share targets, giving an
                // open option in the same sheet.
                ch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ view });
                // A failure to show the chooser is ignored; the file is already saved and the call
                // still resolves.
                try { getActivity().startActivity(ch); } catch (Exception ignored) {}
            });
            JSObject r = new JSObject();
            // Resolves with the content URI right after posting the UI work, usually before the
            // chooser appears.
            r.put("uri", uri.toString());
            call.resolve(r);
        } catch (Exception e) {
            call.reject("Dosya kaydedilemedi: " + e.getMessage());
        }
    }
}
