/*
 * Robolectric tests of the app start, plus helpers that other tests reuse. start() resets the
 * static state a new process would clear, mounts external storage, grants the storage permissions
 * and sends the notice fetch to a local port, then builds MainActivity and drains the main looper.
 * screenText walks a view tree depth-first and collects the visible, non-empty texts, and show()
 * prints the title, the fragment area, any WebView URL and any showing dialog. The two tests check
 * the first-run files and drawer state, and the finish after a storage permission request comes
 * back empty.
 */
package com.solteren.estilynx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: Robolectric hosts MainActivity as Android would, with external storage
 * present and the storage permission allowed, and this prints what the screen shows.
 * Run: mvn -B -ntp test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts MainActivity as a user meets it and lets its first-run work finish. */
    public static MainActivity start() {
        // Each start is a new process on Android: the app's static state starts over.
        MainActivity.versionChecked = false;
        // Robolectric keeps static fields between tests in one JVM, so each one left by an earlier
        // start is cleared here.
        MainActivity.storageInitialized = false;
        MainActivity.currentNavId = 0;
        MainActivity.estimatesShown = false;
        MainActivity.versionUpdateStatus = FileUtils.versionStatus;
        MainActivity.keyListener = null;
        TaskListFragment.tabIndex = 0;
        DataStore.currentDocument = null;
        DataStore.savedDocument = null;
        DataStore.extraNames = null;
        // Set through reflection because the field is not reachable from the test.
        ReflectionHelpers.setStaticField(MainActivity.class, "formFileErrorShown", false);
        // FileProvider keeps its roots per process; the new start has new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The notice fetch that the start runs goes to this machine, never to the fixed host.
        System.getProperties().putIfAbsent("estilynx.infoUrl", "http://127.0.0.1:1/");
        // setup() takes the activity through create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the queued main-thread work lets the first-run setup finish before tests look at
        // files or views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown texts of a view tree, one line each, in screen order. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses add their labels too; empty texts add no blank
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Prints the title and the shown texts of the fragment area and of a showing dialog. */
    public static String show(MainActivity activity) {
        String text = "=== " + activity.getTitle() + " ===\n"
                + screenText(activity.findViewById(R.id.flContent));
        WebView webView = activity.findViewById(R.id.webView);
        if (webView != null) {
            // Present only on screens whose layout holds a webView; its last loaded URL stands in
            // for the page text.
            text += "[page] " + shadowOf(webView).getLastLoadedUrl() + "\n";
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read, and only while it is still showing, so a dismissed one
        // adds nothing.
        if (dialog != null && dialog.isShowing()) {
            text += "--- dialog ---\n" + screenText(dialog.getWindow().getDecorView());
        }
        System.out.print(text);
        return text;
    }

    @Test
    public void start_setsUpAndShowsDocumentListFromDrawer() {
        MainActivity activity = start();
        show(activity);
        // A length over a million bytes shows the full font was copied, not an empty file.
        assertTrue(new File(DataStore.getFontDir() + "/ipaexg.ttf").length() > 1000000);
        assertTrue(new File(DataStore.getFormDir() + "/見積｜A4縦｜複｜青.efm").exists());
        assertTrue(new File(DataStore.getDataDir()).isDirectory());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The first start has no remembered item: only the shown screen's item is checked.
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The item title serves as the failure message; only nav_home may be checked.
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).getItemId() == R.id.nav_home, menu.getItem(i).isChecked());
        }
        // Calls the drawer handler directly instead of opening the drawer and tapping.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estimates));
        shadowOf(Looper.getMainLooper()).idle();
        String screen = show(activity);
        assertEquals("書類作成", activity.getTitle().toString());
        assertTrue(screen.contains("編集中\n送付済\n完了\nその他"));
    }

    @Test
    public void start_withoutStoragePermissionAsksForIt_cancelledRequestFinishes() {
        // The first start sets up folders and static state; the second activity is then built with
        // the permissions denied.
        start();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Android hands an interrupted request back with empty results.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }
}
