/*
 * Robolectric tests of the document list. Each test starts the app through AppStartTest.start,
 * writes .ejs JSON files straight into the data folder and opens the list. It then drives the
 * screen with taps, row menus, popup picks, key events and dialog buttons, and checks the rows
 * shown and the files left on disk. Every helper that acts ends with idle(), so posted main-thread
 * work has run before the next assertion. The tests cover opening, copying, deleting, select mode,
 * tab filtering and order, partial failures, the rebuild job and the old-data copy.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The document list (drawer 書類作成) and its menu jobs 再構築 and 過去データ. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and opens the document list from the drawer. */
    static MainActivity openList() {
        MainActivity a = AppStartTest.start();
        showList(a);
        return a;
    }

    static void showList(MainActivity a) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estimates));
        idle();
    }

    /** Writes a document into data/ as DataStore.saveDocument does. */
    static void doc(String name, String title, String form) throws Exception {
        // Customer, honorific, date and number are fixed, so row() can build the expected row text
        // from the chip, title and form alone.
        JSONObject ins = new JSONObject().put("title", title).put("customer1", "山田").put("honorific", "様")
                .put("date", "2024/05/01").put("number", "N1").put("form", form);
        JSONObject o = new JSONObject().put("format", new JSONObject().put("version", 1.00))
                .put("inscription", ins).put("specification", new JSONArray());
        write(DataStore.getDataDir() + "/" + name, o.toString(4));
    }

    static void write(String path, String text) throws Exception {
        // Creates the data folder or any other parent when it does not exist yet.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String[] files(String dir) {
        String[] names = new File(dir).list();
        // File.list gives no fixed order, so names are sorted before arrays are compared.
        Arrays.sort(names);
        return names;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.tasklist_listView);
    }

    static String rows(ListView lv) {
        return AppStartTest.screenText(lv);
    }

    static void tap(ListView lv, int pos) {
        // Child views are indexed from the first visible row, hence the offset.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
        idle();
    }

    /** Long-presses a row and picks an item of its menu. */
    static void rowMenu(ListView lv, int pos, int itemId) {
        // pos is used directly as the child index, so the row must be on screen with the list
        // scrolled to the top.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
        pick(itemId);
    }

    /** Picks an item of the popup menu on screen. */
    static void pick(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    static void key(Activity a, int keyCode) {
        key(a, keyCode, 0);
    }

    static void key(Activity a, int keyCode, int meta) {
        // Sends a down and an up event with the same meta state, as a key press would.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The message of the dialog on screen; its positive button is pressed. */
    static String confirm() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is read before the click, because the click dismisses the dialog.
        String message = AppStartTest.screenText(d.getWindow().getDecorView());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static String row(String chip, String title, String form) {
        // The expected form text drops ".efm", so the list shows form names without the extension.
        return chip + "\n" + title + "\n山田 様\n2024/05/01 / N1 / " + form + "\n";
    }

    @Test
    public void documentList_rowsOpenCopyDeleteSelectMoveAndKeys() throws Exception {
        MainActivity a = AppStartTest.start();
        doc("e-20240501-a1.ejs", "見積A", "見積｜A4縦｜複｜青.efm");
        doc("e-20240503-b2.ejs", "", "請求｜A4縦｜黒.efm");
        doc("e-20240502-c3(conflict 1).ejs", "重なり", "納品｜A4縦｜黒.efm");
        doc("s-20240501-d4.ejs", "送った", "見積｜A4縦｜黒.efm");
        showList(a);
        ListView lv = list(a);
        // Rows are newest name first within the e- tab: 0503, then 0502 shown with 【重複】 for its
        // conflict suffix, then 0501; the empty title shows <no title>, and the s- file stays out.
        assertEquals(row("請求", "<no title>", "請求｜A4縦｜黒") + row("納品", "【重複】重なり", "納品｜A4縦｜黒")
                + row("見積", "見積A", "見積｜A4縦｜複｜青"), rows(lv));

        // a row opens its document; back returns to the list
        tap(lv, 1);
        // Row 1 is the conflict document, so its title appears in the editor.
        assertEquals("書類の編集", a.getTitle().toString());
        assertTrue(AppStartTest.screenText(a.findViewById(R.id.flContent)).contains("重なり\n"));
        a.onBackPressed();
        idle();

        // row menu コピー: a new document 《複写》見積A, saved on leaving
        rowMenu(list(a), 2, R.id.menu_task_copy);
        assertEquals("書類の作成", a.getTitle().toString());
        a.onBackPressed();
        idle();
        lv = list(a);
        assertEquals(4, lv.getCount());
        // The copy heads the list because its name sorts after the 2024 names.
        assertTrue(rows(lv).startsWith("見積\n《複写》見積A\n"));
        // Four written files plus the saved copy.
        assertEquals(5, files(DataStore.getDataDir()).length);

        // Del key on the selected row deletes it after a confirmation
        lv.requestFocus();
        // After the copy, 見積A sits at row 3.
        lv.setSelection(3);
        idle();
        key(a, KeyEvent.KEYCODE_FORWARD_DEL);
        assertTrue(confirm().contains("『見積A』 を削除しますか？"));
        assertFalse(new File(DataStore.getDataDir() + "/e-20240501-a1.ejs").exists());
        assertEquals(3, lv.getCount());

        // select mode: all, none, then move two rows to 完了
        rowMenu(lv, 0, R.id.menu_task_check);
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.ti_check).getVisibility());
        // The select button toggles between all rows checked and none.
        click(a, R.id.bt_select_select);
        assertTrue(((TaskListFragment.Task) lv.getItemAtPosition(2)).checked);
        click(a, R.id.bt_select_select);
        assertFalse(((TaskListFragment.Task) lv.getItemAtPosition(2)).checked);
        // In select mode a tap checks a row instead of opening it; rows 0 and 1 are the copy and
        // <no title>.
        tap(lv, 0);
        tap(lv, 1);
        click(a, R.id.bt_select_move);
        // With these two rows checked, the move menu hides its edit item.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_select_edit).isVisible());
        pick(R.id.menu_select_contract);
        assertEquals(row("納品", "【重複】重なり", "納品｜A4縦｜黒"), rows(lv));
        String[] names = files(DataStore.getDataDir());
        // The move renames e- to c- and keeps the rest of the name, so the sorted names begin with
        // the two c- files.
        assertTrue(names[0].equals("c-20240503-b2.ejs") && names[1].startsWith("c-2") && names[2].startsWith("e-"));

        // F2: next tab; 完了 now holds the moved rows; select all and delete them
        key(a, KeyEvent.KEYCODE_F2);
        assertEquals(row("見積", "送った", "見積｜A4縦｜黒"), rows(lv));
        key(a, KeyEvent.KEYCODE_F2);
        assertTrue(rows(lv).contains("《複写》見積A") && rows(lv).contains("<no title>"));
        click(a, R.id.bt_select_select);
        click(a, R.id.bt_select_delete);
        assertTrue(confirm().contains("選択している書類を削除しますか？"));
        assertEquals(0, lv.getCount());
        assertArrayEquals(new String[] {"e-20240502-c3(conflict 1).ejs", "s-20240501-d4.ejs"}, files(DataStore.getDataDir()));

        // back leaves select mode; F1 starts a new document
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.findViewById(R.id.layout_select).getVisibility());
        key(a, KeyEvent.KEYCODE_F1);
        assertEquals("書類の作成", a.getTitle().toString());
    }

    /** Ctrl+F10 on the focused list opens the menu of its selected row, and nothing without one. */
    @Test
    public void ctrlF10_opensSelectedRowsMenuOnly() throws Exception {
        MainActivity a = AppStartTest.start();
        doc("e-20240501-a1.ejs", "見積A", "見積｜A4縦｜複｜青.efm");
        showList(a);
        ListView lv = list(a);
        // Without touch mode set, requestFocus would also select a row and the menu would open.
        lv.getViewRootImpl().touchModeChanged(true);   // a tap puts the window in touch mode:
        lv.requestFocus();                              // the list takes focus with no row selected
        idle();
        assertTrue(lv.isFocused());
        assertEquals(ListView.INVALID_POSITION, lv.getSelectedItemPosition());
        key(a, KeyEvent.KEYCODE_F10, KeyEvent.META_CTRL_ON);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        // Leaving touch mode lets setSelection mark a row, which Ctrl+F10 then needs.
        lv.getViewRootImpl().touchModeChanged(false);
        idle();
        lv.setSelection(0);
        idle();
        key(a, KeyEvent.KEYCODE_F10, KeyEvent.META_CTRL_ON);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_task_copy).isVisible());
    }

    @Test
    public void tabs_listOnlyTheirPrefixNewestNameFirst() throws Exception {
        MainActivity a = AppStartTest.start();
        doc("e-20240101-x.ejs", "e1", "");
        doc("e-20241231-x.ejs", "e3", "");
        doc("e-20240601-x.ejs", "e2", "");
        doc("s-20240101-x.ejs", "s1", "");
        doc("c-20240101-x.ejs", "c1", "");
        doc("o-20240101-x.ejs", "o1", "");
        doc("o-20240102-x.ejs", "o2", "");
        // The x- prefix, the upper-case E-, the .txt name and the directory below all fall outside
        // every tab.
        doc("x-20240101-x.ejs", "x1", "");
        doc("e-20240101-y.txt", "txt", "");
        doc("E-20240101-x.ejs", "upper", "");
        // A directory would sort first by its 2099 name, so the expected lists prove directories
        // are skipped.
        new File(DataStore.getDataDir() + "/e-20991231-dir.ejs").mkdirs();
        showList(a);
        int[] tabs = {R.id.bt_situation_edit, R.id.bt_situation_send, R.id.bt_situation_contract, R.id.bt_situation_other};
        // Within each tab, names sort newest first: 1231, 0601, 0101.
        String[] expected = {"e3 e2 e1", "s1", "c1", "o2 o1"};
        for (int i = 0; i < tabs.length; i++) {
            click(a, tabs[i]);
            ListView lv = list(a);
            StringBuilder titles = new StringBuilder();
            for (int p = 0; p < lv.getCount(); p++) {
                titles.append(p > 0 ? " " : "").append(((TaskListFragment.Task) lv.getItemAtPosition(p)).title);
            }
            assertEquals(expected[i], titles.toString());
        }
    }

    @Test
    public void partWayFailures_keepTheFailedRowsChecked() throws Exception {
        MainActivity a = AppStartTest.start();
        doc("e-20240103-a.ejs", "A", "");
        doc("e-20240102-b.ejs", "B", "");
        doc("e-20240101-c.ejs", "C", "");
        showList(a);
        ListView lv = list(a);
        // The list shows A, B, C; rows 0 and 1 check A and B.
        rowMenu(lv, 0, R.id.menu_task_check);
        tap(lv, 0);
        tap(lv, 1);
        // Removing B's file outside the app makes its move fail while A's succeeds.
        new File(DataStore.getDataDir() + "/e-20240102-b.ejs").delete();
        click(a, R.id.bt_select_move);
        pick(R.id.menu_select_other);
        assertEquals("ERROR : 一部の書類の移動に失敗しました", toast());
        assertTrue(new File(DataStore.getDataDir() + "/o-20240103-a.ejs").exists());
        // A left the e- tab; B and C remain, and B stays checked so it can be retried.
        assertEquals(2, lv.getCount());
        TaskListFragment.Task b = (TaskListFragment.Task) lv.getItemAtPosition(0);
        assertTrue(b.title.equals("B") && b.checked);

        // Checking C too: C's delete succeeds, while B's fails again since its file is gone.
        tap(lv, 1);
        click(a, R.id.bt_select_delete);
        confirm();
        assertEquals("ERROR : 一部の書類の削除に失敗しました", toast());
        assertEquals(1, lv.getCount());
        assertTrue(((TaskListFragment.Task) lv.getItemAtPosition(0)).checked);
        assertArrayEquals(new String[] {"o-20240103-a.ejs"}, files(DataStore.getDataDir()));

        // the PDF list's select-mode delete keeps the row whose file could not be deleted
        PDFListActivity p = PdfListTest.openPdfList(a, "p1", "p2");
        ListView pl = p.findViewById(R.id.pdf_list_listView);
        PdfListTest.rowMenu(p, 0, R.id.menu_pdf_list_check);
        // bt_pl_select checks every row; p2.pdf is then removed so only p1's delete succeeds, and
        // p2's row stays while the documents folder ends up empty.
        click(p, R.id.bt_pl_select);
        new File(DataStore.getDocumentsDir() + "/p2.pdf").delete();
        click(p, R.id.bt_pl_delete);
        confirm();
        assertEquals("ERROR: 一部のファイルの削除に失敗しました", toast());
        assertEquals("p2\n", PdfListTest.names(pl));
        assertEquals(0, files(DataStore.getDocumentsDir()).length);
    }

    @Test
    public void rebuild_writesFormsFontsAndInfoPagesAnew() throws Exception {
        MainActivity a = openList();
        File form = new File(DataStore.getFormDir() + "/見積｜A4縦｜複｜青.efm");
        long formLength = form.length();
        // A stock form is deleted and a user form added, while the font and info pages are
        // truncated, to show that the rebuild restores each one.
        form.delete();
        write(DataStore.getFormDir() + "/mine.efm", "x");
        write(DataStore.getFontDir() + "/ipaexg.ttf", "");
        write(DataStore.getInfoDir() + "/information_android_v1.html", "");
        write(DataStore.getInfoDir() + "/license_android.html", "");
        shadowOf(a).clickMenuItem(R.id.action_rebuild);
        idle();
        assertTrue(confirm().contains("帳票などの基本データを再構築しますか？"));
        assertEquals("基本データの再構築が完了しました", toast());
        // The restored form matches the length it had before.
        assertEquals(formLength, form.length());
        assertFalse(new File(DataStore.getFormDir() + "/mine.efm").exists());
        assertTrue(new File(DataStore.getFontDir() + "/ipaexg.ttf").length() > 1000000);
        assertTrue(new File(DataStore.getInfoDir() + "/information_android_v1.html").length() > 100);
        assertTrue(new File(DataStore.getInfoDir() + "/license_android.html").length() > 100);
    }

    @Test
    public void oldDataCopy_copiesTheOldFolderWhole() throws Exception {
        MainActivity a = openList();
        // The old folder lies in external storage; its data and conf files are copied into the app
        // root.
        String old = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Estilynx";
        String[] paths = {"/data/e-20200101-old1.ejs", "/data/s-20200102-old2.ejs", "/conf/setting.json"};
        String[] texts = {"{\"inscription\":{\"title\":\"古い見積\",\"form\":\"見積｜A4縦｜黒.efm\"}}",
                "{\"inscription\":{\"title\":\"古い送付\"}}", "{\"company\":{\"name\":\"旧商店\"}}"};
        for (int i = 0; i < paths.length; i++) {
            write(old + paths[i], texts[i]);
        }
        shadowOf(a).clickMenuItem(R.id.action_datacopy);
        idle();
        // Two confirmations in a row: a guide and then the question itself; the completion message
        // shows in a third dialog.
        assertTrue(confirm().contains("過去のデータをコピーするには \"次\" を選択してください。"));
        assertTrue(confirm().contains("過去データをコピーしますか？"));
        assertTrue(AppStartTest.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("過去データのコピーが完了しました。"));
        for (int i = 0; i < paths.length; i++) {
            assertEquals(texts[i], new String(Files.readAllBytes(new File(DataStore.getAppRoot() + paths[i]).toPath()), StandardCharsets.UTF_8));
            // The old copy is left unchanged.
            assertEquals(texts[i], new String(Files.readAllBytes(new File(old + paths[i]).toPath()), StandardCharsets.UTF_8));
        }
        // move_f is written into the old conf folder after copying.
        assertTrue(new File(old + "/conf/move_f").exists());
        // The copied setting.json is loaded into the settings, and the list then shows the copied
        // document.
        assertEquals("旧商店", DataStore.settings.companyJa.name);
        assertTrue(rows(list(a)).contains("古い見積"));
    }
}
