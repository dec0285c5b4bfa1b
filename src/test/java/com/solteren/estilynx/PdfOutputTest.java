/*
 * Drives the editor as a user would, then reads the PDFs back with the pdftotext, pdfinfo and
 * pdfimages command-line tools, so those tools must be on the PATH. newDocument builds the same
 * three-line document for the output tests. menu clicks an item and polls until the export's
 * ProgressDialog goes away. fromUri copies whatever an outgoing intent points at into a temp file.
 * The rule tests skip the editor: pagesOf sets DataStore.currentDocument, empties the cache and
 * calls createPdf, so they need a started MainActivity and the form named by FORM.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;


import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.free.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * PDF out: from the document editor's menu a document typed in as a user would becomes a
 * PDF that is shown, opened with, sent, saved (with a password) or printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfOutputTest {
    /**
     * The form file every rule test prints with; the missing-form test deletes it. Its settings
     * overlay sits in the conf folder under the same name with the .eov extension.
     */
    private static final String FORM = "見積｜A4縦｜複｜青.efm";
    /**
     * Set by start() and used by every helper; each test begins with a fresh start.
     */
    private MainActivity a;
    /**
     * Root view of the editor fragment in flContent, set by newDocument; tests that only call
     * start() never set it.
     */
    private View editor;

    /**
     * Runs every task queued on the main looper, so clicks that post their work take effect before
     * the next step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        a = AppStartTest.start();
    }

    /** From the app's start: the document list, its FAB, three lines at 10% and 8%, then title, customer and date. */
    private void newDocument() throws Exception {
        start();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // The FAB is looked up on the document list screen, so the list is shown first.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estimates));
        idle();
        a.findViewById(R.id.action_button).performClick();
        idle();
        editor = a.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        editor.findViewById(R.id.estimate_specification_add_button).performClick();
        // NEUTRAL keeps the same dialog open for the next line, so one reference is filled three
        // times; POSITIVE takes the last line and closes it.
        AlertDialog item = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tax choice 0 gives the line no rate of its own; only choices above 1 fill the rate
        // field.
        line(item, "床材張替", "3", "式", "1200", 0, "");
        item.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // 保存して次
        line(item, "照明器具", "2", "台", "500", 0, "");
        item.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        line(item, "飲料", "4", "本", "250", 2, "8");                   // 外税 8%
        item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) editor.findViewById(R.id.estimate_title_edit)).setText("事務所改装工事");
        ((EditText) editor.findViewById(R.id.estimate_customer1_edit)).setText("株式会社テスト商事");
        editor.findViewById(R.id.estimate_date_button).performClick();
        // The month argument counts from zero, as in DatePicker, so 4 is the fifth month that
        // assertDocument looks for.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the line dialog's fields. tax is the spinner position, and rate is typed only for
     * positions above 1, so it is ignored for 0 and 1.
     */
    private static void line(AlertDialog d, String name, String qty, String unit, String price, int tax, String rate) {
        ((EditText) d.findViewById(R.id.p_name_edit)).setText(name);
        ((EditText) d.findViewById(R.id.p_quantity_edit)).setText(qty);
        ((EditText) d.findViewById(R.id.p_unit_edit)).setText(unit);
        ((EditText) d.findViewById(R.id.p_price_edit)).setText(price);
        ((Spinner) d.findViewById(R.id.p_tax_spinner)).setSelection(tax);
        if (tax > 1) ((EditText) d.findViewById(R.id.p_tax_edit)).setText(rate);
    }

    /** Picks an item of the editor's options menu (0: none) and waits until the export's spinner closes. */
    private void menu(int id) throws Exception {
        // With id 0 nothing is clicked, so callers can wait for an export started another way: a
        // key, a dialog button or createPdf.
        if (id != 0) shadowOf(a).clickMenuItem(id);
        idle();
        // Polls at most 300 times at 100 ms each, about 30 s. Sleeping gives the export time to
        // finish, and idle() delivers what it posts back. The loop ends at once when the latest
        // dialog is not a showing ProgressDialog.
        for (int i = 0; i < 300; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof ProgressDialog) || !d.isShowing()) break;
            Thread.sleep(100);
            idle();
        }
    }

    /** The PDF behind a content uri handed to another app. */
    private File fromUri(Uri uri) throws Exception {
        File f = File.createTempFile("shared", ".pdf");
        // The uri is read through the content resolver, so the check covers what a receiving app
        // would get.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    static String run(String... cmd) throws Exception {
        // stderr is thrown away. A nonzero exit is marked with a FAILED prefix, so callers can
        // assert that a tool refused the file, as pdftotext does with an encrypted PDF and no
        // password.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() == 0 ? out : "FAILED " + out;
    }

    static String pdfText(File pdf) throws Exception {
        // -layout keeps labels and values on one line with runs of spaces between them, which the
        // " +" patterns rely on. "-" writes to stdout, and each page ends with a form feed.
        return run("pdftotext", "-layout", pdf.getPath(), "-");
    }

    private static void assertDocument(String text) {
        // The entries are regex fragments in which " +" allows for layout spacing. Lines:
        // 3×1,200=3,600, 2×500=1,000, 4×250=1,000, so the subtotal is 5,600. Tax is 10% of 4,600 =
        // 460 plus 8% of 1,000 = 80, giving 540, so the total is 6,140.
        for (String s : new String[] {"御見積書", "件名：事務所改装工事", "株式会社テスト商事", "2024年5月15日", "床材張替", "照明器具",
                "飲料", "1,200", "3,600", "1,000", "小計 +5,600", "消費税 +540", "合計 +6,140", "￥6,140 -"}) {
            // Only parentheses are escaped, so entries may use other regex syntax; (?s) lets .*
            // run across the line breaks of the page text.
            assertTrue(s + " in\n" + text, text.matches("(?s).*" + s.replace("(", "\\(").replace(")", "\\)") + ".*"));
        }
    }

    @Test
    public void preview_F3AndMenuWritePdfToCacheAndShowIt() throws Exception {
        newDocument();
        View title = editor.findViewById(R.id.estimate_title_edit);
        // F3 sent to a focused field starts the preview with no menu click, so menu(0) only waits
        // for it.
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3));
        menu(0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The preview file sits in the cache directory under the title plus a suffix. The intent's
        // uri is checked too, since it must give the same content.
        File[] pdfs = a.getCacheDir().listFiles((dir, n) -> n.startsWith("事務所改装工事_") && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertDocument(pdfText(pdfs[0]));
        assertDocument(pdfText(fromUri(view.getData())));

        Thread.sleep(1000);   // the preview name carries the time to the second
        menu(R.id.action_view_pdf);
        view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertDocument(pdfText(fromUri(view.getData())));
        // The first preview's file is kept, so two PDFs are in the cache after the second.
        assertEquals(2, a.getCacheDir().list((dir, n) -> n.endsWith(".pdf")).length);
    }

    @Test
    public void open_offersPdfToViewerApps() throws Exception {
        newDocument();
        menu(R.id.action_open_pdf);
        // Open wraps an ACTION_VIEW intent in a chooser; the inner intent travels in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertDocument(pdfText(fromUri(view.getData())));
    }

    @Test
    public void send_sharesPdfWithTitleAsSubject() throws Exception {
        newDocument();
        menu(R.id.action_send_pdf);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The PDF's uri travels as EXTRA_STREAM, not as the intent's data.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("事務所改装工事", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertDocument(pdfText(fromUri(send.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    /** Fills the save dialog the menu item shows and presses OK. */
    private void save(String password, boolean open) throws Exception {
        // The item shows the save dialog rather than a spinner; the export runs only after OK, and
        // the menu(0) below waits for it.
        menu(R.id.action_save_pdf);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog proposes the document title as the file name.
        assertEquals("事務所改装工事", ((EditText) d.findViewById(R.id.save_pdf_dialog_edit)).getText().toString());
        ((EditText) d.findViewById(R.id.save_pdf_dialog_password)).setText(password);
        ((CheckBox) d.findViewById(R.id.save_pdf_dialog_checkbox)).setChecked(open);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu(0);
    }

    @Test
    public void save_writesPdfToDocumentsFolder() throws Exception {
        newDocument();
        save("", false);
        // The saved file is the proposed name plus .pdf in the documents folder.
        File pdf = new File(DataStore.getDocumentsDir(), "事務所改装工事.pdf");
        assertDocument(pdfText(pdf));
        // pdfinfo reports encryption; with an empty password the file is not encrypted.
        assertFalse(run("pdfinfo", pdf.getPath()).contains("Encrypted:      yes"));
        assertNotNull(ShadowToast.getLatestToast());
        // A toast reports the save, and without the open check box no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        save("", true);   // a second save never overwrites and, when asked, opens the PDF
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertDocument(pdfText(fromUri(view.getData())));
        // The first file is still there, so the second save gets the (1) suffix.
        assertTrue(new File(DataStore.getDocumentsDir(), "事務所改装工事(1).pdf").exists());
    }

    @Test
    public void saveWithPassword_pdfAsksForIt() throws Exception {
        newDocument();
        save("himitsu", false);
        File pdf = new File(DataStore.getDocumentsDir(), "事務所改装工事.pdf");
        assertTrue(pdf.exists());
        // Without the user password both tools fail, so run returns text that starts with FAILED.
        assertTrue(pdfText(pdf).startsWith("FAILED"));
        assertTrue(run("pdfinfo", pdf.getPath()).startsWith("FAILED"));
        // -upw supplies the user password, after which the whole document reads as usual.
        assertDocument(run("pdftotext", "-upw", "himitsu", "-layout", pdf.getPath(), "-"));
        // After the save the settings hold an 8-character owner password, though the test never
        // set one.
        assertEquals(8, DataStore.settings.config.ownerPass.length());
    }

    /** Stands in for the print spooler: takes the adapter PrintManager hands over and the adapter's results. */
    public static class Spooler {
        /**
         * The method names and parameters match IPrintManager.print and the layout and write
         * callbacks, because createDelegatingProxy forwards each interface call to the method here
         * with the same signature.
         */
        public IPrintDocumentAdapter adapter;
        public PrintDocumentInfo info;
        public PageRange[] written;
        /**
         * Set by either failure callback; stays null while layout and write succeed.
         */
        public CharSequence failed;

        /**
         * Only keeps the adapter; the test then drives the adapter itself in place of the spooler.
         */
        public Bundle print(String job, IPrintDocumentAdapter adapter, PrintAttributes attributes, String pkg, int appId, int userId) {
            this.adapter = adapter;
            return null;
        }

        public void onLayoutFinished(PrintDocumentInfo info, boolean changed, int sequence) {
            this.info = info;
        }

        public void onLayoutFailed(CharSequence error, int sequence) {
            failed = error;
        }

        public void onWriteFinished(PageRange[] pages, int sequence) {
            written = pages;
        }

        public void onWriteFailed(CharSequence error, int sequence) {
            failed = error;
        }
    }

    @Test
    public void print_adapterLaysOutAndWritesThePages() throws Exception {
        newDocument();
        Spooler spooler = new Spooler();
        // Printing is declared as a device feature, and the print binder is replaced by a proxy
        // onto spooler, so IPrintManager.print lands in Spooler.print.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                ReflectionHelpers.createDelegatingProxy(IPrintManager.class, spooler));
        // Android hands the activity's PrintManager the activity; Robolectric's base context is the application
        ReflectionHelpers.setField(a.getSystemService(Context.PRINT_SERVICE), "mContext", a);
        menu(R.id.action_print);
        assertNotNull(spooler.adapter);
        // The adapter is driven in the order a spooler uses: start, then layout, then write.
        spooler.adapter.start();
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        // Null old attributes mean a first layout. Sequence numbers 1, 2 and 3 only tag the
        // callbacks.
        spooler.adapter.layout(null, attributes, ReflectionHelpers.createDelegatingProxy(ILayoutResultCallback.class, spooler), new Bundle(), 1);
        idle();
        assertEquals("事務所改装工事.pdf", spooler.info.getName());
        // The three lines fit on one page of the form.
        assertEquals(1, spooler.info.getPageCount());
        File out = new File(a.getCacheDir(), "printed.pdf");
        // MODE_CREATE makes the file if needed, and READ_WRITE lets the adapter write the PDF into
        // it.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        spooler.adapter.write(new PageRange[] {PageRange.ALL_PAGES}, fd, ReflectionHelpers.createDelegatingProxy(IWriteResultCallback.class, spooler), 2);
        idle();
        assertNull(spooler.failed);
        assertEquals(PageRange.ALL_PAGES, spooler.written[0]);
        assertDocument(pdfText(out));
        // The PDF reaches the spooler only through the descriptor; no temp.pdf is left under the
        // files root.
        assertFalse(new File(DataStore.getFilesRoot(), "temp.pdf").exists());

        // A destination that cannot be written is reported to the spooler as failed.
        spooler.written = null;
        // A read-only descriptor makes the write fail. That failure comes back through
        // onWriteFailed, and written stays null.
        fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        spooler.adapter.write(new PageRange[] {PageRange.ALL_PAGES}, fd, ReflectionHelpers.createDelegatingProxy(IWriteResultCallback.class, spooler), 3);
        idle();
        assertNotNull(spooler.failed);
        assertNull(spooler.written);
    }

    @Test
    public void missingForm_showsRebuildDialogInsteadOfPdf() throws Exception {
        newDocument();
        File form = new File(DataStore.getFormDir(), FORM);
        // delete() must succeed; otherwise the form could still be present while the test passes.
        assertTrue(form.delete());
        menu(R.id.action_view_pdf);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("帳票ファイルを再構築する必要があります｡", shadowOf(d).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // No PDF is written while the form is missing.
        assertEquals(0, a.getCacheDir().list((dir, n) -> n.endsWith(".pdf")).length);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 再構築する
        idle();
        // Rebuilding puts the form file back.
        assertTrue(form.exists());
    }

    // ---- rules the PDF rests on, through the preview's own path (MainActivity.createPdf → EstimatePdf) ----

    private static DataStore.SpecLine spec(String name, String qty, String price) {
        // Quantity and price go in as text through the setters, the way the dialog passes them.
        DataStore.SpecLine s = new DataStore.SpecLine();
        s.productName = name;
        s.setQuantity(qty);
        s.setPrice(price);
        return s;
    }

    private String[] pagesOf(DataStore.Document doc) throws Exception {
        // Every rule document gets the same title and FORM, so pages differ only by what the test
        // puts in.
        doc.title = "rule";
        doc.formName = FORM;
        DataStore.currentDocument = doc;
        // Emptying the cache makes pdfs[0] below the file this call wrote.
        for (File f : a.getCacheDir().listFiles()) f.delete();
        MainActivity.createPdf(2, "");
        menu(0);
        File[] pdfs = a.getCacheDir().listFiles((dir, n) -> n.endsWith(".pdf"));
        // pdftotext ends every page with a form feed, so splitting with limit -1 keeps a trailing
        // empty entry. n pages give n+1 entries, hence pages.length - 1 in the tests.
        return pdfText(pdfs[0]).split("\f", -1);
    }

    private DataStore.Document lines(int n) {
        DataStore.Document doc = new DataStore.Document();
        // Each line reads 品目<n>番 at quantity 1 and price 100, so a page's text shows which lines
        // it holds.
        for (int i = 1; i <= n; i++) doc.specs.add(spec("品目" + i + "番", "1", "100"));
        return doc;
    }

    @Test
    public void pages_markerTakesLastSlotOnlyWhenLinesFollow() throws Exception {
        start();
        String[] pages = pagesOf(lines(18));   // 18 rows fill page 1 exactly: no marker, no second page
        assertEquals(1, pages.length - 1);
        assertTrue(pages[0].contains("品目18番"));
        // A single page shows neither marker nor a page count such as 1 / 1.
        assertFalse(pages[0].contains("次ページに続く") || pages[0].contains("以下余白") || pages[0].matches("(?s).*1 */ *1.*"));
        pages = pagesOf(lines(19));            // with more to come, the 18th slot says so
        assertEquals(2, pages.length - 1);
        assertTrue(pages[0].contains("品目17番") && pages[0].contains("次ページに続く") && pages[0].matches("(?s).*1 */ *2.*"));
        assertFalse(pages[0].contains("品目18番") || pages[0].contains("以下余白"));
        assertTrue(pages[1].contains("品目18番") && pages[1].contains("品目19番") && pages[1].contains("以下余白") && pages[1].matches("(?s).*2 */ *2.*"));

        // next_page:false from the form settings (conf/<form>.eov): every slot holds a line, 18 + 36 fill two pages
        Files.write(new File(DataStore.getConfDir(), FORM.replace(".efm", ".eov")).toPath(),
                "[common]\nnext_page:false\n".getBytes(StandardCharsets.UTF_8));
        // With no marker, page 1 holds 18 lines and page 2 holds 36. 54 lines therefore end
        // exactly at the foot of page 2 and leave no slot for the end mark.
        pages = pagesOf(lines(54));
        assertEquals(2, pages.length - 1);
        assertTrue(pages[0].contains("品目18番") && !pages[0].contains("次ページに続く"));
        assertTrue(pages[1].contains("品目54番") && !pages[1].contains("以下余白"));
    }

    @Test
    public void tax_labelsFollowTaxKindAndRates() throws Exception {
        start();
        DataStore.Document doc = lines(0);
        // 2 × 1,100 = 2,200.
        doc.specs.add(spec("本体", "2", "1100"));
        doc.taxMode = 2;                                // 内税 10%: tax is contained in the prices
        String page = pagesOf(doc)[0];
        // Tax contained in 2,200 at 10% is 2,200 × 10 / 110 = 200, and the total stays 2,200.
        assertTrue(page, page.matches("(?s).*消費税 +\\(10%\\) +\\(内\\) 200.*合計 +2,200.*"));
        doc.taxMode = 1;                                // 外税 10%: added on top, no (内) label
        page = pagesOf(doc)[0];
        // 10% on top: 2,200 + 220 = 2,420.
        assertTrue(page, page.matches("(?s).*消費税 +\\(10%\\) +220.*合計 +2,420.*"));
        doc.specs.get(0).taxMode = 1;                   // a second rate: the single-rate label goes
        doc.specs.get(0).taxRate = 8;
        doc.specs.add(spec("送料", "1", "1000"));
        page = pagesOf(doc)[0];
        // 8% of 2,200 is 176 and 10% of the 1,000 postage is 100, so the tax is 276 and the total
        // 3,476.
        assertTrue(page, page.matches("(?s).*消費税 +276.*合計 +3,476.*") && !page.contains("%)"));
        doc.taxMode = 0;                                // 非課税: no tax row at all
        doc.specs.remove(0);
        page = pagesOf(doc)[0];
        // Only the postage is left, so the subtotal and total are both 1,000.
        assertTrue(page, page.matches("(?s).*小計 +1,000.*合計 +1,000.*") && !page.contains("消費税"));
    }

    @Test
    public void brankZero_hidesZeroPricesAmountsAndTotals() throws Exception {
        start();
        DataStore.Document doc = lines(0);
        // One line with zero quantity and zero price, one with a quantity but a zero price.
        doc.specs.add(spec("別途御相談", "0", "0"));
        doc.specs.add(spec("無償点検", "2", "0"));
        String page = pagesOf(doc)[0];
        assertTrue(page.contains("別途御相談") && page.contains("無償点検") && page.contains("小計"));
        // No standalone 0 appears anywhere, and there is no yen sign, since the total is zero as
        // well.
        assertFalse(page, page.matches("(?s).*\\b0\\b.*") || page.contains("￥"));
    }

    @Test
    public void templateItems_item8MonthAndJpegImage_otherImageTypeFailsThePdf() throws Exception {
        start();
        BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // ImageIO writes a real 40×20 JPEG for the form's img item to embed.
        ImageIO.write(logo, "jpg", new File(DataStore.getConfDir(), "logo.jpeg"));
        File eov = new File(DataStore.getConfDir(), FORM.replace(".efm", ".eov"));
        // This overlay replaces the whole .eov. It adds an item8_m text, the month of itemLine8
        // after the prefix 月=, and an img box placed by its corner coordinates.
        Files.write(eov.toPath(), ("[page1_en]\nitem8_m|x1:300|y1:760|size:9|left:'月='\n"
                + "img|x1:40|y1:700|x2:140|y2:760|file:'logo.jpeg'\n").getBytes(StandardCharsets.UTF_8));
        DataStore.Document doc = lines(1);
        doc.itemLine8 = "2024/07/15";
        assertTrue(pagesOf(doc)[0].contains("月=7"));
        File pdf = a.getCacheDir().listFiles((dir, n) -> n.endsWith(".pdf"))[0];
        // pdfimages lists the embedded picture with its pixel size of 40 by 20.
        assertTrue(run("pdfimages", "-list", pdf.getPath()).matches("(?s).*image +40 +20 .*"));

        // An image the PDF library cannot read is an error, not a page without it.
        Files.copy(new File(DataStore.getConfDir(), "logo.jpeg").toPath(), new File(DataStore.getConfDir(), "logo.gif").toPath());
        // The GIF has the JPEG's bytes under a new name; only the extension differs.
        Files.write(eov.toPath(), "[page1_en]\nimg|x1:40|y1:700|x2:140|y2:760|file:'logo.gif'\n".getBytes(StandardCharsets.UTF_8));
        for (File f : a.getCacheDir().listFiles()) f.delete();
        // Drops the earlier preview's intents so the check below sees only this export.
        shadowOf(a).clearNextStartedActivities();
        MainActivity.createPdf(2, "");
        menu(0);
        assertEquals(0, a.getCacheDir().list((dir, n) -> n.endsWith(".pdf")).length);
        // The failure shows as a toast beginning with ERROR.
        assertTrue(DocumentListTest.toast().startsWith("ERROR"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void companyStamp_followsCompanySealChoice() throws Exception {
        start();
        // Copies an existing PNG into conf as stamp_company.png.
        Files.copy(new File(DataStore.getInfoDir(), "info_app_icon.png").toPath(), new File(DataStore.getConfDir(), "stamp_company.png").toPath());
        DataStore.Document doc = lines(1);
        pagesOf(doc);
        File pdf = a.getCacheDir().listFiles((dir, n) -> n.endsWith(".pdf"))[0];
        // pdfimages -list prints two header lines, so two lines mean no image: the stamp is left
        // out while companySeal is 0.
        assertEquals(2, run("pdfimages", "-list", pdf.getPath()).split("\n").length);   // header lines only
        doc.companySeal = 1;
        pagesOf(doc);
        pdf = a.getCacheDir().listFiles((dir, n) -> n.endsWith(".pdf"))[0];
        // With companySeal 1 the stamp is embedded, so more lines follow the header.
        assertTrue(run("pdfimages", "-list", pdf.getPath()).split("\n").length > 2);
    }
}
