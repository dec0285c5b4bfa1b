/*
 * Turns the current estimate held in DataStore into a PDF file by running a form template's
 * drawing instructions over it. startExport saves the output options and runs ExportTask.
 * ExportTask calls buildPdf off the UI thread, then views, opens or sends the file, or shows a
 * toast. buildPdf first runs computeUniformTax and loadTemplates; loadTemplates reads the base
 * template and an optional overlay through loadTemplateFile, then spreads the document's lines
 * over pages in estimateRows. buildPdf then calls drawPage once per page and saves the file. The
 * %IF directives read during loading share the static flags and condition state, which each file
 * load resets. saveState and saveTemplateFile write the changed settings, colors and start/end
 * items back to a template file.
 */
package com.solteren.estilynx;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.ixdenex.pdflib.PDFDoc;
import com.ixdenex.pdflib.PDFPage;
import com.ixdenex.pdflib.PdfHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the template settings, the parsed drawing instructions and the per-export output options
 * in instance fields. It reads the document, company data and settings from DataStore's static
 * state. One instance should only run one export at a time, because loadTemplates rebuilds every
 * list at the start of each export.
 */
public class EstimatePdf {

    /**
     * Set to "0.01" by resetState and replaced by the common version key. saveTemplateFile always
     * writes it back, even when nothing else changed.
     */
    public String version;
    /**
     * A file name, not a path. buildPdf joins it to DataStore.getFontDir() when it creates the
     * document.
     */
    public String font;
    public String pageSize;
    /**
     * Left empty unless the template's common section gives org_size. When it is set, drawPage
     * replaces zoom with the page-width ratio and ignores any zoom key.
     */
    public String orgSize;
    public String direction;
    /**
     * When true, s_price and s_price_unit leave a row blank if its quantity compares equal to 1.
     * Because compareTo is used, 1 and 1.00 both count as one.
     */
    public boolean brankPrice;
    /**
     * When true, total, tax_include and the per-row price and amount columns skip values whose
     * signum is zero.
     */
    public boolean brankZero;
    /**
     * Controls whether loadTemplates puts a null page-break entry into estimateRows when a page
     * fills up. s_product draws a null entry with nextPageText.
     */
    public boolean nextPage;
    public String nextPageText;
    /**
     * When true, loadTemplates may add a closing null entry after the last item. s_product draws
     * it with marginBelowText.
     */
    public boolean marginBelow;
    public String marginBelowText;
    /**
     * Template offsets for each page layout. They are added to every x1/x2/y1/y2 value before zoom
     * is applied, so they are scaled together with the coordinates.
     */
    public float page1RevisionX,page1RevisionY,page2RevisionX,page2RevisionY;
    /**
     * Offsets for each page layout that are added after zoom, so they move drawings by an unscaled
     * amount. saveTemplateFile writes them back only when they differ from the saveState snapshot.
     */
    public float page1AdjustX,page1AdjustY,page2AdjustX,page2AdjustY;
    /**
     * Multiplies sizes, spacings, widths and coordinates in drawPage. drawPage overwrites it when
     * orgSize is set.
     */
    public float zoom;
    /**
     * Every instruction drawn on a page in order, including the start and end items from the _st
     * and _en sections. page2Items is used for pages after the first only when it is non-empty.
     */
    public ArrayList<String> page1Items = new ArrayList<>();
    public ArrayList<String> page2Items = new ArrayList<>();
    /**
     * Copies of the instructions from the [page1_st], [page1_en], [page2_st] and [page2_en]
     * sections. saveTemplateFile writes these lists back, because the combined page lists also
     * hold [page1]/[page2] lines that are never saved.
     */
    public ArrayList<String> page1StartItems = new ArrayList<>();
    public ArrayList<String> page1EndItems = new ArrayList<>();
    public ArrayList<String> page2StartItems = new ArrayList<>();
    public ArrayList<String> page2EndItems = new ArrayList<>();
    /**
     * Named colors from [color] sections. The keys are stored with a leading % so that a
     * color:%name option in drawPage can match them directly.
     */
    public ArrayList<ColorDef> colorDefs = new ArrayList<>();
    /**
     * Static, so the state survives between instances. [variable] lines set to true add to it, and
     * %IF/%ELSEIF tags are tested against it. Every path out of loadTemplateFile clears it, and so
     * does resetState, so a flag only affects directives that come after it in the same file.
     */
    public static ArrayList<String> selectedFlags = new ArrayList<>();
    /**
     * Snapshot taken by saveState. saveTemplateFile writes a setting only when its current value
     * differs from this snapshot.
     */
    public boolean savedBrankPrice;
    public boolean savedBrankZero;
    public boolean savedNextPage;
    public String savedNextPageText;
    public boolean savedMarginBelow;
    public String savedMarginBelowText;
    public float savedPage1AdjustX,savedPage1AdjustY,savedPage2AdjustX,savedPage2AdjustY;
    /**
     * Static condition state shared by evaluateDirective and loadTemplateFile. conditionSkip makes
     * loadTemplateFile ignore lines. conditionMatched records whether some branch of the current
     * %IF block has already been taken.
     */
    static boolean conditionSkip;
    static boolean conditionMatched;

    /**
     * One entry per printed row across all pages: the document's lines in order, plus null entries
     * for page-break and closing texts. drawPage finds the first row of a page with startRow and
     * reads up to lineCount entries from there.
     */
    private ArrayList<DataStore.SpecLine> estimateRows = new ArrayList<>();
    /**
     * Computed by computeUniformTax before each export. When it is true, s_tax_div draws nothing.
     */
    private boolean uniformTax = false;
    /**
     * Rows per page from the pageline keys. A value of 0 means the key was never given, and
     * loadTemplates then fills in defaults.
     */
    private int page1LineCount = 0;
    private int page2LineCount = 0;
    /**
     * Set by loadTemplates and at least 1 after it runs. drawPage uses it for page numbering and
     * the PAGE/PAGEN filters.
     */
    public int pageCount = 0;
    private String sendTarget = "";
    private String outputPath = "";
    private String pdfOwnerPassword = "";
    private String pdfUserPassword = "";
    boolean openAfterSave = false;
    /**
     * Chosen by the caller of startExport. onPostExecute maps 1 and 2 to View, 3 to Open and 4 to
     * Send; any other value only shows a saved-to-folder toast.
     */
    private int exportMode = 0;
    private ProgressDialog progressDialog;

    /**
     * One key/value pair from a [color] section. The key includes the % prefix, and the value is
     * the text later given to PdfHelper.parseColor.
     */
    public class ColorDef {
        public String key = "";
        public String value = "";
    }

    // 日付の編集
    private String formatDate(Calendar calendar, SimpleDateFormat formatter, String date) {
        // Splits the value into year, month and day with parseDatePart and reformats it only when
        // all three are positive. Any missing, zero or non-numeric part, or an exception, returns
        // the input text unchanged. A template's date_fmt pattern therefore has no effect on free
        // text.
        try {
            int y = StringHelper.parseInt(parseDatePart(date, 0));
            int m = StringHelper.parseInt(parseDatePart(date, 1));
            int d = StringHelper.parseInt(parseDatePart(date, 2));
            if (y > 0 && m > 0 && d > 0) {
                // Calendar months are zero-based, hence m - 1. The Calendar comes from
                // Calendar.getInstance() and is lenient by default, so an out-of-range day or
                // month rolls over into the next month or year instead of failing.
                calendar.set(y, m - 1, d);
                return formatter.format(calendar.getTime());
            }
        } catch (Exception ignored) {
        }
        return date;
    }

    private boolean buildPdf() {   //見積書の編集
        // Runs on ExportTask's background thread. The outer catch turns a failure before or during
        // document creation into false. The inner try lets closeDocument run even when drawing or
        // saving throws.
        try {
            PdfHelper helper = new PdfHelper();
            // computeUniformTax must run before any drawPage call, because s_tax_div reads
            // uniformTax. loadTemplates must run before the loop, because it sets pageCount and
            // fills estimateRows.
            computeUniformTax();
            loadTemplates();
            String appVersion = FileUtils.getVersionName(AppActivity.getInstance());
            String settingsOwnerPassword = DataStore.settings.config.ownerPass;
            // Passes the font file path, a fixed numeric setting, the app version text, the
            // document title and an author made of the company name and the document's person. It
            // also passes the two passwords given to startExport and the owner password from the
            // settings.
            PDFDoc pdf = helper.createDocument(DataStore.getFontDir() + "/" + font, -0.8f, "Estilynx v." + appVersion, "Estilynx", DataStore.currentDocument.title, DataStore.settings.companyJa.name + " " + DataStore.currentDocument.person, "", "", pdfOwnerPassword, pdfUserPassword, settingsOwnerPassword);
            try {
                // Page numbers start at 1 because drawPage picks the first-page layout and offsets
                // when pageNumber is 1.
                for (int pg = 0; pg < pageCount; pg++) {
                    drawPage(helper, pdf, pg + 1);
                }
                // Deletes any older file at the path before saving. ExportTask polls for the path
                // to exist, so an old file left in place would end the wait early.
                FileUtils.deletePath(outputPath);
                pdf.SaveToFile(outputPath);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                helper.closeDocument(pdf);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }
        return true;
    }

    // %IF / %ELSEIF / %ELSE / %ENDIF の判定
    static void evaluateDirective(String line) {
        // Any line that does not start with % leaves the state untouched. The skip decision from
        // the last directive therefore applies to every following line until the next directive.
        if (!StringHelper.left(line, 1).equals("%")) return;

        // %IF starts a new block. It skips by default and clears the skip only when one of its
        // |-separated tags equals a selected flag. Example: "%IF A|B" with selectedFlags [B] gives
        // skip false and matched true. Only one state is kept, so a %IF inside another block
        // overwrites the outer block's state, and the next %ENDIF clears it completely.
        if (StringHelper.left(line, 4).equals("%IF ")) {
            conditionSkip = true;   conditionMatched = false;
            ArrayList<String> tags = splitNonEmpty(StringHelper.substringFrom(line, 5), "\\|");

            for (int i = 0; i < tags.size(); i++) {
                for (int j = 0; j < selectedFlags.size(); j++) {
                    if (selectedFlags.get(j).equals(tags.get(i))) {
                        conditionSkip = false;
                        conditionMatched = true;
                        break;
                    }
                }
                // The inner break only leaves the flag loop. This second check stops scanning the
                // remaining tags once a match is found.
                if (conditionMatched) break;
            }
        } else if (StringHelper.left(line, 8).equals("%ELSEIF ")) {
            // Skip is set first, so an %ELSEIF that follows a branch already taken stays skipped
            // without testing its tags.
            conditionSkip = true;
            if (conditionMatched) return;
            ArrayList<String> tags = splitNonEmpty(StringHelper.substringFrom(line, 9), "\\|");

            for (int i = 0; i < tags.size(); i++) {
                for (int j = 0; j < selectedFlags.size(); j++) {
                    if (selectedFlags.get(j).equals(tags.get(i))) {
                        conditionSkip = false;
                        conditionMatched = true;
                        break;
                    }
                }
                if (conditionMatched) break;
            }
        } else if (line.equals("%ELSE")) {
            // %ELSE is taken only when no earlier branch matched. Marking it as matched makes any
            // later %ELSEIF or %ELSE in the same block skip.
            if (conditionMatched) { conditionSkip = true; return; }
            conditionMatched = true; conditionSkip = false;
        } else if (line.equals("%ENDIF")) {
            // %ENDIF clears both flags, so lines after it are read again whatever happened inside
            // the block.
            conditionSkip = false;  conditionMatched = false;
        }
    }

    /**
     * Returns part idx (0 year, 1 month, 2 day) of a slash-separated value, rebuilt from the
     * parsed number. A missing part throws inside the try and, like a zero or negative number,
     * gives an empty string. wrapText then draws nothing at all for that part.
     */
    private String parseDatePart(String dateStr, int idx) {
        String result = "";
        ArrayList<String> parts = StringHelper.splitByRegex(dateStr.trim(), "\\/");
        try {
            String raw = parts.get(idx);
            if (StringHelper.parseInt(raw) > 0) result = String.valueOf(StringHelper.parseInt(raw));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Fills out[0], out[1] and out[2] in order and returns true only when all three parts are
     * positive. It stops at the first bad or missing part, so earlier slots may already hold
     * values when it returns false. Unlike parseDatePart, it does not trim the input.
     */
    public static boolean parseDateTriple(String date, int[] out) {   //年、月、日を選ぶ。
        ArrayList<String> parts = StringHelper.splitByRegex(date, "\\/");
        try {
            if (StringHelper.parseInt(parts.get(0)) <= 0) return false;
            out[0] = StringHelper.parseInt(parts.get(0));

            if (StringHelper.parseInt(parts.get(1)) <= 0) return false;
            out[1] = StringHelper.parseInt(parts.get(1));

            if (StringHelper.parseInt(parts.get(2)) <= 0) return false;
            out[2] = StringHelper.parseInt(parts.get(2));
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Adds the before and after labels only around non-empty text. A blank value then leaves no
     * stray labels on the page.
     */
    private String wrapText(String text, String before, String after) {   //文字の編集
        if (text.length() == 0) return "";
        return before + text + after;
    }

    /**
     * The separator is a regular expression handed to String.split, so | has to be escaped. Parts
     * are trimmed and blank ones dropped. Example: " a| |b " split with "\\|" gives [a, b]. Blank
     * input returns an empty list.
     */
    public static ArrayList<String> splitNonEmpty(String str, String separator) {
        ArrayList<String> out = new ArrayList<>();
        if (!str.trim().equals("")) {
            String[] parts = str.split(separator);
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].trim().equals("")) out.add(parts[i].trim());
            }
        }
        return out;
    }

    /**
     * Folds a line's tax mode and rate into one comparable number, mode * 1000 + rate. Example:
     * mode 1 with rate 10 gives 1010. Mode -1 takes the document's mode and rate instead. Any mode
     * other than 1 or 2 gives 0 whatever the rate, so all such lines compare equal to each other.
     */
    private int taxTypeCode(DataStore.SpecLine line) {   //税区分の選択
        int type = line.taxMode;
        if (type == -1) {
            DataStore.Document doc = DataStore.currentDocument;
            if (doc.taxMode != 1 && doc.taxMode != 2) return 0;
            return doc.taxMode * 1000 + doc.taxRate;
        }
        if (type != 1 && type != 2) return 0;
        return type * 1000 + line.taxRate;
    }

    /**
     * Stores the options read later by buildPdf and onPostExecute, then shows a non-cancelable
     * spinner and starts the task. It must be called on the UI thread, because it creates a dialog
     * and calls AsyncTask.execute. Every path through onPostExecute cancels the dialog.
     */
    void startExport(String message, String mailTo, String path, boolean openImmediately, String ownerPassword, String userPassword, int mode) {   //PDF出力の準備
        sendTarget = mailTo;
        openAfterSave = openImmediately;
        outputPath = path;
        pdfOwnerPassword = ownerPassword;
        pdfUserPassword = userPassword;
        exportMode = mode;
        progressDialog = new ProgressDialog(AppActivity.getInstance());
        progressDialog.setMessage(message); progressDialog.setIndeterminate(true); progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); progressDialog.setCancelable(false); progressDialog.show();
        new ExportTask().execute();
    }

    class ExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute after
         * doInBackground has returned, so the value is already set.
         */
        boolean succeeded = true;

        @Override
        protected Void doInBackground(Void... voids) {   //出力
            // The whole template load and render runs here, off the UI thread.
            succeeded = buildPdf();

            if (succeeded) {
                // 出力ファイルができるまで待つ
                File check = new File(outputPath);
                // Polls at most 30 times, 200 ms apart, so it waits about 6 seconds at most. It
                // stops as soon as the file exists. If the file still does not exist when polling
                // ends, the export still counts as a success.
                for (int i = 0; i < 30; i++) {
                    try { Thread.sleep(200); } catch (Exception ex) {}
                    if (check.exists()) break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {   //PDF出力処理の終了
            // Runs on the UI thread after the background work. It starts with one of two error
            // messages, and a toast shows that message on any path that does not end in a
            // successful launchPdfAction or the plain save.
            String msg;
            if (!succeeded) {
                // Message shown when buildPdf returned false.
                msg = "ERROR : PDF\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
            } else {
                // This message is preset so that a failed launchPdfAction falls through to an
                // error toast.
                msg = "ERROR : \u5bfe\u8c61\u3068\u306a\u308b\u30a2\u30d7\u30ea\u304c\u3042\u308a\u307e\u305b\u3093";
                try {
                    DataStore.PdfAction action;
                    String path = outputPath;
                    String target = "";
                    // Modes 1 and 2 both view the file. Mode 3 opens it. Mode 4 sends it to the
                    // stored mail target, which is the only case that passes a non-empty target.
                    if (exportMode == 2 || exportMode == 1) {
                        action = DataStore.PdfAction.View;
                    } else if (exportMode == 3) {
                        action = DataStore.PdfAction.Open;
                    } else if (exportMode == 4) {
                        action = DataStore.PdfAction.Send;
                        target = sendTarget;
                    } else {
                        // Every other mode, including the default 0, only saves. The toast
                        // confirms the save, and the method returns without launching anything.
                        MessageHelper.showToast("documents\u30d5\u30a9\u30eb\u30c0\u306b\u4fdd\u5b58\u3057\u307e\u3057\u305f", false, Toast.LENGTH_SHORT);
                        progressDialog.cancel();
                        return;
                    }

                    // A true result means the action was handled, so no toast is shown. A false
                    // result, or an exception caught below, falls through to the preset error
                    // toast.
                    if (DataStore.launchPdfAction(action, path, target, openAfterSave)) {
                        progressDialog.cancel();
                        return;
                    }
                } catch (Exception ex) {
                }
            }

            MessageHelper.showToast(msg, false, Toast.LENGTH_SHORT);
            progressDialog.cancel();
        }
    }

    /**
     * Snapshot of the settings that saveTemplateFile compares against. Call it after loadTemplates
     * has applied the template and before the values are edited. saveTemplateFile calls equals on
     * the two saved texts, so it must not run before this method has been called.
     */
    void saveState() {   //以前の状態を保存
        savedBrankPrice = brankPrice;
        savedBrankZero = brankZero;
        savedNextPage = nextPage;
        savedNextPageText = nextPageText;
        savedMarginBelow = marginBelow;
        savedMarginBelowText = marginBelowText;
        savedPage1AdjustX = page1AdjustX;
        savedPage1AdjustY = page1AdjustY;
        savedPage2AdjustX = page2AdjustX;
        savedPage2AdjustY = page2AdjustY;
    }

    /**
     * Uniform means automatic line-tax display is on and every line has the same code from
     * taxTypeCode. An empty line list counts as uniform, and with the setting off nothing is
     * uniform. s_tax_div reads this flag.
     */
    void computeUniformTax() {   //統一した税率の計算
        // Cleared at the start of each call, so a result from an earlier export never carries
        // over.
        uniformTax = false;
        if (DataStore.settings.config.lineTaxAuto) {
            uniformTax = true;
            if (DataStore.currentDocument.specs.size() == 0) return;

            // The first line's code is the baseline. The loop starts at index 1 and stops at the
            // first line that differs. Example: codes 1010, 1010, 2008 set the flag to false at
            // index 2.
            int baseType = taxTypeCode(DataStore.currentDocument.specs.get(0));

            for (int i = 1; i < DataStore.currentDocument.specs.size(); i++) {   //消費税税率判定
                if (taxTypeCode(DataStore.currentDocument.specs.get(i)) != baseType) { uniformTax = false; return; }
            }
        }
    }

    /**
     * Puts every template-controlled value back to its default before the base template is read.
     * It also empties estimateRows and the static flag list, so nothing from an earlier export
     * leaks in.
     */
    void resetState() {   //帳票設定の初期化
        page1Items.clear();
        page1EndItems.clear();
        page2EndItems.clear();
        page2Items.clear();
        page1StartItems.clear();
        page2StartItems.clear();
        estimateRows.clear();
        version = "0.01";
        page1LineCount = 0;
        page2LineCount = 0;
        pageSize = "A4";
        font = "ipaexg.ttf";
        orgSize = "";
        direction = "portrait";
        brankPrice = false;
        brankZero = false;
        nextPage = true;
        // Default texts drawn in place of the page-break entry and the closing entry. A template
        // can override them with next_page_text and margin_below_text.
        nextPageText = "\u6b21\u30da\u30fc\u30b8\u306b\u7d9a\u304f";
        marginBelow = true;
        marginBelowText = "\u4ee5\u4e0b\u4f59\u767d";
        page1RevisionX = 0; page1RevisionY = 0;
        page2RevisionX = 0; page2RevisionY = 0;
        page1AdjustX = 0; page1AdjustY = 0;
        page2AdjustX = 0; page2AdjustY = 0;
        // A zoom of 1 leaves template coordinates unscaled unless the template gives zoom or
        // org_size.
        zoom = 1.0f;
        colorDefs.clear();
        selectedFlags.clear();
    }

    void loadTemplates() {   //帳票用テンプレート配置
        // Has to run before both files are read, because loadTemplateFile only adds to the lists
        // and overwrites settings that appear in the file.
        resetState();
        String templatePath = DataStore.resolveFormPath(DataStore.currentDocument.formName);
        loadTemplateFile(templatePath);
        // The overlay sits in the conf directory and has the form name with its last two
        // characters replaced by "ov". Example: "quote_fm" becomes "quote_ov". It is read after
        // the base file, so its common keys override, its colors replace colors with the same key,
        // and its items are added to the lists.
        File ov = new File(DataStore.getConfDir() + "/" + StringHelper.left(DataStore.currentDocument.formName, DataStore.currentDocument.formName.length() - 2) + "ov");
        if (ov.exists()) loadTemplateFile(ov.getAbsolutePath());
        pageCount = 0;

        // When only page 1 gives a pageline, later pages take the same count. When neither gives
        // one, 9999 rows per page puts all lines on one page.
        if (page2LineCount == 0) {
            if (page1LineCount == 0) page1LineCount = 9999;
            page2LineCount = page1LineCount;
        }

        int pageLimit = page1LineCount;
        int itemCount = DataStore.currentDocument.specs.size();
        // Reached only when page2 has a pageline and page1 does not. The first page then uses page
        // 2's limit and pageCount starts at 1.
        if (pageLimit == 0) { pageLimit = page2LineCount; pageCount = 1; }

        int rowsOnPage = 0;
        // Counts rows on the current page and starts a new page on its first row. Example with
        // nextPage on, a limit of 3 on both pages and 5 lines: the rows become [L0, L1, null, L2,
        // L3, L4] and pageCount is 2. The null takes the last slot of page 1, which pushes L2 onto
        // page 2. The i < itemCount - 1 test keeps the break entry off a page that the final line
        // fills, so L4 stays on page 2.
        for (int i = 0; i <  itemCount; i++) {   //ラインの挿入
            rowsOnPage++;
            if (rowsOnPage == 1) pageCount++;
            // After a break entry, rowsOnPage restarts at 1 because the line added just below is
            // already the first row of the new page. pageLimit switches to page 2's count from
            // then on.
            if (nextPage && rowsOnPage == pageLimit && i < itemCount - 1) {
                estimateRows.add(null);
                pageLimit = page2LineCount;
                pageCount++;
                rowsOnPage = 1;
            }
            estimateRows.add(DataStore.currentDocument.specs.get(i));
            // Without the marker the item that fills a page stays on it, and the next item opens
            // the next page.
            if (!nextPage && rowsOnPage == pageLimit) { pageLimit = page2LineCount; rowsOnPage = 0; }
        }

        // The closing marker is added only when the last page still has a free slot, or when there
        // are no items. drawPage shows it with marginBelowText because it is the last entry.
        if (marginBelow && (itemCount == 0 || rowsOnPage > 0 && rowsOnPage < pageLimit)) estimateRows.add(null);

        // With no lines and no page limit reached, pageCount would still be 0. Forcing it to 1
        // makes buildPdf draw one page.
        if (pageCount == 0) pageCount = 1;
    }

    /**
     * Reads one template file and adds its contents to the current state. It returns false when
     * the file is missing or unreadable, and in both cases the flag list is cleared just as at the
     * end of a normal read.
     */
    boolean loadTemplateFile(String path) {   //帳票テンプレートの読み込み
        if (!new File(path).exists()) { selectedFlags.clear(); return false; }

        // Condition state restarts for every file, so an %IF left open in the base file does not
        // hide lines of the overlay.
        conditionSkip = false;   conditionMatched = false;

        ArrayList<String> lines = FileUtils.readFileLinesSkipComments(path, true);
        // A null list means the read failed. The user sees an error toast, and nothing from this
        // file is applied.
        if (lines == null) {
            MessageHelper.showToast("ERROR : \u5e33\u7968\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f", false, Toast.LENGTH_SHORT);
            selectedFlags.clear();
            return false;
        }

        // page1StartCount and page2StartCount count the start items inserted so far. [page1_st]
        // and [page2_st] lines go to the front of the item list in their file order, and [page1_en]
        // and [page2_en] lines go to the end. Example: items [A,B] plus start lines S1,S2 and end
        // line E give [S1,S2,A,B,E]. The counters restart for each file, so overlay start items
        // land ahead of those from the base file.
        int section = 0;   int page1StartCount = 0;   int page2StartCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Lines are trimmed before use, so indentation in the template does not matter, and
            // the same trimmed text is stored as the item.
            String line = lines.get(i).trim();
            String entry = line;

            // Directives are evaluated before the section headers are checked, so a header inside
            // a skipped branch is ignored as well. In that case the lines that follow land in
            // whatever section was active before.
            evaluateDirective(line);
            if (conditionSkip) continue;

            // Section codes: 3 [variable], 4 [common], 5 [color], 1 and 2 the page bodies, 11 and
            // 13 the start sections, 12 and 14 the end sections. Each header only switches the
            // code and stores nothing.
            if (line.equals("[variable]")) { section = 3; continue; }
            if (line.equals("[common]")) { section = 4; continue; }
            if (line.equals("[color]")) { section = 5; continue; }
            if (line.equals("[page1]")) { section = 1; continue; }
            if (line.equals("[page2]")) { section = 2; continue; }
            if (line.equals("[page1_st]")) { section = 11; continue; }
            if (line.equals("[page2_st]")) { section = 13; continue; }
            if (line.equals("[page1_en]")) { section = 12; continue; }
            if (line.equals("[page2_en]")) { section = 14; continue; }

            // Only "name:true" adds a flag; any other value or shape is ignored, and duplicates
            // are added once. Flags are tested when a directive is read, so a variable must come
            // before the %IF that tests it in the same file.
            if (section == 3) {
                ArrayList<String> parts = StringHelper.splitOnce(line, ":");
                if (parts.size() != 2 || !parts.get(1).equals("true")) continue;
                String key = StringHelper.trimFullWidth(parts.get(0));
                boolean found = false;
                for (int j = 0; j < selectedFlags.size(); j++) { if (selectedFlags.get(j).equals(key)) { found = true; break; } }
                if (!found) selectedFlags.add(key);
                continue;
            }

            // Unknown keys and lines without a colon are ignored. A later line with the same key
            // overwrites an earlier one, so the overlay wins over the base file. The boolean keys
            // become true only for the exact text "true". The font and the two label texts are
            // unquoted.
            if (section == 4) {
                ArrayList<String> parts = StringHelper.splitOnce(line, ":");
                if (parts.size() != 2) continue;
                String key = StringHelper.trimFullWidth(parts.get(0));
                String value = StringHelper.trimFullWidth(parts.get(1));
                if (key.equals("version")) { version = value; continue; }
                if (key.equals("font")) { font = StringHelper.unquote(value); continue; }
                if (key.equals("size")) { pageSize = value; continue; }
                if (key.equals("direction")) { direction = value; continue; }
                if (key.equals("zoom")) { zoom = StringHelper.parseFloat(value); continue; }
                if (key.equals("org_size")) { orgSize = value; continue; }
                if (key.equals("brank_price")) { brankPrice = value.equals("true"); continue; }
                if (key.equals("brank_zero")) { brankZero = value.equals("true"); continue; }
                if (key.equals("next_page")) { nextPage = value.equals("true"); continue; }
                if (key.equals("next_page_text")) { nextPageText = StringHelper.unquote(value); continue; }
                if (key.equals("margin_below")) { marginBelow = value.equals("true"); continue; }
                if (key.equals("margin_below_text")) { marginBelowText = StringHelper.unquote(value); }
                continue;
            }

            // A repeated color name replaces the stored value instead of adding a second entry.
            // drawPage therefore always finds one value per name.
            if (section == 5) {
                ArrayList<String> parts = StringHelper.splitOnce(line, ":");
                if (parts.size() != 2) continue;
                String key = "%" + StringHelper.trimFullWidth(parts.get(0));
                boolean found = false;
                for (int j = 0; j < colorDefs.size(); j++) {
                    if (colorDefs.get(j).key.equals(key)) {
                        colorDefs.get(j).value = StringHelper.trimFullWidth(parts.get(1));
                        found = true;
                        break;
                    }
                }
                if (!found) { ColorDef def = new ColorDef(); def.key = key; def.value = StringHelper.trimFullWidth(parts.get(1)); colorDefs.add(def); }
                continue;
            }

            // Lines in any other section, including those before the first header, are dropped
            // here.
            if (section != 1 && section != 2 && section != 11 && section != 13 && section != 12 && section != 14) continue;

            // A line without | is a page setting, not a drawing instruction. Settings are applied
            // to fields and never stored in the item lists, which is why saveTemplateFile writes
            // adjust_x/adjust_y separately.
            if (!line.contains("|")) {
                ArrayList<String> parts = StringHelper.splitOnce(line, ":");
                if (parts.size() != 2) continue;
                String key = StringHelper.trimFullWidth(parts.get(0));
                String value = StringHelper.trimFullWidth(parts.get(1));
                // Despite its name, the flag covers every page-1 section: [page1], [page1_st] and
                // [page1_en]. A setting in any of them applies to the first-page layout. The
                // page-2 sections feed the else branch.
                boolean isPage1Start = section == 1 || section == 11 || section == 12;
                if (isPage1Start) {
                    // pageline sets the rows per page used by loadTemplates and drawPage. The
                    // revision and adjust keys set the offsets applied to coordinates before and
                    // after zoom.
                    if (key.equals("pageline")) page1LineCount = StringHelper.parseInt(value);
                    else if (key.equals("revision_x")) page1RevisionX = StringHelper.parseFloat(value);
                    else if (key.equals("revision_y")) page1RevisionY = StringHelper.parseFloat(value);
                    else if (key.equals("adjust_x")) page1AdjustX = StringHelper.parseFloat(value);
                    else if (key.equals("adjust_y")) page1AdjustY = StringHelper.parseFloat(value);
                } else {
                    if (key.equals("pageline")) page2LineCount = StringHelper.parseInt(value);
                    else if (key.equals("revision_x")) page2RevisionX = StringHelper.parseFloat(value);
                    else if (key.equals("revision_y")) page2RevisionY = StringHelper.parseFloat(value);
                    else if (key.equals("adjust_x")) page2AdjustX = StringHelper.parseFloat(value);
                    else if (key.equals("adjust_y")) page2AdjustY = StringHelper.parseFloat(value);
                }
                continue;
            }

            // [page1] and [page2] lines go only into the page lists. Start and end lines also go
            // into the page lists at their front or end, and are recorded again in their own list
            // for saveTemplateFile.
            ArrayList<String> targetList = null;
            if (section == 1) targetList = page1Items;
            else if (section == 2) targetList = page2Items;
            else if (section == 11) { page1StartCount++; page1Items.add(page1StartCount - 1, entry); targetList = page1StartItems; }
            else if (section == 13) { page2StartCount++; page2Items.add(page2StartCount - 1, entry); targetList = page2StartItems; }
            else if (section == 12) { page1Items.add(entry); targetList = page1EndItems; }
            else if (section == 14) { page2Items.add(entry); targetList = page2EndItems; }

            // For sections 1 and 2, targetList is the page list itself, so the instruction is
            // stored once. For the other sections it is the separate start or end list.
            targetList.add(entry);
        }

        // Clearing here stops this file's variables from steering the directives of the next file
        // or of a later export.
        selectedFlags.clear();
        return true;
    }

    /**
     * Writes a template holding only what differs from the saveState snapshot, plus colors and the
     * start and end items. The [common] header, version and a blank line are always present. Each
     * later section gets its header inserted in front of its lines, and a trailing blank line,
     * only when it produced at least one line.
     */
    boolean saveTemplateFile(String path) {   //帳票用テンプレートの保存
        ArrayList<String> lines = new ArrayList<>();
        lines.add("[common]");
        lines.add("version:" + version);
        if (savedBrankPrice != brankPrice) lines.add("brank_price:" + String.valueOf(brankPrice));
        if (savedBrankZero != brankZero) lines.add("brank_zero:" + String.valueOf(brankZero));
        if (savedNextPage != nextPage) lines.add("next_page:" + String.valueOf(nextPage));
        if (!savedNextPageText.equals(nextPageText)) lines.add("next_page_text:" + nextPageText);
        if (savedMarginBelow != marginBelow) lines.add("margin_below:" + String.valueOf(marginBelow));
        if (!savedMarginBelowText.equals(marginBelowText)) lines.add("margin_below_text:" + marginBelowText);
        lines.add("");
        int sectionStart = lines.size();

        // Every color is written, including colors that came from the base file.
        // substringFrom(key, 2) drops the % that loadTemplateFile added, so reading the file again
        // gives the same key.
        for (int i = 0; i < colorDefs.size(); i++) lines.add(StringHelper.substringFrom(colorDefs.get(i).key, 2) + ":" + colorDefs.get(i).value);
        // sectionStart marks where this section's lines began. An unchanged size means the section
        // was empty, so neither the header nor the blank line is added.
        if (lines.size() != sectionStart) { lines.add(sectionStart, "[color]"); lines.add(""); }
        sectionStart = lines.size();

        // The changed page-1 adjust values go under [page1_st]. loadTemplateFile applies a setting
        // line in that section to page 1, so the values come back to the same fields.
        if (savedPage1AdjustX != page1AdjustX) lines.add("adjust_x:" + String.valueOf(page1AdjustX));
        if (savedPage1AdjustY != page1AdjustY) lines.add("adjust_y:" + String.valueOf(page1AdjustY));
        lines.addAll(page1StartItems);
        if (lines.size() != sectionStart) { lines.add(sectionStart, "[page1_st]"); lines.add(""); }
        sectionStart = lines.size();

        lines.addAll(page1EndItems);
        if (lines.size() != sectionStart) { lines.add(sectionStart, "[page1_en]"); lines.add(""); }
        sectionStart = lines.size();

        // In the same way, the page-2 adjust values go under [page2_st], which loadTemplateFile
        // reads into the page-2 fields.
        if (savedPage2AdjustX != page2AdjustX) lines.add("adjust_x:" + String.valueOf(page2AdjustX));
        if (savedPage2AdjustY != page2AdjustY) lines.add("adjust_y:" + String.valueOf(page2AdjustY));
        lines.addAll(page2StartItems);
        if (lines.size() != sectionStart) { lines.add(sectionStart, "[page2_st]"); lines.add(""); }
        sectionStart = lines.size();

        lines.addAll(page2EndItems);
        if (lines.size() != sectionStart) { lines.add(sectionStart, "[page2_en]"); lines.add(""); }

        File file = new File(path);
        boolean result = false;
        // Any existing file is removed first. If nothing changed, the method stops here and
        // returns true after only the delete. If no file existed and nothing changed, it returns
        // false and writes nothing.
        if (file.exists()) { file.delete(); result = true; }
        // Three lines are the header, version and blank line that are always present. More than
        // three means at least one setting, color or item has to be saved.
        if (lines.size() > 3) {
            result = true;
            // The stream opens in append mode, but the file was deleted just above, so the write
            // starts from an empty file. Try-with-resources closes all three writers, and the text
            // is written as UTF-8 with \n line ends.
            try (FileOutputStream fos = new FileOutputStream(file, true);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                 BufferedWriter writer = new BufferedWriter(osw)) {
                for (int i = 0; i < lines.size(); i++) writer.write(lines.get(i) + "\n");
                writer.flush();
            } catch (Exception ex) {
                MessageHelper.showToast("ERROR : 帳票設定ファイルの保存に失敗しました", false, Toast.LENGTH_SHORT);
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds one page and runs every instruction of the chosen layout on it, in list order. Later
     * instructions can depend on earlier ones through incRevisionX/Y, lastPoint and the shared
     * number and date formatters. Instructions are skipped by the TRANSPARENT color, the tax and
     * prn filters, and the per-command conditions.
     */
    void drawPage(PdfHelper helper, PDFDoc pdfDoc, int pageNumber) {   //見積書の描画
        PDFPage p = helper.addPage(pdfDoc, pageSize, direction);
        ArrayList<String> pageInstructions;
        int lineCount;
        int startRow;
        float baseRevisionX;
        float baseRevisionY;
        float adjustX;
        float adjustY;

        // Pages after the first use the page-2 layout only when page2Items is non-empty. Otherwise
        // every page reuses page 1's instructions, line count and offsets.
        if (!(pageNumber == 1 || page2Items.size() == 0)) {
            pageInstructions = page2Items;
            lineCount = page2LineCount;
            // Page 2 starts right after page 1's rows. Example: page1 3 rows and page2 5 rows give
            // page 3 a startRow of 3 + 1 * 5 = 8. With the page-1 layout, the row is (pageNumber -
            // 1) * page1LineCount.
            startRow = page1LineCount + (pageNumber - 2) * lineCount;
            baseRevisionX = page2RevisionX;
            baseRevisionY = page2RevisionY;
            adjustX = page2AdjustX;
            adjustY = page2AdjustY;
        } else {
            pageInstructions = page1Items;
            lineCount = page1LineCount;
            startRow = (pageNumber - 1) * lineCount;
            baseRevisionX = page1RevisionX;
            baseRevisionY = page1RevisionY;
            adjustX = page1AdjustX;
            adjustY = page1AdjustY;
        }

        // Scales the whole template by the width ratio between the chosen page size and the size
        // it was drawn for. Example: a target width of 500 with a source width of 1000 sets zoom
        // to 0.5. The field itself is overwritten, so the value also holds for later pages and
        // exports until resetState runs.
        if (orgSize.length() != 0) {       //元の用紙サイズとの倍率
            PdfHelper.PageSize target = helper.getPageSize(pageSize, direction);
            PdfHelper.PageSize source = helper.getPageSize(orgSize, direction);
            zoom = target.width / source.width;
        }

        Calendar calendar = Calendar.getInstance();
        // The default pattern is used only when an instruction gives date_fmt. applyPattern then
        // changes this shared formatter for the rest of the page.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.US);
        // RoundingMode.DOWN truncates beyond the four decimal places the pattern allows, instead
        // of rounding. Example: 1234.56789 prints as 1,234.5678, and -0.00009 truncates to zero.
        DecimalFormat numberFormatter = DataStore.createDecimalFormat("#,###.####;-#,###.####", Locale.JAPAN);
        numberFormatter.setRoundingMode(RoundingMode.DOWN);
        // Totals and tax buckets are recalculated on every page before the tax filters and the
        // amount commands read them.
        DataStore.currentDocument.recalculate();
        // Set by company_point, company_name and the English variants, and read by stamp_company.
        // A stamp therefore aligns only with a company name drawn earlier on the same page.
        PdfHelper.Point lastPoint = null;

        // Offsets set by an inc instruction and added to every later x1/x2/y1/y2 on this page.
        // They are locals, so each page starts again from zero.
        float incRevisionX = 0;
        float incRevisionY = 0;

        for (int idx = 0; idx < pageInstructions.size(); idx++) {   //各項目の個別判定と描画
            // Field 0 is the command, and each later field is a key:value option. Options without
            // a colon are ignored, and a later option with the same key wins.
            ArrayList<String> fields = StringHelper.splitByRegex(pageInstructions.get(idx), "\\|");
            Boolean transparent = false;
            Boolean hasColor = false;
            Boolean hasStroke = false;
            Boolean hasFontSize = false;

            float currentX = 0;
            float markerX = 0;
            float currentY = 0;
            float markerY = 0;
            float toX = 0;
            float y2 = 0;
            float strokeWidth = 0;
            int align = 0;
            int vAlign = 2;
            float spacing = 0;
            float lineSpacing = 0;
            float textWidth = 0;
            float fontSize = 0;
            int drawStyle = 0;

            String content = "";
            String fileName = "";
            String labelLeft = "";
            String labelRight = "";
            String outerLeft = "";
            String outerRight = "";
            String otherLeft = "";
            String otherRight = "";
            String innerLeft = "";
            String innerRight = "";
            String datePattern = "";
            String printFilter = "";
            String taxFilter = "";

            PdfHelper.Color color = new PdfHelper.Color(255, 0, 0);

            for (int fi = 1; fi < fields.size(); fi++) {
                ArrayList<String> kv = StringHelper.splitOnce(fields.get(fi), ":");
                if (kv.size() != 2) continue;
                String key = StringHelper.trimFullWidth(kv.get(0));
                String value = StringHelper.trimFullWidth(kv.get(1));

                // A color starting with % is looked up in colorDefs. An unknown name is passed on
                // unchanged to parseColor.
                if (key.equals("color")) {
                    if (StringHelper.left(value, 1).equals("%")) {
                        for (int ci = 0; ci < colorDefs.size(); ci++) {
                            if (value.equals(colorDefs.get(ci).key)) { value = colorDefs.get(ci).value; break; }
                        }
                    }
                    // TRANSPARENT stops option parsing. Any options after it are never read, and
                    // the whole instruction is skipped below.
                    if (value.equals("TRANSPARENT")) { transparent = true; hasColor = true; break; }
                    color = helper.parseColor(value); hasColor = true;
                } else if (key.equals("draw_style")) {
                    if (value.equals("FILL")) drawStyle = 1;   // 塗りつぶし
                    else if (value.equals("STROKE")) drawStyle = 0;   // 線
                } else if (key.equals("stroke")) {
                    // The stroke width, font size, character spacing, width and line spacing are
                    // all multiplied by zoom, as the coordinates are.
                    hasStroke = true; strokeWidth = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("font_style")) {
                    // 無視
                } else if (key.equals("size")) {
                    hasFontSize = true; fontSize = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("align")) {
                    if (value.equals("CENTER")) align = 4;
                    else if (value.equals("RIGHT")) align = 1;
                    else align = 0;
                } else if (key.equals("valign")) {
                    if (value.equals("CENTER")) vAlign = 4;
                    else if (value.equals("BOTTOM")) vAlign = 3;
                    else vAlign = 2;
                } else if (key.equals("char_space")) {
                    spacing = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("x")) {
                    // Plain x and y are taken as given, with no offsets or zoom. This matters for
                    // inc, which stores them directly as offsets for later instructions.
                    currentX = StringHelper.parseFloat(value);
                } else if (key.equals("y")) {
                    currentY = StringHelper.parseFloat(value);
                } else if (key.equals("x1")) {
                    // Each coordinate is (value + revision + inc offset) * zoom + adjust. Example:
                    // x1 100, revision 5, inc 0, zoom 0.5 and adjust 2 give 54.5. markerX keeps
                    // only value * zoom, because the marker command ignores all offsets.
                    currentX = (StringHelper.parseFloat(value) + baseRevisionX + incRevisionX) * zoom + adjustX; markerX = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("x2")) {
                    toX = (StringHelper.parseFloat(value) + baseRevisionX + incRevisionX) * zoom + adjustX;
                } else if (key.equals("y1")) {
                    currentY = (StringHelper.parseFloat(value) + baseRevisionY + incRevisionY) * zoom + adjustY; markerY = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("y2")) {
                    y2 = (StringHelper.parseFloat(value) + baseRevisionY + incRevisionY) * zoom + adjustY;
                } else if (key.equals("width")) {
                    textWidth = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("line_space")) {
                    lineSpacing = StringHelper.parseFloat(value) * zoom;
                } else if (key.equals("text")) {
                    content = StringHelper.unquote(value);
                } else if (key.equals("file")) {
                    fileName = StringHelper.unquote(value);
                } else if (key.equals("left")) {
                    labelLeft = StringHelper.unquote(value);
                } else if (key.equals("outer_left")) {
                    outerLeft = StringHelper.unquote(value);
                } else if (key.equals("inner_left")) {
                    innerLeft = StringHelper.unquote(value);
                } else if (key.equals("other_left")) {
                    otherLeft = StringHelper.unquote(value);
                } else if (key.equals("right")) {
                    labelRight = StringHelper.unquote(value);
                } else if (key.equals("outer_right")) {
                    outerRight = StringHelper.unquote(value);
                } else if (key.equals("inner_right")) {
                    innerRight = StringHelper.unquote(value);
                } else if (key.equals("other_right")) {
                    otherRight = StringHelper.unquote(value);
                } else if (key.equals("decimal_fmt")) {
                    // The formatter is shared by all instructions on the page, so a new pattern
                    // also applies to every later number on it. The rounding mode is set again to
                    // DOWN after the new pattern is applied.
                    numberFormatter.applyPattern(StringHelper.unquote(value)); numberFormatter.setRoundingMode(RoundingMode.DOWN);
                } else if (key.equals("date_fmt")) {
                    // If datePattern is non-empty, the date and itemN commands reformat their value
                    // through formatDate.
                    datePattern = StringHelper.unquote(value); dateFormatter.applyPattern(datePattern);
                } else if (key.equals("prn")) {
                    printFilter = value;
                } else if (key.equals("tax")) {
                    taxFilter = value;
                }
            }

            // A TRANSPARENT color skips the instruction before any drawing state or filter is
            // touched.
            if (transparent) continue;
            // The outer, inner and other labels fall back to the plain left and right labels, so a
            // template only needs the variants that differ.
            if (outerLeft.equals("")) outerLeft = labelLeft;
            if (innerLeft.equals("")) innerLeft = labelLeft;
            if (otherLeft.equals("")) otherLeft = labelLeft;
            if (outerRight.equals("")) outerRight = labelRight;
            if (innerRight.equals("")) innerRight = labelRight;
            if (otherRight.equals("")) otherRight = labelRight;

            // Counts the tax groups shown on the estimate. There is one per tax bucket, plus one
            // for untaxed lines when at least one bucket exists. Example: one bucket plus untaxed
            // lines gives 2, which hides SINGLE items and shows MULTI items.
            int taxSummary = DataStore.currentDocument.taxBuckets.size();
            if (taxSummary > 0 && DataStore.currentDocument.hasUntaxedItems) taxSummary++;
            boolean hideForTax;

            if (taxFilter.equals("SINGLE")) hideForTax = taxSummary > 1; else if (!taxFilter.equals("MULTI")) hideForTax = false; else hideForTax = taxSummary < 2;
            if (hideForTax) continue;
            // The prn options show an item only in certain states. EXTRA needs document tax mode
            // 3. FREE needs no internal or external tax and a mode other than 3. TAX needs some
            // tax and a mode other than 3. PAGE hides the item on a single-page estimate when
            // hideSinglePage is set, and PAGEN shows it only then.
            if (printFilter.equals("EXTRA")) {
                if (DataStore.currentDocument.taxMode != 3) continue;
            } else if (printFilter.equals("FREE")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.hasInternalTax || doc.hasExternalTax || doc.taxMode == 3) continue;
            } else if (printFilter.equals("TAX")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (!doc.hasInternalTax && !doc.hasExternalTax || doc.taxMode == 3) continue;
            } else if (printFilter.equals("PAGE")) {
                if (DataStore.settings.config.hideSinglePage && pageCount == 1 && pageNumber == 1) continue;
            } else if (printFilter.equals("PAGEN")) {
                if (!DataStore.settings.config.hideSinglePage || pageCount > 1) continue;
            }

            // Line width, font size and color are changed only when the instruction gives the
            // matching option.
            if (hasStroke) helper.setLineWidth(p, strokeWidth);
            if (hasFontSize) helper.setFontSize(p, fontSize);
            if (hasColor) { helper.setStrokeColor(p, color); helper.setFillColor(p, color); }

            String command = StringHelper.trimFullWidth(fields.get(0));

            // inc draws nothing. It only sets the offsets added to the x1/x2/y1/y2 values of later
            // instructions on this page.
            if (command.equals("inc")) {
                incRevisionX = currentX; incRevisionY = currentY;
            } else if (command.equals("line")) {
                // With line_space set, the line is drawn lineCount - 1 times, for example as
                // ruling between rows. A vertical line steps right and any other line steps down.
                // Example: 5 rows with a spacing of 10 draw 4 lines, 10 apart. Without line_space,
                // the line is drawn once.
                int lineRepeat = lineCount - 1;
                int repeatCount = lineSpacing != 0 && lineRepeat >= 1 ? lineRepeat : 1;
                for (int r = 0; r < repeatCount; r++) {
                    helper.drawLine(p, currentX, currentY, toX, y2); p.Stroke();
                    if (currentX == toX) { currentX = currentX + lineSpacing; toX = currentX; }   // 縦線は横へずらす
                    else { currentY = currentY + lineSpacing; y2 = currentY; }
                }
            } else if (command.equals("rect")) {
                // With line_space set, lineCount / 2 rectangles are drawn, each two spacings below
                // the last. Example: 10 rows give 5 rectangles. FILL fills them; otherwise only
                // their outline is drawn.
                int repeatCount = lineSpacing != 0 && lineCount >= 1 ? lineCount / 2 : 1;
                for (int r = 0; r < repeatCount; r++) {
                    helper.drawRect(p, currentX, currentY, toX, y2); if (drawStyle == 1) p.Fill(); else p.Stroke(); currentY = currentY + lineSpacing * 2; y2 = y2 + lineSpacing * 2;
                }
            } else if (command.equals("text")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(content, labelLeft, labelRight));
            } else if (command.equals("marker")) {
                // Drawn only on the first page, at the zoomed raw x1/y1 and with width 0, so
                // revisions, inc offsets and adjust values do not move it.
                if (pageNumber == 1) helper.drawText(p, markerX, markerY, 0, align, vAlign, spacing, wrapText(content, labelLeft, labelRight));
            } else if (command.equals("img")) {
                helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/" + fileName);
            } else if (command.equals("frame_single")) {
                // With hideStamp on, each frame is hidden unless its stamp flags are set.
                // frame_single needs stamp1. frame_person needs stamp1 or stamp2. frame_auth needs
                // both.
                if (DataStore.settings.config.hideStamp && DataStore.currentDocument.stamp1 == 0) continue;
                helper.drawRect(p, currentX, currentY, toX, y2); p.Stroke();
            } else if (command.equals("frame_person")) {
                if (DataStore.settings.config.hideStamp && DataStore.currentDocument.stamp1 == 0 && DataStore.currentDocument.stamp2 == 0) continue;
                helper.drawRect(p, currentX, currentY, toX, y2); p.Stroke();
            } else if (command.equals("frame_auth")) {
                if (DataStore.settings.config.hideStamp && (DataStore.currentDocument.stamp2 == 0 || DataStore.currentDocument.stamp1 == 0)) continue;
                // Draws only the left, top and bottom edges, leaving the right side open.
                helper.drawLine(p, currentX, currentY, currentX, y2); helper.drawLine(p, currentX, currentY, toX, currentY); helper.drawLine(p, currentX, y2, toX, y2); p.Stroke();
            } else if (command.equals("stamp_single")) {
                // stamp_single uses the same image file as stamp_person.
                if (DataStore.currentDocument.stamp1 != 0) helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/stamp_person.png");
            } else if (command.equals("stamp_person")) {
                // With hideStamp on, no stamp1 but stamp2 set, the auth image is drawn in the
                // person slot. stamp_auth below is then suppressed, so that image appears only
                // once.
                if (DataStore.currentDocument.stamp1 != 0) helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/stamp_person.png");
                else if (DataStore.settings.config.hideStamp && DataStore.currentDocument.stamp2 != 0) helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/stamp_auth.png");
            } else if (command.equals("stamp_auth")) {
                if (DataStore.currentDocument.stamp2 != 0 && (!DataStore.settings.config.hideStamp || DataStore.currentDocument.stamp1 != 0)) helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/stamp_auth.png");
            } else if (command.equals("stamp_company")) {
                if (DataStore.currentDocument.companySeal != 0) {
                    if (lastPoint != null) {   // 会社名の位置に合わせる
                        // Aligns the seal with the last company name drawn. The point moves 2
                        // units left, and the field itself is changed, so each further
                        // stamp_company moves it again. The box shifts left only when it starts
                        // right of the point, but it always moves vertically to the point, and its
                        // width and height stay the same. Example: x 300 to 340 with a point x of
                        // 252 becomes 250 to 290.
                        lastPoint.x = lastPoint.x - 2; if (currentX > lastPoint.x) { toX = lastPoint.x + (toX - currentX); currentX = lastPoint.x; } y2 = lastPoint.y + (y2 - currentY); currentY = lastPoint.y;
                    }
                    helper.drawImage(pdfDoc, currentX, currentY, toX, y2, align, vAlign, DataStore.getConfDir() + "/stamp_company.png");
                }
            } else if (command.equals("copyright")) {
                // An empty text gets a fixed default. toX is forced to 0, so a template width
                // never applies to this command.
                if (content.equals("")) content = "評価版";
                toX = 0f;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(content, labelLeft, labelRight));
            } else if (command.equals("title")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.title, labelLeft, labelRight));
            } else if (command.equals("customer1")) {   //宛名。
                String customer = "";
                // customer1 prints only when customer2 is filled. When customer2 is empty, the
                // customer2 command prints customer1 instead, so the name never appears twice.
                if (DataStore.currentDocument.customer2.trim().length() != 0) customer = DataStore.currentDocument.customer1.trim();
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(customer, labelLeft, labelRight));
            } else if (command.equals("customer2")) {
                String customer = DataStore.currentDocument.customer2.trim();
                if (customer.length() == 0) customer = DataStore.currentDocument.customer1.trim();
                // The honorific is added after a space when there is a name. When the honorific is
                // blank, the result trims back to the bare name. When there is no name but there
                // is an honorific, the text stays empty and nothing is drawn.
                if (customer.length() != 0 || DataStore.currentDocument.honorific.trim().length() == 0) customer = customer.concat(" " + DataStore.currentDocument.honorific).trim();
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(customer, labelLeft, labelRight));
            } else if (command.equals("addr1")) { //顧客データ
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.address1, labelLeft, labelRight));
            } else if (command.equals("addr2")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.address2, labelLeft, labelRight));
            } else if (command.equals("tel")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.tel, labelLeft, labelRight));
            } else if (command.equals("number")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.number, labelLeft, labelRight));
            } else if (command.equals("person")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.person, labelLeft, labelRight));
            } else if (command.equals("multiline")) {   //複数行テキスト
                String[] textLines = StringHelper.splitLines(DataStore.currentDocument.multiline, false);
                // When there is no line_space, the line height is 1.22 times the current font
                // size.
                if (lineSpacing == 0) lineSpacing = helper.getFontSize() * 1.22f;
                for (int j = 0; j < textLines.length; j++) {
                    String lineText = textLines[j];
                    String linePrefix = StringHelper.left(lineText, 2);
                    int lineAlign;
                    // A line starting with \l, \r or \c sets its own alignment: left (0), right
                    // (1) or centre (4). The two-character prefix is removed from the text before
                    // it is drawn.
                    if (linePrefix.equals("\\l")) { lineText = StringHelper.substringFrom(lineText, 3); lineAlign = 0; }
                    else if (linePrefix.equals("\\r")) { lineText = StringHelper.substringFrom(lineText, 3); lineAlign = 1; }
                    else if (linePrefix.equals("\\c")) { lineText = StringHelper.substringFrom(lineText, 3); lineAlign = 4; }
                    else lineAlign = align;
                    if (textWidth == 0) helper.drawText(p, currentX, currentY, 0, lineAlign, vAlign, spacing, wrapText(lineText, labelLeft, labelRight));
                    else {
                        float lineX;
                        // With a width given, the anchor moves to where the alignment needs it.
                        // Example: x 100 and width 200 give 300 for right alignment and 200 for
                        // centre. The text is then drawn with width 0 at that anchor.
                        if (lineAlign == 1) lineX = currentX + textWidth; else lineX = lineAlign == 4 ? currentX + textWidth / 2 : currentX;
                        helper.drawText(p, lineX, currentY, 0, lineAlign, vAlign, spacing, wrapText(lineText, labelLeft, labelRight));
                    }
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("date")) {
                String formatted = DataStore.currentDocument.date;
                // The date is reformatted only when this instruction set date_fmt. Otherwise the
                // stored text is printed as it is.
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("date_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.date.trim(), 0), labelLeft, labelRight));
            } else if (command.equals("date_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.date.trim(), 1), labelLeft, labelRight));
            } else if (command.equals("date_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.date.trim(), 2), labelLeft, labelRight));
            } else if (command.equals("item1")) {
                String formatted = DataStore.currentDocument.itemLine1;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item1_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine1, 0), labelLeft, labelRight));
            } else if (command.equals("item1_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine1, 1), labelLeft, labelRight));
            } else if (command.equals("item1_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine1, 2), labelLeft, labelRight));
            } else if (command.equals("item2")) {
                String formatted = DataStore.currentDocument.itemLine2;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item2_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine2, 0), labelLeft, labelRight));
            } else if (command.equals("item2_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine2, 1), labelLeft, labelRight));
            } else if (command.equals("item2_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine2, 2), labelLeft, labelRight));
            } else if (command.equals("item3")) {
                String formatted = DataStore.currentDocument.itemLine3;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item3_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine3, 0), labelLeft, labelRight));
            } else if (command.equals("item3_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine3, 1), labelLeft, labelRight));
            } else if (command.equals("item3_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine3, 2), labelLeft, labelRight));
            } else if (command.equals("item4")) {
                String formatted = DataStore.currentDocument.itemLine4;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item4_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine4, 0), labelLeft, labelRight));
            } else if (command.equals("item4_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine4, 1), labelLeft, labelRight));
            } else if (command.equals("item4_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine4, 2), labelLeft, labelRight));
            } else if (command.equals("item5")) {
                String formatted = DataStore.currentDocument.itemLine5;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item5_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine5, 0), labelLeft, labelRight));
            } else if (command.equals("item5_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine5, 1), labelLeft, labelRight));
            } else if (command.equals("item5_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine5, 2), labelLeft, labelRight));
            } else if (command.equals("item6")) {
                String formatted = DataStore.currentDocument.itemLine6;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item6_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine6, 0), labelLeft, labelRight));
            } else if (command.equals("item6_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine6, 1), labelLeft, labelRight));
            } else if (command.equals("item6_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine6, 2), labelLeft, labelRight));
            } else if (command.equals("item7")) {
                String formatted = DataStore.currentDocument.itemLine7;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item7_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine7, 0), labelLeft, labelRight));
            } else if (command.equals("item7_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine7, 1), labelLeft, labelRight));
            } else if (command.equals("item7_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine7, 2), labelLeft, labelRight));
            } else if (command.equals("item8")) {
                String formatted = DataStore.currentDocument.itemLine8;
                if (datePattern.length() != 0) formatted = formatDate(calendar, dateFormatter, formatted);
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(formatted, labelLeft, labelRight));
            } else if (command.equals("item8_y")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine8, 0), labelLeft, labelRight));
            } else if (command.equals("item8_m")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine8, 1), labelLeft, labelRight));
            } else if (command.equals("item8_d")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(parseDatePart(DataStore.currentDocument.itemLine8, 2), labelLeft, labelRight));
            } else if (command.equals("description")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(DataStore.currentDocument.description, labelLeft, labelRight));
            } else if (command.equals("total")) {   //合計額
                // total prints the document's subtotal. tax_include prints its total. Both are
                // hidden when the value is zero and brankZero is set.
                if (brankZero && DataStore.currentDocument.subtotal.signum() == 0) continue;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(DataStore.currentDocument.subtotal), labelLeft, labelRight));
            } else if (command.equals("tax_all")) {   //税額の表示
                DataStore.Document doc = DataStore.currentDocument;
                // With both tax kinds, the sum is printed with the plain labels. With only one
                // kind, the outer labels go with external tax and the inner labels with internal
                // tax. With no tax, nothing is drawn.
                if (doc.hasExternalTax && doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.externalTax.add(doc.internalTax)), labelLeft, labelRight));
                else if (doc.hasExternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.externalTax), outerLeft, outerRight));
                else if (doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.internalTax), innerLeft, innerRight));
            } else if (command.equals("tax_include")) {
                if (brankZero && DataStore.currentDocument.total.signum() == 0) continue;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(DataStore.currentDocument.total), labelLeft, labelRight));
            } else if (command.equals("tax_other")) {
                DataStore.Document doc = DataStore.currentDocument;
                // tax_other and taxable_other are for every case except exactly two buckets. The
                // _reduce and _main commands draw only when there are exactly two: bucket 0 and
                // bucket 1 in that order.
                if (doc.taxBuckets.size() == 2) continue;
                if (doc.hasExternalTax && doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.externalTax.add(doc.internalTax)), otherLeft, otherRight));
                else if (doc.hasExternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.externalTax), outerLeft, outerRight));
                else if (doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.internalTax), innerLeft, innerRight));
            } else if (command.equals("tax_reduce")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(0);
                // A bucket's tax is its external plus internal amount. The label set depends on
                // which of the two kinds the bucket contains.
                BigDecimal total = b.externalTax.add(b.internalTax);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), innerLeft, innerRight));
            } else if (command.equals("tax_main")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(1);
                BigDecimal total = b.externalTax.add(b.internalTax);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(total), innerLeft, innerRight));
            } else if (command.equals("tax_rate_other")) {
                DataStore.Document doc = DataStore.currentDocument;
                // With exactly one bucket, its rate is printed. With more than two, the
                // instruction's own text is printed without labels. With none or two, nothing is
                // drawn.
                if (doc.taxBuckets.size() != 1) {
                    if (doc.taxBuckets.size() > 2) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, content);
                    continue;
                }
                DataStore.TaxBucket b = doc.taxBuckets.get(0);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), innerLeft, innerRight));
            } else if (command.equals("tax_rate_reduce")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(0);

                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), innerLeft, innerRight));
            } else if (command.equals("tax_rate_main")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(1);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(b.taxRate), innerLeft, innerRight));
            } else if (command.equals("taxable_other")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() == 2) continue;
                // taxable_other prints the document's taxable amount. The _reduce and _main
                // variants below print the chosen bucket's total.
                if (doc.hasExternalTax && doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.taxableAmount), otherLeft, otherRight));
                else if (doc.hasExternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.taxableAmount), outerLeft, outerRight));
                else if (doc.hasInternalTax) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(doc.taxableAmount), innerLeft, innerRight));
            } else if (command.equals("taxable_reduce")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(0);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), innerLeft, innerRight));
            } else if (command.equals("taxable_main")) {
                DataStore.Document doc = DataStore.currentDocument;
                if (doc.taxBuckets.size() != 2) continue;
                DataStore.TaxBucket b = doc.taxBuckets.get(1);
                if (b.hasExternal && b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), otherLeft, otherRight));
                else if (b.hasExternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), outerLeft, outerRight));
                else if (b.hasInternal) helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(numberFormatter.format(b.total), innerLeft, innerRight));
            } else if (command.equals("page")) {
                // Prints "current / total" pages. page_st and page_en print each half alone.
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(pageNumber) + " / " + String.valueOf(pageCount), labelLeft, labelRight));
            } else if (command.equals("page_st")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(pageNumber), labelLeft, labelRight));
            } else if (command.equals("page_en")) {
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(String.valueOf(pageCount), labelLeft, labelRight));
            } else if (command.equals("company_point")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                // The _point commands draw with drawTextAt and no width. The _name commands use
                // the width. Both keep the returned point as the anchor for stamp_company.
                lastPoint = helper.drawTextAt(p, currentX, currentY, align, vAlign, spacing, wrapText(info.name, labelLeft, labelRight));
            } else if (command.equals("company_name")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                lastPoint = helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.name, labelLeft, labelRight));
            } else if (command.equals("company_addr1")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.address1, labelLeft, labelRight));
            } else if (command.equals("company_addr2")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.address2, labelLeft, labelRight));
            } else if (command.equals("company_tel")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.tel, labelLeft, labelRight));
            } else if (command.equals("company_bank")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.bank, labelLeft, labelRight));
            } else if (command.equals("company_bank2")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.bank2, labelLeft, labelRight));
            } else if (command.equals("company_description")) {
                DataStore.CompanyInfo info = DataStore.settings.companyJa;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.description, labelLeft, labelRight));
            } else if (command.equals("company_en_point")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                lastPoint = helper.drawTextAt(p, currentX, currentY, align, vAlign, spacing, wrapText(info.name, labelLeft, labelRight));
            } else if (command.equals("company_en_name")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                lastPoint = helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.name, labelLeft, labelRight));
            } else if (command.equals("company_en_addr1")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.address1, labelLeft, labelRight));
            } else if (command.equals("company_en_addr2")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.address2, labelLeft, labelRight));
            } else if (command.equals("company_en_tel")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.tel, labelLeft, labelRight));
            } else if (command.equals("company_en_bank")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.bank, labelLeft, labelRight));
            } else if (command.equals("company_en_bank2")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.bank2, labelLeft, labelRight));
            } else if (command.equals("company_en_description")) {
                DataStore.CompanyInfo info = DataStore.settings.companyEn;
                helper.drawText(p, currentX, currentY, toX, align, vAlign, spacing, wrapText(info.description, labelLeft, labelRight));
            } else if (command.equals("s_product")) {
                // Draws this page's rows, from startRow for at most lineCount entries, stopping at
                // the end of estimateRows. A null entry prints the closing text when it is the
                // last entry and the page-break text otherwise. That text is centred on x +
                // width/2 without labels.
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    String productName;
                    float rowX;
                    int rowAlign;
                    if (row != null) { productName = wrapText(row.productName, labelLeft, labelRight); rowX = currentX; rowAlign = align; }
                    else { productName = (rowIndex == estimateRows.size() - 1 ? marginBelowText : nextPageText); rowX = currentX + textWidth / 2; rowAlign = 4; }
                    helper.drawText(p, rowX, currentY, 0, rowAlign, vAlign, spacing, productName);
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_spec")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    // Null entries print nothing here, but y still advances. This keeps every
                    // column in step with the rows drawn by s_product.
                    if (row != null) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(row.specification, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_unit")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    if (row != null) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(row.unit, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_quantity")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);

                    // A quantity is hidden when it is zero or when isSingleUnit is true for the
                    // row.
                    if (row != null && row.quantity.signum() != 0 && !row.isSingleUnit())
                        helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(numberFormatter.format(row.quantity), labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_price")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    // A price is shown only when all these hold. It is non-zero, or brankZero is
                    // off. Its quantity is not exactly 1, or brankPrice is off. isSingleUnit is
                    // false. Quantity and price are not both zero.
                    if (row != null && (!brankZero || row.unitPrice.signum() != 0) && (!brankPrice || row.quantity.compareTo(BigDecimal.ONE) != 0) && !row.isSingleUnit() && (row.quantity.signum() != 0 || row.unitPrice.signum() != 0))
                        helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(numberFormatter.format(row.unitPrice), labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_price_unit")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    // Uses the same test as s_price, but prints the instruction's fixed text
                    // instead of a number, so it can be placed next to the price column.
                    if (row != null && (!brankZero || row.unitPrice.signum() != 0) && (!brankPrice || row.quantity.compareTo(BigDecimal.ONE) != 0) && !row.isSingleUnit() && (row.quantity.signum() != 0 || row.unitPrice.signum() != 0))
                        helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(content, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_description")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    if (estimateRows.get(rowIndex) != null) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(estimateRows.get(rowIndex).description, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_date")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    if (estimateRows.get(rowIndex) != null) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(estimateRows.get(rowIndex).date, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_amount")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    // An amount is shown unless brankZero hides a zero total or both quantity and
                    // total are zero. s_amount_unit uses the same test with the instruction's
                    // fixed text.
                    if (row != null && (!brankZero || row.lineTotal.signum() != 0) && (row.quantity.signum() != 0 || row.lineTotal.signum() != 0)) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(numberFormatter.format(row.lineTotal), labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_amount_unit")) {
                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    if (row != null && (!brankZero || row.lineTotal.signum() != 0) && (row.quantity.signum() != 0 || row.lineTotal.signum() != 0)) helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(content, labelLeft, labelRight));
                    currentY = currentY + lineSpacing;
                }
            } else if (command.equals("s_tax_div")) {
                // Line tax labels are left off entirely when the document's tax mode is 3 or every
                // line has the same tax code.
                if (DataStore.currentDocument.taxMode == 3 || uniformTax) continue;

                for (int sp = 0; sp < lineCount; sp++) {
                    int rowIndex = startRow + sp;
                    if (rowIndex >= estimateRows.size()) break;
                    DataStore.SpecLine row = estimateRows.get(rowIndex);
                    // Only rows with a non-zero quantity and price that are not single-unit get a
                    // label. Mode -1 takes the document's mode and rate, as taxTypeCode does.
                    if (row != null && row.quantity.signum() != 0 && row.unitPrice.signum() != 0 && !row.isSingleUnit()) {
                        int taxType = row.taxMode;
                        int rate = row.taxRate;
                        if (taxType == -1) { taxType = DataStore.currentDocument.taxMode; rate = DataStore.currentDocument.taxRate; }
                        String taxLabel;
                        // Example: type 2 with rate 8 gives "内8%". Any other type is blank unless
                        // automatic line-tax display is off in the settings.
                        if (taxType == 1) taxLabel = "外" + String.valueOf(rate) + "%"; else if (taxType == 2) taxLabel = "内" + String.valueOf(rate) + "%"; else taxLabel = (!DataStore.settings.config.lineTaxAuto ? "非課税" : "");
                        helper.drawText(p, currentX, currentY, 0, align, vAlign, spacing, wrapText(taxLabel, labelLeft, labelRight));
                    }
                    currentY = currentY + lineSpacing;
                }
            }
        }
    }
}
