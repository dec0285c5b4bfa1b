/*
 * Checks the document model's arithmetic and file handling without the editor. The line and
 * document builders feed Document.recalculate, and totals flattens the results into one string, so
 * each expected case reads as a single row. The other tests run DataStore save and load against
 * the real data directory, DialogHelper.incrementCode, and the calculator dialog reached through
 * EstimateEditorTest's helpers. The file tests call AppStartTest.start first so the data directory
 * exists, and they count toasts through Robolectric.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.solteren.estilynx.DataStore.Document;
import com.solteren.estilynx.DataStore.SpecLine;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor's jobs rest on: totals, file names, loading, numbering, the calculator. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {

    /**
     * Sets the line's tax mode and rate directly. As the expected buckets show, taxMode -1 makes
     * the line follow the document, while 0, 1 and 2 give it its own 非課税, 外税 or 内税.
     */
    static SpecLine line(String price, String quantity, int taxMode, int taxRate) {
        SpecLine l = new SpecLine();
        l.setPrice(price);
        l.setQuantity(quantity);
        l.taxMode = taxMode;
        l.taxRate = taxRate;
        return l;
    }

    static Document document(int taxMode, int scale, int roundTotal, int roundTax, SpecLine... lines) {
        // Installs a blank Settings only when none exists, so the recalculate below always runs
        // with settings present; settings left by an earlier test are kept.
        if (DataStore.settings == null) DataStore.settings = new DataStore.Settings();
        Document d = new Document();
        d.taxMode = taxMode;
        d.roundScale = scale;
        d.roundTotal = roundTotal;
        d.roundTax = roundTax;
        for (SpecLine l : lines) d.specs.add(l);
        // Totals, buckets and line totals are filled in only by recalculate, so it runs once after
        // all lines are added.
        d.recalculate();
        return d;
    }

    /**
     * Field order is subtotal, taxable amount, internalTax, externalTax, total, then " untaxed"
     * when the flag is set. In the cases below, internalTax holds tax added on top of prices (外税)
     * and externalTax holds tax already inside them (内税), for example 20 and 74 in mode 0.
     */
    static String totals(Document d) {
        StringBuilder sb = new StringBuilder(d.subtotal.toPlainString() + " " + d.taxableAmount.toPlainString() + " "
                + d.internalTax.toPlainString() + " " + d.externalTax.toPlainString() + " " + d.total.toPlainString()
                + (d.hasUntaxedItems ? " untaxed" : ""));
        // Buckets are printed in list order, so the expected strings also pin that order,
        // ascending by rate.
        for (DataStore.TaxBucket b : d.taxBuckets) {
            sb.append(" [").append(b.taxRate).append("% ").append(b.total.toPlainString()).append(' ')
                    .append(b.internalTax.toPlainString()).append(' ').append(b.externalTax.toPlainString()).append(']');
        }
        return sb.toString();
    }

    @Test
    public void recalculate_eachTaxModeWithLineModes_bucketsSortedByRate() {
        // Document rate 10: a line following the document, an own 内税 8% line, an untaxed line,
        // a zero-price line and an own 外税 10% line.
        String[] expected = {
            "2500 1200 20 74 2520 untaxed [8% 1000 0 74] [10% 200 20 0]",         // 0 非課税
            "2500 2200 120 74 2620 untaxed [8% 1000 0 74] [10% 1200 120 0]",        // 1 外税
            "2500 2200 20 164 2520 untaxed [8% 1000 0 74] [10% 1200 20 90]",        // 2 内税
            "2500 0 0 0 2500",                                                      // 3 消費税別途
        };
        // The subtotal is 1000 + 500×2 + 300 + 0 + 200 = 2500 in every mode. In mode 1 the
        // following line joins the 外税 10% bucket, so (1000 + 200) × 10% = 120 is added, giving
        // 2620, and the own 内税 8% line holds 1000 × 8/108 = 74.07, cut to 74. In mode 2 the
        // following line holds 1000 × 10/110 = 90.9, cut to 90, so the contained tax is 74 + 90 =
        // 164. Mode 3 drops all tax, buckets and the untaxed flag, even for lines with their own
        // mode.
        for (int mode = 0; mode < 4; mode++) {
            assertEquals("mode " + mode, expected[mode], totals(document(mode, 0, 0, 0, line("1000", "1", -1, 10),
                    line("500", "2", 2, 8), line("300", "1", 0, 0), line("0", "5", -1, 10), line("200", "1", 1, 10))));
        }
        // Lines that cancel out leave a zero subtotal: no buckets, tax or untaxed flag.
        assertEquals("0 0 0 0 0", totals(document(1, 0, 0, 0, line("1000", "1", -1, 10), line("-1000", "1", 0, 0))));
    }

    @Test
    public void recalculate_roundingModesAndScale() {
        // 123.45 × 3 = 370.35 at 外税 10%: {scale, line rounding, tax rounding} → line, tax, total.
        int[][] modes = {{0, 0, 0}, {1, 1, 2}, {2, 2, 1}, {0, 2, 2}};
        String[] expected = {"370 37 407", "370.4 37.1 407.5", "370.35 37.04 407.39", "371 38 409"};
        // The results show rounding code 0 cuts, 1 rounds half up and 2 rounds up, at the given
        // number of decimals, with tax taken from the rounded line total. Row 2: 370.35 becomes
        // 370.4, 10% of that is 37.04, rounded up to 37.1, total 407.5. Row 4: 371, then 37.1
        // rounded up to 38, total 409.
        for (int i = 0; i < modes.length; i++) {
            // A fresh line is needed on each pass because recalculate stores lineTotal on the line
            // object itself, which is read back below.
            SpecLine l = line("123.45", "3", -1, 10);
            Document d = document(1, modes[i][0], modes[i][1], modes[i][2], l);
            assertEquals(expected[i], l.lineTotal.toPlainString() + " " + d.internalTax.toPlainString() + " " + d.total.toPlainString());
        }
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DataStore.getDataDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveDocument_renamesByStatusAndDate_loadDocumentOfMissingOrBrokenFile() throws Exception {
        // The toast count is taken after start so that only this test's toasts are counted.
        AppStartTest.start();
        int toasts = ShadowToast.shownToastCount();
        // A missing file is not an error: it yields an empty document with prefixIndex 1 and shows
        // no toast.
        Document d = DataStore.currentDocument = DataStore.loadDocument("s-20240101-missing.ejs", false);
        assertEquals(1, d.prefixIndex);
        assertEquals(0, d.specs.size());
        assertEquals(toasts, ShadowToast.shownToastCount());

        d = DataStore.currentDocument = DataStore.loadDocument(DataStore.newDocumentFileName(), false);
        DataStore.savedDocument = d.copy();
        // The first 11 characters are the prefix letter, a dash, eight date digits and a dash, so
        // id is the rest of the name, which every later rename keeps.
        String id = d.fileName.substring(11);
        // A document equal to savedDocument is not written, so the data directory stays empty.
        DataStore.saveDocument();
        assertEquals(0, new File(DataStore.getDataDir()).list().length);
        d.title = "T";
        d.date = "2024/05/06";
        d.specs.add(line("1.5", "2", 2, 8));
        // Once the content differs, the save writes a file named from the prefix letter and the
        // date's digits.
        DataStore.saveDocument();
        assertEquals("e-20240506-" + id, d.fileName);
        // prefixIndex 3 gives the o- prefix.
        d.prefixIndex = 3;
        DataStore.saveDocument();
        assertEquals("o-20240506-" + id, d.fileName);
        // A date field that holds 未定 instead of a date still yields a fixed eight-digit date part,
        // 21161120.
        d.date = "未定";
        DataStore.saveDocument();
        assertEquals("o-21161120-" + id, d.fileName);
        // Each renaming save replaces the previous file, so only one file remains.
        String[] files = new File(DataStore.getDataDir()).list();
        assertEquals(1, files.length);
        assertEquals(d.fileName, files[0]);
        Document back = DataStore.loadDocument(d.fileName, false);
        // The JSON round trip keeps every field that sameContent compares.
        assertTrue(back.sameContent(d));

        // The header still loads although the spec array holds a bare 7. The object element
        // becomes a line with the default taxMode -1, the 7 gives no line, and one error toast is
        // shown.
        Files.write(new File(DataStore.getDataDir(), "e-20240101-bad.ejs").toPath(),
                "{\"inscription\":{\"title\":\"X\",\"tax_mode\":2},\"specification\":[{\"name\":\"a\",\"price\":\"5\"},7]}".getBytes(StandardCharsets.UTF_8));
        back = DataStore.loadDocument("e-20240101-bad.ejs", false);
        assertEquals("X", back.title);
        assertEquals(2, back.taxMode);
        assertEquals(1, back.specs.size());
        assertEquals(-1, back.specs.get(0).taxMode);
        assertEquals("ERROR : 書類データの読み込みに失敗しました", EstimateEditorTest.toast());
        // Text that is not JSON leaves every field at its default (empty title, taxMode 1) and
        // shows a second toast.
        Files.write(new File(DataStore.getDataDir(), "e-20240101-bad.ejs").toPath(), "not json".getBytes());
        back = DataStore.loadDocument("e-20240101-bad.ejs", false);
        assertEquals("", back.title);
        assertEquals(1, back.taxMode);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // A renaming save whose write fails part way (a full disk) keeps the old file and says so.
        Files.createSymbolicLink(new File(DataStore.getDataDir(), "e-21161120-" + id).toPath(), new File("/dev/full").toPath());
        // The link sits at the name the prefix-0 save targets, so the write goes to /dev/full and
        // fails. The save reports the error, and the o- file still loads with its title.
        d.prefixIndex = 0;
        DataStore.saveDocument();
        assertEquals("ERROR : 書類データの保存に失敗しました", EstimateEditorTest.toast());
        assertEquals("T", DataStore.loadDocument("o-21161120-" + id, false).title);
    }

    @Test
    public void incrementCode_keepsWidthAndWraps() {
        // Only the trailing digits change, incremented within their width. 999 wraps to 001 rather
        // than 000, a code without trailing digits gets 01 appended, and an empty code stays
        // empty.
        String[][] cases = {{"ES00000", "ES00001"}, {"A-009", "A-010"}, {"A-999", "A-001"}, {"9999", "0001"},
                {"12", "13"}, {"A-", "A-01"}, {"No.7x", "No.7x01"}, {"", ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], DialogHelper.incrementCode(c[0]));
        }
    }

    @Test
    public void calculator_chainingAndLimits() {
        // This opens a new line's product dialog and then its price calculator.
        EstimateEditorTest.newDocument();
        EstimateEditorTest.click(R.id.estimate_specification_button1);
        EstimateEditorTest.click(R.id.estimate_specification_add_button);
        EstimateEditorTest.dialog().findViewById(R.id.p_price_button).performClick();
        EstimateEditorTest.idle();
        AlertDialog d = EstimateEditorTest.dialog();
        // Typing 1 2 ＋ 3 shows the second operand, 3. Pressing × then applies the pending 12 + 3 =
        // 15 and shows × as the new pending operator.
        assertEquals("3", EstimateEditorTest.calc("1 2 ＋ 3"));
        assertEquals("＝", EstimateEditorTest.textIn(d, R.id.btn_equ)); // ＝ while a second operand is typed
        assertEquals("15", EstimateEditorTest.calc("×"));
        assertEquals("×", EstimateEditorTest.textIn(d, R.id.panel_mid));
        String[][] cases = {
            {"2 ＋ 3 ＋ 4 =", "9"},          // each operator first applies the pending one
            {"2 ＋ × 5 =", "10"},            // a second operator replaces the first
            {"0 0 0 7", "7"},                // leading zeros are dropped
            {"1 0 ÷ 3 =", "3.3333"},          // division keeps four decimals, cut
            {"5 ＋ DEL 2", "52"},             // DEL on an empty operand drops the operator
            {"+/- 4", "-4"},
            {". 5 . DEL DEL", "0"},
            {"1 ÷ 0 =", "0 では割れません."},
            {"9 9 9 9 9 9 9 9 9 × 9 9 9 9 9 9 9 9 9 =", "範囲を超えています."},
            {"9 9 9 9 9 9 9 9 9 × 9 9 9 9 9 9 9 9 9 = 3", "3"},  // the range error starts over
        };
        // AC clears the calculator before each case, so no case inherits the previous one's state.
        for (String[] c : cases) {
            assertEquals(c[0], c[1], EstimateEditorTest.calc("AC " + c[0]));
        }
        // After the last case the display holds one plain value, so the key reads OK again. The
        // dialog is still open because every = press above came while the key read ＝.
        assertEquals("OK", EstimateEditorTest.textIn(d, R.id.btn_equ));
        assertTrue(d.isShowing());
    }
}
