/*
 * Drives the Dropbox backup screen end to end against a LocalDropbox kept in a temporary folder.
 * open starts the app, saves documents and launches DropboxActivity from the list menu, and login
 * signs in. Each test then backs up, lists, restores, deletes or signs out through taps and
 * dialogs. AsyncTask work runs on the one worker thread set up in setUp, and settle alternates
 * between draining that worker and the main looper so results reach the screen before any
 * assertion. open sets main, screen and a, so every test calls it first, and login must follow
 * before any Dropbox action.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.app.DropboxClient;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dropboxstub.DropboxSignIn;
import dropboxstub.LocalDropbox;

/**
 * Backup and restore through Dropbox (list menu バックアップ → DropboxActivity), against the local
 * Dropbox service of stubs/dropbox.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {

    /**
     * This is the backup folder inside the local Dropbox; a zip's name is the listed row text plus
     * .zip.
     */
    private static final String BACKUPS = "Estilynx/backup/";
    /**
     * The worker has a single thread, so an empty task submitted to it finishes only after every
     * task queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LocalDropbox dropbox;
    private MainActivity main;
    private ActivityController<DropboxActivity> screen;
    private DropboxActivity a;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work goes to worker instead of Robolectric's paused executor, so settle can
        // wait for it.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        dropbox = new LocalDropbox(Files.createTempDirectory("dropbox").toFile());
        // Every DropboxClient request goes to the local folder service, and tearDown clears it
        // again so other test classes are unaffected.
        DropboxClient.httpRequestor = dropbox;
        // This clears any sign-in result left by an earlier test, so each test needs its own
        // login.
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        DropboxClient.httpRequestor = null;
        ShadowPausedAsyncTask.reset();
        // shutdownNow also drops tasks still queued, so the thread does not outlive the test.
        worker.shutdownNow();
    }

    /** Lets the background tasks finish and the main thread handle their results. */
    private void settle() throws Exception {
        // Three rounds let a result handled on the main thread start more background work and
        // still have it finished before returning; a longer chain than that is not waited for.
        for (int i = 0; i < 3; i++) {
            worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app, saves documents with the given titles and opens the list menu's バックアップ. */
    private String[] open(String... titles) throws Exception {
        main = AppStartTest.start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The backup menu item belongs to the document list, so the list is shown first.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estimates));
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Passing "" creates a new document each time, and the generated file names come back
            // in title order.
            names[i] = save("", titles[i]);
        }
        shadowOf(main).clickMenuItem(R.id.action_backup);
        // The activity is built from the intent the menu actually started, so it receives whatever
        // that intent carries.
        screen = Robolectric.buildActivity(DropboxActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        a = screen.get();
        // settle lets the screen's startup work finish before the test looks at its buttons and
        // list.
        settle();
        return names;
    }

    /** Writes a document (a new one for "") with the title, as the editor saves it. */
    private static String save(String fileName, String title) {
        // Loads the named file into currentDocument (a new document for ""), so saveDocument then
        // writes or renames it as the editor would.
        MainActivity.loadCurrentDocument(fileName, false);
        DataStore.currentDocument.title = title;
        DataStore.saveDocument();
        return DataStore.currentDocument.fileName;
    }

    private static String title(String fileName) {
        return DataStore.loadDocument(fileName, false).title;
    }

    /** Taps ログイン; the Dropbox sign-in (stand-in) allows access and hands back to the app. */
    private void login() throws Exception {
        a.findViewById(R.id.button_login).performClick();
        // The tap must start Dropbox's AuthActivity. No real sign-in takes place;
        // DropboxSignIn.approve grants access on the local service instead.
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        DropboxSignIn.approve(dropbox);
        // A pause and resume is what returning from the sign-in screen looks like to the activity,
        // so this is where it picks up the granted access.
        screen.pause().resume();
        settle();
    }

    private void tap(int id) throws Exception {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the showing dialog, after which the dialog's positive button is tapped. */
    private String confirm() throws Exception {
        // Takes the newest dialog, so it must be called while the confirmation is the latest one
        // shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    private String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog is showing, so callers can compare against the expected text
        // either way.
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
    }

    private void backUp() throws Exception {
        tap(R.id.button_backup);
        assertEquals("Dropboxへのバックアップを実行しますか？", confirm());
        assertEquals("データのバックアップが完了しました", message());
    }

    private List<String> rows() {
        ListView list = a.findViewById(R.id.dropbox_listView);
        List<String> rows = new ArrayList<>();
        // A list without an adapter has not been filled yet, so it counts as zero rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Taps a backup row and then the entry of its popup menu. */
    private void choose(int row, String entry) throws Exception {
        ListView list = a.findViewById(R.id.dropbox_listView);
        // A row tap opens a popup menu in its own window. The last root view is taken as that
        // popup and searched for its list.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        ListView menu = find(windows.getRootView(roots[roots.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by their text; when no entry matches, nothing is clicked and the
            // assertions that follow fail.
            if (menu.getAdapter().getItem(i).toString().equals(entry)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView find(View v) {
        // A depth-first search that returns the first ListView found, or null.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loginAndBackUpTwice_listsBothNewestFirstAndMarked() throws Exception {
        String[] docs = open("見積A", "見積B");
        assertTrue(shows(R.id.button_login));
        assertFalse(shows(R.id.button_backup));
        login();
        assertFalse(shows(R.id.button_login));
        assertTrue(shows(R.id.button_backup) && shows(R.id.button_logout));
        assertEquals(0, rows().size());

        backUp();
        List<String> first = rows();
        assertEquals(1, first.size());
        // A row's text is the backup name, plus the 最新 marker on the newest; stripping the marker
        // gives the zip's base name.
        String older = first.get(0).replace(" (最新)", "");
        assertEquals(older + " (最新)", first.get(0));
        ZipFile zip = new ZipFile(dropbox.file(BACKUPS + older + ".zip"));
        // The zip stores documents under data/ with their own file names.
        assertNotNull(zip.getFileHeader("data/" + docs[0]));
        assertNotNull(zip.getFileHeader("data/" + docs[1]));

        // Backup names have one-second resolution, so waiting a second gives the second backup a
        // name that differs and sorts later.
        Thread.sleep(1000);
        backUp();
        List<String> both = rows();
        assertEquals(2, both.size());
        // The newest row comes first and carries the marker, and the older row has lost it.
        assertTrue(both.get(0).endsWith(" (最新)") && both.get(0).compareTo(older) > 0);
        assertEquals(older, both.get(1));
    }

    @Test
    public void restoreOlderBackup_bringsDocumentBackAndBackReloadsList() throws Exception {
        String[] docs = open("見積A", "見積B");
        login();
        backUp();
        Thread.sleep(1000);
        // A2 exists only in the newer backup, and A3 (saved after it) in no backup. Restoring the
        // older backup must therefore bring back the first title.
        save(docs[0], "見積A2");
        backUp();
        save(docs[0], "見積A3");

        // Rows are listed newest first, so row 1 is the older backup.
        choose(1, "復元");
        assertEquals("Dropboxから選択した項目を復元しますか？", confirm());
        assertEquals("データの復元が完了しました", message());
        assertEquals("見積A", title(docs[0]));
        assertEquals("見積B", title(docs[1]));

        // Going back finishes the screen, and the list behind it must show the restored titles
        // instead of A3.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        String list = AppStartTest.screenText(main.findViewById(R.id.flContent));
        assertTrue(list, list.contains("見積A\n") && list.contains("見積B\n") && !list.contains("見積A3"));
    }

    @Test
    public void deleteNewestBackup_leavesTheOlderMarked() throws Exception {
        open("見積A");
        login();
        backUp();
        Thread.sleep(1000);
        backUp();
        List<String> both = rows();
        String newest = both.get(0).replace(" (最新)", "");

        // Deleting removes the zip, and the refreshed list marks the remaining backup as newest.
        choose(0, "削除");
        assertEquals("Dropboxから『" + both.get(0) + "』を削除しますか？", confirm());
        assertEquals("データを削除しました", message());
        assertFalse(dropbox.file(BACKUPS + newest + ".zip").exists());
        assertEquals(List.of(both.get(1) + " (最新)"), rows());
    }

    @Test
    public void logout_revokesTokenAndShowsLogin() throws Exception {
        open();
        login();
        // The token is kept so it can be tried again after logout.
        String token = Auth.getOAuth2Token();
        tap(R.id.button_logout);
        assertEquals("Dropboxからログアウトしますか？", confirm());
        assertTrue(shows(R.id.button_login));
        assertFalse(shows(R.id.button_backup) || shows(R.id.button_logout));
        // Logout also removes the stored token from the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("dropbox_token"));
        // The local service must reject the old token, which shows that logout revoked it on the
        // service and did not only forget it locally.
        try {
            new DropboxClient(a, token).listFiles("Estilynx/backup");
            throw new AssertionError("token still accepted");
        } catch (InvalidAccessTokenException expected) {
        }
    }

    @Test
    public void expiredToken_bringsBackLoginButton() throws Exception {
        open();
        login();
        backUp();
        // Invalidates every token the service has issued. The refresh then has its token rejected
        // and must sign out: login button shown, list empty, stored token gone.
        dropbox.expireTokens();
        a.onRefresh();
        settle();
        assertTrue(shows(R.id.button_login));
        assertFalse(shows(R.id.button_backup));
        assertEquals(0, rows().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("dropbox_token"));
    }

    @Test
    public void offline_showsConnectionMessageAndNoSignIn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows the connection message on opening and again
        // when ログイン is tapped, and it starts no sign-in activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        assertEquals("インターネットに接続されているかご確認ください", message());
        // The first message is dismissed, so the next message read comes from the login tap and
        // not from the opening.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(R.id.button_login);
        assertEquals("インターネットに接続されているかご確認ください", message());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /** Names are zero-padded times, so sorting them as text sorts them by time; the newest alone is marked. */
    @Test
    public void backupNames_sortNewestFirstWithOnlyTheNewestMarked() throws Exception {
        open("見積A");
        login();
        // This is the same pattern as the backup names. Every field is zero-padded, so text order
        // equals time order.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分ss秒");
        String before = format.format(new Date());
        backUp();
        String after = format.format(new Date());
        String name = rows().get(0).replace(" (最新)", "");
        assertTrue(name, name.matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d時\\d\\d分\\d\\d秒"));
        // The backup's name falls between the times read just before and just after it, so it is
        // the time the backup was made.
        assertTrue(name, name.compareTo(before) >= 0 && name.compareTo(after) <= 0);

        // Backups made by the app on another device at other times, then pull to refresh.
        String[] others = {"2024年03月09日 09時05分07秒", "2024年12月01日 00時00分00秒", "2023年11月30日 23時59分59秒"};
        // Copies of the real zip are made under fixed earlier names. The list orders all names by
        // descending text and marks only the first.
        for (String other : others) {
            Files.copy(dropbox.file(BACKUPS + name + ".zip").toPath(), dropbox.file(BACKUPS + other + ".zip").toPath());
        }
        a.onRefresh();
        settle();
        // others[1] comes before others[0] because its month text is larger, and others[2] has the
        // smallest year text, so it comes last.
        assertEquals(List.of(name + " (最新)", others[1], others[0], others[2]), rows());
    }

    @Test
    public void restoreWithFailedDownload_leavesAppFolderUntouched() throws Exception {
        String[] docs = open("見積A");
        login();
        backUp();
        save(docs[0], "見積A2");
        String name = rows().get(0).replace(" (最新)", "");
        // The backup is deleted on another device before the restore.
        assertTrue(dropbox.file(BACKUPS + name + ".zip").delete());
        // This records every path under the app root before the restore; comparing it with the
        // paths after shows the failed restore added and removed nothing.
        List<String> files = new ArrayList<>();
        Files.walk(new File(DataStore.getAppRoot()).toPath()).forEach(p -> files.add(p.toString()));

        choose(0, "復元");
        confirm();
        assertEquals("ERROR: データの復元に失敗しました", message());
        List<String> after = new ArrayList<>();
        Files.walk(new File(DataStore.getAppRoot()).toPath()).forEach(p -> after.add(p.toString()));
        assertEquals(files, after);
        // The document keeps the title it was saved with after the backup.
        assertEquals("見積A2", title(docs[0]));
    }
}
