/*
 * Tests the PDF list screen that the document list opens from its PDF menu item. openPdfList
 * writes small fake PDFs with staggered modification times and builds PDFListActivity from the
 * started intent. rowMenu, rename, names and resolve drive row menus and the rename dialog, strip
 * timestamps from the rows, and look up FileProvider URIs. One test walks view, open, send,
 * rename, delete and select mode; the other checks the names rename refuses.
 */
package com.solteren.estilynx;

import static com.solteren.estilynx.DocumentListTest.click;
import static com.solteren.estilynx.DocumentListTest.confirm;
import static com.solteren.estilynx.DocumentListTest.files;
import static com.solteren.estilynx.DocumentListTest.idle;
import static com.solteren.estilynx.DocumentListTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.solteren.estilynx.free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The PDF list (document list menu PDF一覧). */
@RunWith(RobolectricTestRunner.class)
public class PdfListTest {

    /** Writes PDFs into documents/, the first the newest, and opens PDF一覧 from the document list. */
    static PDFListActivity openPdfList(MainActivity a, String... names) throws Exception {
        // Each file is one hour older than the one before, so names[0] is newest; the first test
        // shows the list in that order.
        long now = System.currentTimeMillis();
        for (int i = 0; i < names.length; i++) {
            File f = new File(DataStore.getDocumentsDir() + "/" + names[i] + ".pdf");
            // The content includes the name, so every file has its own size, which resolve
            // reports.
            DocumentListTest.write(f.getPath(), "%PDF-1.4 " + names[i]);
            f.setLastModified(now - i * 3600000L);
        }
        shadowOf(a).clickMenuItem(R.id.action_pdf_list);
        // The intent started from MainActivity is built into the activity by hand, because
        // Robolectric only records it.
        PDFListActivity p = Robolectric.buildActivity(PDFListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        return p;
    }

    /** Taps a row and picks an item of its menu. */
    static void rowMenu(PDFListActivity p, int pos, int itemId) {
        ListView pl = p.findViewById(R.id.pdf_list_listView);
        // The row view, position and id (also pos) open the row's menu; the item is then fed
        // straight to onMenuItemClick as a RoboMenuItem.
        pl.performItemClick(pl.getChildAt(pos), pos, pos);
        p.onMenuItemClick(new RoboMenuItem(itemId));
        idle();
    }

    static String names(ListView pl) {
        // Drops every "yyyy-MM-dd HH:mm" line plus its newline from the row text, leaving one line
        // per name.
        return DocumentListTest.rows(pl).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n", "");
    }

    /** The file behind a content URI of the app's FileProvider: its name and size. */
    static String resolve(Uri uri) {
        // With a null projection, FileProvider's cursor returns the display name in column 0 and
        // the size in column 1.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(0) + ":" + c.getLong(1);
        }
    }

    static void rename(PDFListActivity p, int pos, String name) {
        rowMenu(p, pos, R.id.menu_pdf_list_rename);
        // The rename dialog reuses the number_dialog_edit field for the new name.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.number_dialog_edit)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pdfList_viewOpenSendRenameDeleteAndSelectMode() throws Exception {
        MainActivity a = DocumentListTest.openList();
        PDFListActivity p = openPdfList(a, "見積A", "請求B (conflict 1)", "estilynx_2024_05_01");
        ListView pl = p.findViewById(R.id.pdf_list_listView);
        assertEquals("見積A\n請求B (conflict 1)\nestilynx_2024_05_01\n", names(pl));
        String docs = "content://com.solteren.estilynx.free.provider/documents/";

        rowMenu(p, 0, R.id.menu_pdf_list_view);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file name is percent-encoded in the URI path by Uri.encode.
        assertEquals(docs + Uri.encode("見積A.pdf"), view.getData().toString());
        assertEquals("見積A.pdf:" + "%PDF-1.4 見積A".getBytes("UTF-8").length, resolve(view.getData()));

        rowMenu(p, 1, R.id.menu_pdf_list_open);
        // Open and send go through a wrapper whose EXTRA_INTENT holds the real intent; view is
        // started directly.
        Intent open = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(resolve(open.getData()).startsWith("請求B (conflict 1).pdf:"));

        rowMenu(p, 2, R.id.menu_pdf_list_send);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is the file name without ".pdf".
        assertEquals("estilynx_2024_05_01", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(resolve((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).startsWith("estilynx_2024_05_01.pdf:"));

        rename(p, 2, "納品C");
        // After renaming, the row keeps its third place in the list.
        assertEquals("見積A\n請求B (conflict 1)\n納品C\n", names(pl));
        assertArrayEquals(new String[] {"納品C.pdf", "見積A.pdf", "請求B (conflict 1).pdf"}, files(DataStore.getDocumentsDir()));

        rowMenu(p, 0, R.id.menu_pdf_list_delete);
        // The delete confirmation names the file, including its extension.
        assertTrue(confirm().contains("『見積A.pdf』を削除しますか？"));
        assertEquals("請求B (conflict 1)\n納品C\n", names(pl));
        assertArrayEquals(new String[] {"納品C.pdf", "請求B (conflict 1).pdf"}, files(DataStore.getDocumentsDir()));

        // select mode: send both as one ACTION_SEND_MULTIPLE of cache copies, then delete both
        rowMenu(p, 0, R.id.menu_pdf_list_check);
        // By the two-URI check below, bt_pl_select leaves both remaining rows selected.
        click(p, R.id.bt_pl_select);
        click(p, R.id.bt_pl_send);
        // The bulk send is started by the PDF list itself, so it is read from p, not a.
        Intent multi = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.getAction());
        ArrayList<Uri> uris = multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertTrue(uri.toString().startsWith("content://com.solteren.estilynx.free.provider/cache/"));
            // Each shared cache copy must match its documents original byte for byte.
            String name = resolve(uri).split(":")[0];
            assertArrayEquals(Files.readAllBytes(new File(DataStore.getDocumentsDir() + "/" + name).toPath()),
                    Files.readAllBytes(new File(DataStore.getCacheDir() + "/" + name).toPath()));
        }
        click(p, R.id.bt_pl_delete);
        assertTrue(confirm().contains("選択しているファイルを削除しますか？"));
        // The bulk delete empties both the list and the folder.
        assertEquals(0, pl.getCount());
        assertEquals(0, files(DataStore.getDocumentsDir()).length);
    }

    @Test
    public void rename_refusesForbiddenCharactersAndAnExistingName() throws Exception {
        PDFListActivity p = openPdfList(DocumentListTest.openList(), "一番", "二番");
        // Covers slash, backslash, dot, ? and *, plus the existing name. The version padded with
        // full-width spaces gets the same-name error, so surrounding spaces are trimmed before
        // that check.
        String[] refused = {"a/b", "a\\b", "a.b", "a?b", "a*b", "二番", "　二番　"};
        for (String name : refused) {
            // The latest dialog before the attempt lets the test prove that a new dialog opens
            // afterwards.
            AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
            rename(p, 0, name);
            // Names containing 二番 expect the same-name error; all the others expect the
            // forbidden-character error.
            assertEquals(name, name.contains("二番") ? "ERROR: 同名のファイルが存在します"
                    : "ERROR: ファイル名に使用できない文字が含まれています", toast());
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(before, again);
            // The reopened dialog holds the original name, not the rejected input.
            assertEquals("一番", ((EditText) again.findViewById(R.id.number_dialog_edit)).getText().toString());
            again.dismiss();
            // A refused rename leaves the files unchanged.
            assertArrayEquals(new String[] {"一番.pdf", "二番.pdf"}, files(DataStore.getDocumentsDir()));
        }
        assertEquals("一番\n二番\n", names((ListView) p.findViewById(R.id.pdf_list_listView)));
    }
}
