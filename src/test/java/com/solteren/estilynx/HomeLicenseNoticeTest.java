/*
 * Tests the home screen, the license page and the start-up notice, each by starting MainActivity
 * through AppStartTest.start with the system property estilynx.infoUrl pointing at the notice
 * source. The home test reads the info page the app wrote under DataStore.getInfoDir() and drives
 * its WebViewClient, which turns each link into an intent or a screen switch. The notice test
 * serves a notice from a local HttpServer and checks that it is shown once. The property and the
 * default shared preferences persist between starts, so a later start(null) keeps the URL an
 * earlier call set.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.free.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home page with its links, the license page, and the notice fetched at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeLicenseNoticeTest {

    /**
     * Reads the whole file as UTF-8 so the test can inspect the page the app wrote to disk.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Idles the main looper first so that any posted startActivity has run; getNextStartedActivity
     * consumes the intent, so successive calls return the started intents in order.
     */
    private static Intent next(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void home_showsInfoPageAndItsLinksOpenTheirScreens() throws Exception {
        MainActivity activity = start(null);
        assertEquals("ホーム", activity.getTitle().toString());
        WebView webView = activity.findViewById(R.id.webView);
        String page = DataStore.getInfoDir() + "/information_android_v1.html";
        assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());
        String html = read(page);
        // The page carries update_text with each newline turned into "<br />", so "a\nb" must
        // appear as "<p>\na<br />b\n</p>", with no %UPDATE% placeholder left.
        String update = activity.getString(R.string.update_text).replace("\n", "<br />");
        assertTrue(html, html.contains("<p>\n" + update + "\n</p>"));
        assertFalse(html.contains("%UPDATE%"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the WebView does not load the link itself; the client starts an ACTION_VIEW
        // intent for it instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/a"));
        Intent browser = next(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/a", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/b"));
        assertEquals("https://example.com/b", next(activity).getDataString());
        // Links with the estilynx: scheme map to app destinations rather than web pages.
        assertTrue(client.shouldOverrideUrlLoading(webView, "estilynx:setting"));
        assertEquals(SettingActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, "estilynx:help"));
        assertTrue(next(activity).getDataString().contains("estilynx-help"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "estilynx:store"));
        assertTrue(next(activity).getDataString().startsWith("market://details?id="));
        // estilynx:list starts no activity; it switches the main screen in place, so only the
        // title and the shown list change after idling.
        assertTrue(client.shouldOverrideUrlLoading(webView, "estilynx:list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("書類作成", activity.getTitle().toString());
        assertTrue(AppStartTest.show(activity).contains("編集中\n送付済\n完了\nその他"));
    }

    @Test
    public void license_drawerItemShowsLicensePage() throws Exception {
        MainActivity activity = start(null);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_license));
        Intent intent = next(activity);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the intent but does not start it, so WebActivity is built from the
        // captured intent.
        AppCompatActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("ライセンス情報", web.getSupportActionBar().getTitle().toString());
        // WebActivity's WebView is taken as the first child of its content view.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String page = DataStore.getInfoDir() + "/license_android.html";
        assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(read(page).contains("IPAex"));
    }

    @Test
    public void notice_servedLocallyShowsOnceWithLinkButton() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests, so each app start can be shown to fetch exactly once.
        AtomicInteger hits = new AtomicInteger();
        // The assertions below show the lines after the number 3 become the button label, the
        // link, the dialog title and, for all remaining lines, the message.
        byte[] body = ("# notice\n// number, button, link, title, body\n3\n詳しく見る\nhttps://example.com/notice/3\n"
                + "お知らせ\n本文の1行目\n本文の2行目\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/info.txt", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The fetch runs on the calling thread, so its dialog is up once the start is idle.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            MainActivity activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/info.txt");
            assertEquals(1, hits.get());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
            assertEquals("本文の1行目\n本文の2行目\n", shadowOf(dialog).getMessage().toString());
            assertEquals("詳しく見る", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // The negative button is the link button; clicking it opens the link as a view intent.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals("https://example.com/notice/3", next(activity).getDataString());

            // Five hours on, the app starts anew: the same notice is fetched but not shown again.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putLong("informationTime", System.currentTimeMillis() - 5 * 3600000L).apply();
            // Baseline count, so the second start can be shown to add no dialog.
            int shown = ShadowDialog.getShownDialogs().size();
            // start(null) keeps the server URL set above, so this start reaches the same server,
            // as the second hit confirms.
            start(null);
            assertEquals(2, hits.get());
            // The notice is fetched again but not shown, because number 3 has already been seen.
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        } finally {
            // Stops at once, releasing the port even when an assertion failed.
            server.stop(0);
        }
    }

    /** Starts the app with the notice fetched from url (a closed local port when null). */
    private static MainActivity start(String url) {
        if (url != null) {
            System.setProperty("estilynx.infoUrl", url);
        }
        // The fallback applies only if no earlier call set the property; nothing listens on port
        // 1, so the fetch fails and no notice appears.
        System.getProperties().putIfAbsent("estilynx.infoUrl", "http://127.0.0.1:1/");
        return AppStartTest.start();
    }
}
