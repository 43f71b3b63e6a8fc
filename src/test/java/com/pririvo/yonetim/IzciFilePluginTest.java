/*
 * Tests the IzciFile plugin. save decodes base64 data into a Downloads file, through MediaStore
 * or, below API 29, through a FileProvider path. It then shows a toast and starts a chooser that
 * offers both sharing and opening the file. print hands the screen to PrintManager, and printHtml
 * loads HTML into a separate WebView and prints after the page finishes. PrintService replaces
 * PrintManager.print for every test here and collects the job titles in a static list.
 */
package com.pririvo.yonetim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IzciFilePluginTest.PrintService.class)
public class IzciFilePluginTest {

    /** The host's print service: records the title of each print job. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * The list is static because Robolectric creates the shadow objects itself; each test
         * reads it through the class.
         */
        static final List<String> titles = new ArrayList<>();

        @Implementation
        protected PrintJob print(String title, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            titles.add(title);
            return null;
        }
    }

    /**
     * JUnit builds a new instance for each test, so the initializer after this field empties the
     * titles left by earlier tests.
     */
    private final Page page = new Page();
    { PrintService.titles.clear(); }

    /**
     * The data is pasted into the JSON without escaping, so it must be plain base64 text.
     */
    private JSONObject save(String data) throws Exception {
        return page.call("IzciFile", "save", "{\"name\":\"rapor.txt\",\"mime\":\"text/plain\",\"data\":\"" + data + "\"}");
    }

    @Test
    public void saveWritesToDownloadsAndOffersOpenOrShare() throws Exception {
        // The 12 base64 characters, two of them padding, give 7 bytes, and those bytes are
        // compared with "merhaba" below.
        Uri uri = Uri.parse(save("bWVyaGFiYQ==").getJSONObject("data").getString("uri"));
        // The "media" authority shows that the file went through MediaStore at the default SDK
        // level.
        assertEquals("media", uri.getAuthority());
        ContentResolver cr = page.activity.getContentResolver();
        try (InputStream in = cr.openInputStream(uri)) { assertEquals("merhaba", new String(in.readAllBytes())); }
        try (Cursor c = cr.query(uri, new String[] { MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.IS_PENDING }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("rapor.txt", c.getString(0));
            assertEquals("text/plain", c.getString(1));
            // IS_PENDING is 0, so the entry was finished after it was written and is visible as a
            // complete download.
            assertEquals(0, c.getInt(2));
        }
        assertEquals("İndirilenler klasörüne kaydedildi: rapor.txt", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The ACTION_VIEW intent is the chooser's first initial intent, so opening the file is
        // offered next to sharing it.
        Intent view = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    @Test
    public void saveRejectsBadBase64AndUsesFileProviderBelowApi29() throws Exception {
        // One base64 character cannot make a whole byte, so decoding fails and save answers with
        // success false and an error message.
        JSONObject a = save("Q");
        assertFalse(a.getBoolean("success"));
        assertTrue(a.getJSONObject("error").getString("message").startsWith("Dosya kaydedilemedi: "));

        int sdk = Build.VERSION.SDK_INT;
        // API 28 sends save down the pre-MediaStore path. The finally block restores the real
        // level even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String uri = save("bWVyaGFiYQ==").getJSONObject("data").getString("uri");
            // Below API 29 the file goes into the app's own external Downloads folder, and the URI
            // maps it under the fileprovider authority's downloads path.
            assertEquals("content://com.pririvo.yonetim.fileprovider/downloads/rapor.txt", uri);
            File f = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "rapor.txt");
            assertEquals("merhaba", Files.readString(f.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void printHandsTheScreenToThePrintService() throws Exception {
        // print answers success at once and passes the given title to PrintManager.print.
        assertTrue(page.call("IzciFile", "print", "{\"title\":\"Rapor\"}").getBoolean("success"));
        assertEquals(List.of("Rapor"), PrintService.titles);
    }

    @Test
    public void printHtmlPrintsOnceWhenThePageHasLoaded() throws Exception {
        page.call("IzciFile", "printHtml", "{\"html\":\"<p>Fiş</p>\",\"title\":\"Fiş\"}");
        // The plugin keeps the print WebView in its private printView field, read here by
        // reflection.
        WebView w = ReflectionHelpers.getField(page.bridge.getPlugin("IzciFile").getInstance(), "printView");
        ShadowWebView sw = shadowOf(w);
        // The HTML is loaded against the panel's own origin, so relative links in it resolve to
        // the panel.
        assertEquals("https://panel.example/", sw.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Fiş</p>", sw.getLastLoadDataWithBaseURL().data);
        // JavaScript stays off in the print view.
        assertFalse(w.getSettings().getJavaScriptEnabled());
        // Nothing is printed before the page has finished loading.
        assertTrue(PrintService.titles.isEmpty());
        // The engine's page-finished callback, fired twice.
        sw.getWebViewClient().onPageFinished(w, "https://panel.example/");
        sw.getWebViewClient().onPageFinished(w, "https://panel.example/");
        // Two finish callbacks give one print job, so the plugin prints only the first time.
        assertEquals(List.of("Fiş"), PrintService.titles);
    }
}
