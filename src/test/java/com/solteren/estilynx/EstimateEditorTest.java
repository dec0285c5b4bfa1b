/*
 * Drives the editor through MainActivity as a user would. newDocument starts the app, opens the
 * document list and taps the FAB; after that the static helpers click, type into and read views of
 * activity a or of the latest dialog. Each test does one job and then checks what reached disk:
 * document JSON in the data directory on leaving, and customer, product, menu and setting files in
 * the conf directory after stopApp. Dialog buttons are pressed by position through LEFT, RIGHT and
 * OK. Helpers such as calc, dialog and toast are also used by the other test classes.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The document editor as a user meets it: app start, document list, FAB, then the editor's fields,
 * buttons and dialogs, one job a test; what is saved is read back from data/ and conf/.
 */
@RunWith(RobolectricTestRunner.class)
public class EstimateEditorTest {
    /**
     * These are an AlertDialog's button slots: LEFT is the neutral button, RIGHT the negative one
     * and OK the positive one. The tests press them by position, whatever their labels read.
     */
    static final int LEFT = DialogInterface.BUTTON_NEUTRAL, RIGHT = DialogInterface.BUTTON_NEGATIVE, OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * Shared by every helper and set by newDocument, so no helper works before that runs.
     */
    static MainActivity a;
    /**
     * Set by addLine. The line helper types into whichever product dialog this holds, so tests
     * reassign it when another product dialog opens.
     */
    static AlertDialog pd; // the product dialog

    /**
     * Runs any posted main-thread work, so clicks and selections take effect before the next step.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void click(int id) { a.findViewById(id).performClick(); idle(); }
    static String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static int shown(int id) { return a.findViewById(id).getVisibility(); }
    static void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    /**
     * Idles after selecting, so the spinner's selection handling has run before the next step.
     */
    static void select(int id, int pos) { ((Spinner) a.findViewById(id)).setSelection(pos); idle(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }
    static void typeIn(AlertDialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }
    static String textIn(AlertDialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }
    static String screen() { return AppStartTest.screenText(a.findViewById(R.id.flContent)); }
    /**
     * Reads the text of the toast's own view, so it works only for toasts whose view holds
     * R.id.text.
     */
    static String toast() { return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString(); }
    /**
     * The click goes through the shadow ListView, which fires the list's item click listener.
     */
    static void pickItem(AlertDialog d, int listId, int pos) { shadowOf((ListView) d.findViewById(listId)).performItemClick(pos); idle(); }
    /**
     * Calls onStop directly. The customer, product and setting files are read only after this,
     * when the tests expect them to be written.
     */
    static void stopApp() { InstrumentationRegistry.getInstrumentation().callActivityOnStop(a); }
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
    static JSONObject doc(String name) throws Exception { return new JSONObject(read(new File(DataStore.getDataDir(), name))); }
    static JSONObject head(String name) throws Exception { return doc(name).getJSONObject("inscription"); }

    static String[] dataFiles() {
        // The names are sorted so that index 0 is the alphabetically first file, which tests rely
        // on when several files exist.
        String[] names = new File(DataStore.getDataDir()).list();
        Arrays.sort(names);
        return names;
    }

    /** Starts the app, opens the document list and creates a new document with the FAB. */
    static void newDocument() {
        // Each call starts the app afresh and reassigns a, so a test that calls it twice works on
        // the new activity.
        a = AppStartTest.start();
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_estimates));
        idle();
        click(R.id.action_button);
    }

    /** Opens the detail tab and the product dialog of a new line. */
    static void addLine() {
        click(R.id.estimate_specification_button1);
        click(R.id.estimate_specification_add_button);
        pd = dialog();
    }

    /** Long-presses a list row and picks an item of the popup menu it opens. */
    static void popup(ListView lv, int pos, int itemId) {
        // Calls the long-click listener directly and then the popup's menu listener with the
        // chosen item, without the popup ever being shown.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv, pos, 0);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId));
        idle();
    }

    /**
     * This only types; a dialog button still has to be pressed to store the line.
     */
    static void line(String name, String quantity, String price) {
        typeIn(pd, R.id.p_name_edit, name);
        typeIn(pd, R.id.p_quantity_edit, quantity);
        typeIn(pd, R.id.p_price_edit, price);
    }

    static String lines() {
        StringBuilder sb = new StringBuilder();
        // Names are joined by spaces and trimmed, so a blank name shows as a double space in the
        // middle and vanishes at either end.
        for (DataStore.SpecLine l : DataStore.currentDocument.specs) sb.append(l.productName).append(' ');
        return sb.toString().trim();
    }

    /** Presses calculator keys by their labels ("=" is the OK/＝ key) and returns the display. */
    static String calc(String keys) {
        AlertDialog d = dialog();
        // Each label is looked up by text. findViewsWithText also matches text that only contains
        // the label, so only a view whose whole text equals it is pressed. When none matches, or
        // the label is "=", btn_equ is pressed, whose text reads ＝ or OK.
        for (String k : keys.split(" ")) {
            View b = d.findViewById(R.id.btn_equ);
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, k, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (!k.equals("=") && ((TextView) v).getText().toString().equals(k)) b = v;
            }
            b.performClick();
            idle();
        }
        return textIn(d, R.id.panel_calc);
    }

    @Test
    public void headerFields_spinnersAndNoPrintSwitch_savedOnLeaving() throws Exception {
        newDocument();
        assertEquals("書類の作成", a.getTitle().toString());
        // Form 見積: item1 is its 有効期限 date row, multiline is labelled 備考, description is unused.
        assertTrue(screen().contains("有効期限"));
        // With the 見積 form, the multiline label reads 備考 padded with full-width spaces.
        assertEquals("備考　　", text(R.id.estimate_multiline_text));
        assertEquals(View.GONE, shown(R.id.estimate_description_layout));
        assertEquals(View.GONE, shown(R.id.estimate_stamp_person_layout));
        // Once this file exists, the stamp row becomes visible after the switch toggles below.
        new File(DataStore.getConfDir(), "stamp_person.png").createNewFile(); // a stamp image enables its row
        ((Switch) a.findViewById(R.id.estimate_no_print_switch)).setChecked(false);
        assertEquals(View.VISIBLE, shown(R.id.estimate_description_layout));
        ((Switch) a.findViewById(R.id.estimate_no_print_switch)).setChecked(true);
        assertEquals(View.GONE, shown(R.id.estimate_description_layout));
        assertEquals(View.VISIBLE, shown(R.id.estimate_stamp_person_layout));
        select(R.id.estimate_stamp_person_spinner, 1);

        String[][] fields = {{"title", "事務用品"}, {"customer1", "山田商店"}, {"honorific", "御中"}, {"tel", "03-1111"},
                {"person", "佐藤"}, {"memo", "電話"}};
        int[] ids = {R.id.estimate_title_edit, R.id.estimate_customer1_edit, R.id.estimate_honorific_edit,
                R.id.estimate_tel_edit, R.id.estimate_person_edit, R.id.estimate_memo_edit};
        // Typed text reaches the document only when the editor is left, so these fields are
        // checked in the saved header further down.
        for (int i = 0; i < ids.length; i++) type(ids[i], fields[i][1]);
        select(R.id.estimate_state_spinner, 1);
        // Tax spinner position 3 hides the rate field and position 2 shows it, so the rate is
        // typed after selecting 2.
        select(R.id.estimate_tax_spinner, 3);
        assertEquals(View.GONE, shown(R.id.estimate_tax_edit));
        select(R.id.estimate_tax_spinner, 2);
        assertEquals(View.VISIBLE, shown(R.id.estimate_tax_edit));
        type(R.id.estimate_tax_edit, "8");
        select(R.id.estimate_round_scale_spinner, 1);
        select(R.id.estimate_round_total_spinner, 2);
        Spinner forms = a.findViewById(R.id.estimate_form_spinner);
        // The form adapter maps a form name to its position. Picking 領収 relabels the description
        // as 但し書, shows it, hides item1 and adds the form to favorites.
        select(R.id.estimate_form_spinner, ((DialogHelper.HighlightSpinnerAdapter) forms.getAdapter()).getPosition("領収｜2連｜A4縦｜青"));
        assertEquals("但し書　", text(R.id.estimate_description_text));
        assertEquals(View.VISIBLE, shown(R.id.estimate_description_layout));
        assertEquals(View.GONE, shown(R.id.estimate_item1_layout));
        assertEquals("[領収｜2連｜A4縦｜青]", DataStore.settings.favorites.toString());

        a.onBackPressed();
        idle();
        // State position 1 gives the s- prefix. The header stores form as a file name with .efm,
        // tax_mode 2, tax_rate 8, the two rounding positions, and stamp1 1 from the stamp spinner.
        assertEquals(1, dataFiles().length);
        assertTrue(dataFiles()[0].startsWith("s-"));
        JSONObject head = head(dataFiles()[0]);
        for (String[] f : fields) assertEquals(f[1], head.getString(f[0]));
        assertEquals("領収｜2連｜A4縦｜青.efm 2 8 1 2 1", head.getString("form") + " " + head.getInt("tax_mode") + " "
                + head.getInt("tax_rate") + " " + head.getInt("round_scale") + " " + head.getInt("round_total") + " " + head.getInt("stamp1"));

        // The next document lists the default form and then the favourite on top.
        click(R.id.action_button);
        forms = a.findViewById(R.id.estimate_form_spinner);
        assertEquals("見積｜A4縦｜複｜青", forms.getItemAtPosition(0));
        assertEquals("領収｜2連｜A4縦｜青", forms.getItemAtPosition(1));
    }

    @Test
    public void templateMenus_datePickerAndNumberDialog() throws Exception {
        newDocument();
        click(R.id.estimate_title_button);
        AlertDialog d = dialog();
        // The built-in title menu has six entries; picking one fills the title and closes the
        // dialog.
        assertEquals(6, ((ListView) d.findViewById(R.id.select_listview)).getCount());
        pickItem(d, R.id.select_listview, 1);
        assertEquals("業務委託費", text(R.id.estimate_title_edit));
        assertFalse(d.isShowing());
        // 編集 turns the list into text; OK writes it to conf/default_title.menu, which lists next time.
        click(R.id.estimate_title_button);
        d = dialog();
        // LEFT turns the list into editable text. OK saves it one entry per line with a trailing
        // newline, and RIGHT then closes the dialog.
        press(d, LEFT);
        assertTrue(textIn(d, R.id.select_edit).startsWith("商品代金\n業務委託費\n"));
        typeIn(d, R.id.select_edit, "件名A\n件名B");
        press(d, OK);
        File menu = new File(DataStore.getConfDir(), "default_title.menu");
        assertEquals("件名A\n件名B\n", read(menu));
        press(d, RIGHT);
        click(R.id.estimate_title_button);
        d = dialog();
        assertEquals(2, ((ListView) d.findViewById(R.id.select_listview)).getCount());
        pickItem(d, R.id.select_listview, 1);
        assertEquals("件名B", text(R.id.estimate_title_edit));
        // Emptying the text removes the user file.
        click(R.id.estimate_title_button);
        d = dialog();
        press(d, LEFT);
        typeIn(d, R.id.select_edit, "");
        press(d, OK);
        assertFalse(menu.exists());

        // item1 of this form has menu:calendar, so its button opens the date picker.
        click(R.id.estimate_item1_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is written as 03.
        picker.updateDate(2024, 2, 5);
        press(picker, OK);
        assertEquals("2024/03/05", text(R.id.estimate_item1_edit));
        // The field accepts unpadded text; the picker reads it and opens on month 6, July.
        type(R.id.estimate_date_edit, "2023/7/9");
        click(R.id.estimate_date_button);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, picker.getDatePicker().getMonth()); // the picker opens on the date in the field
        picker.updateDate(2024, 0, 31);
        press(picker, OK);
        assertEquals("2024/01/31", text(R.id.estimate_date_edit));

        // The number dialog offers the stored format incremented; OK keeps what was entered.
        click(R.id.estimate_number_button);
        // The dialog offers the stored number incremented. Accepting ES00001 stores it, so the
        // next offer is ES00002.
        assertEquals("ES00001", textIn(dialog(), R.id.number_dialog_edit));
        press(dialog(), OK);
        assertEquals("ES00001", text(R.id.estimate_number_edit));
        click(R.id.estimate_number_button);
        assertEquals("ES00002", textIn(dialog(), R.id.number_dialog_edit));
        // A typed number also becomes the stored one, so Q-0099 is offered next as Q-0100.
        typeIn(dialog(), R.id.number_dialog_edit, "Q-0099");
        press(dialog(), OK);
        click(R.id.estimate_number_button);
        assertEquals("Q-0100", textIn(dialog(), R.id.number_dialog_edit));
        // RIGHT cancels and leaves the field at the last accepted number.
        press(dialog(), RIGHT);
        assertEquals("Q-0099", text(R.id.estimate_number_edit));

        a.onBackPressed();
        idle();
        // The file name takes its date digits from the date field, not from item1.
        assertTrue(dataFiles()[0].startsWith("e-20240131-"));
        JSONObject head = head(dataFiles()[0]);
        assertEquals("件名B 2024/03/05 Q-0099", head.getString("title") + " " + head.getString("item1") + " " + head.getString("number"));
        // The stored number is written to setting.json when the activity stops.
        stopApp();
        assertEquals("Q-0099", new JSONObject(read(new File(DataStore.getConfDir(), "setting.json"))).getJSONObject("config").getString("number"));
    }

    @Test
    public void lineItems_addEditInsertWalkDeleteSelectAndReorder() throws Exception {
        newDocument();
        addLine();
        line("りんご", "1", "100");
        // LEFT in the product dialog stores the line and clears the form for the next one, keeping
        // the dialog open.
        press(pd, LEFT);
        line("みかん", "2", "200");
        press(pd, LEFT);
        // A blank name asks first: 破棄する clears the form for the next line, 保存する stores it.
        line("", "3", "300");
        // With a blank name, LEFT first asks; LEFT in that prompt (破棄する) discards the typed
        // values, so nothing is stored.
        press(pd, LEFT);
        assertTrue(AppStartTest.screenText(dialog().getWindow().getDecorView()).contains("品名が未入力です。空欄として保存しますか？"));
        press(dialog(), LEFT);
        assertTrue(pd.isShowing() && pd.getButton(LEFT).isEnabled());
        assertEquals("", textIn(pd, R.id.p_quantity_edit));
        assertEquals("りんご みかん", lines());
        line("", "3", "300");
        // OK with a blank name asks too; OK in that prompt (保存する) stores the line, listed as (空欄),
        // and closes the product dialog.
        press(pd, OK);
        press(dialog(), OK);
        assertFalse(pd.isShowing());
        assertTrue(screen().contains("みかん\n2 / 200\n(空欄)\n3 / 300\n"));

        // Edit row 1 and walk: ＞ 次 saves and shows row 2, 前 ＜ goes back.
        ListView lv = a.findViewById(R.id.estimate_listView);
        shadowOf(lv).performItemClick(1);
        idle();
        pd = dialog();
        assertEquals("みかん", textIn(pd, R.id.p_name_edit));
        typeIn(pd, R.id.p_name_edit, "ぶどう");
        // RIGHT saves the edit and moves to row 2, the blank line. That row is last, so RIGHT is
        // disabled there.
        press(pd, RIGHT);
        assertEquals("300", textIn(pd, R.id.p_price_edit));
        assertFalse(pd.getButton(RIGHT).isEnabled());
        press(pd, LEFT);
        // Two LEFT presses walk back to row 0, the first row, where LEFT is disabled.
        press(pd, LEFT);
        assertEquals("りんご", textIn(pd, R.id.p_name_edit));
        assertFalse(pd.getButton(LEFT).isEnabled());
        press(pd, OK);
        // lines() trims, so the blank last line does not show.
        assertEquals("りんご ぶどう", lines());

        // Row menu: 項目の追加 inserts above the row, 項目の削除 removes it.
        popup(lv, 1, R.id.menu_spec_add);
        // The insert opens a new product dialog, and both lines go in before ぶどう, in the order
        // entered.
        pd = dialog();
        line("もも", "4", "50");
        press(pd, LEFT);
        line("なし", "5", "60");
        press(pd, OK);
        assertEquals("りんご もも なし ぶどう", lines());
        // Row 0 is りんご.
        popup(lv, 0, R.id.menu_spec_delete);
        assertEquals("もも なし ぶどう", lines());

        // Reorder: Ctrl+Down moves the selected row; a drag by the grip moves it under the finger.
        lv.requestFocus();
        // Row 0 must be selected so the key press knows which row to move.
        lv.setSelection(0);
        idle();
        // Ctrl+Down moves the selected row down one place, so もも and なし swap.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertEquals("なし もも ぶどう", lines());
        lv.setSelection(0);
        idle();
        View row = lv.getChildAt(0), grip = row.findViewById(R.id.iv_grip);
        // Coordinates are in ListView space: x and y fall inside row 0's grip, and y2 falls just
        // inside row 1. The drag therefore ends over row 1 and swaps the two rows back.
        int x = grip.getLeft() + 2, y = row.getTop() + grip.getTop() + 2, y2 = lv.getChildAt(1).getTop() + 3;
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y2}, {MotionEvent.ACTION_UP, y2}}) {
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], x, e[1], 0));
            idle();
        }
        assertEquals("もも なし ぶどう", lines());

        // Select mode: check rows 0 and 2 and delete them.
        popup(lv, 0, R.id.menu_spec_check);
        // In select mode, taps toggle rows instead of opening them; rows 0 and 2 are もも and ぶどう.
        assertEquals(View.VISIBLE, shown(R.id.estimate_select));
        shadowOf(lv).performItemClick(0);
        shadowOf(lv).performItemClick(2);
        click(R.id.estimate_select_delete);
        press(dialog(), OK);
        // The blank line also remains, but lines() trims it away.
        assertEquals("なし", lines());
        a.onBackPressed();
        idle();
        String name = dataFiles()[0];
        // A new line is saved with tax_rate 10 and tax_mode -1, so it follows the document;
        // quantity and price are kept as strings.
        assertEquals("{\"name\":\"なし\",\"price\":\"60\",\"quantity\":\"5\",\"tax_rate\":10,\"tax_mode\":-1}",
                doc(name).getJSONArray("specification").getJSONObject(0).toString());

        // Reopened from the list: 明細をすべて削除 empties it, and the existing file is rewritten.
        shadowOf((ListView) a.findViewById(R.id.tasklist_listView)).performItemClick(0);
        idle();
        // Row 0 of the list is the one saved file. The detail tab has to be shown before its list
        // can be long-pressed.
        click(R.id.estimate_specification_button1);
        popup((ListView) a.findViewById(R.id.estimate_listView), 0, R.id.menu_spec_del_all);
        press(dialog(), OK);
        // With no lines left, the subtotal shows 0.
        assertTrue(screen().contains("小計\n0\n"));
        a.onBackPressed();
        idle();
        // The file has the same name as before, so the reopened document was rewritten in place.
        assertEquals(0, doc(name).getJSONArray("specification").length());
    }

    @Test
    public void customerMaster_pickAddEditDelete_savedToCustomerJson() throws Exception {
        newDocument();
        type(R.id.estimate_customer1_edit, "田中建設");
        type(R.id.estimate_addr1_edit, "大阪市北区");
        click(R.id.estimate_customer_button);
        AlertDialog d = dialog();
        ListView lv = d.findViewById(R.id.mc_dialog_listView);
        // There are four built-in customers; deleting from the bottom up keeps each remaining
        // index valid.
        assertEquals(4, lv.getCount());
        for (int i = 3; i > 0; i--) popup(lv, i, R.id.menu_dialog_delete);
        // Row 0 is edited in place. Fields not typed here keep their values, which is where
        // customer2, the honorific and addr2 in the picked result below come from.
        popup(lv, 0, R.id.menu_dialog_edit);
        typeIn(d, R.id.mc_customer1_edit, "山田商店");
        typeIn(d, R.id.mc_memo_edit, "常連");
        press(d, OK);
        // 追加 starts from the customer on screen, which is not in the list yet.
        press(d, LEFT);
        assertEquals("田中建設", textIn(d, R.id.mc_customer1_edit));
        assertEquals("大阪市北区", textIn(d, R.id.mc_addr1_edit));
        // The honorific picker's first entry is 様, as customer.json shows below.
        d.findViewById(R.id.mc_honorific_button).performClick();
        idle();
        pickItem(dialog(), R.id.select_listview, 0);
        press(d, OK);
        // OK adds the new customer, giving two entries.
        assertEquals(2, lv.getCount());
        // Picking a customer closes the dialog and fills the editor's customer fields.
        pickItem(d, R.id.mc_dialog_listView, 0);
        assertFalse(d.isShowing());
        assertEquals("山田商店 外商部 御中 新宿百貨店 10F", text(R.id.estimate_customer1_edit) + " " + text(R.id.estimate_customer2_edit)
                + " " + text(R.id.estimate_honorific_edit) + " " + text(R.id.estimate_addr2_edit));

        stopApp();
        // Written on stop with short keys. Empty fields are left out, as the new entry's JSON
        // shows.
        JSONArray list = new JSONObject(read(new File(DataStore.getConfDir(), "customer.json"))).getJSONArray("customer");
        assertEquals(2, list.length());
        assertEquals("山田商店 常連", list.getJSONObject(0).getString("c1") + " " + list.getJSONObject(0).getString("me"));
        assertEquals("{\"c1\":\"田中建設\",\"ho\":\"様\",\"a1\":\"大阪市北区\"}", list.getJSONObject(1).toString());
    }

    @Test
    public void productMaster_pickAddEditDelete_savedToProductJson() throws Exception {
        newDocument();
        addLine();
        line("ナット", "", "30");
        typeIn(pd, R.id.p_unit_edit, "個");
        pd.findViewById(R.id.p_name_button).performClick();
        idle();
        AlertDialog d = dialog();
        ListView lv = d.findViewById(R.id.mp_dialog_listView);
        // There are five built-in products, deleted from the bottom up so indexes stay valid.
        assertEquals(5, lv.getCount());
        for (int i = 4; i > 0; i--) popup(lv, i, R.id.menu_dialog_delete);
        // Row 0 keeps the spec text it had, which appears again when it is picked.
        popup(lv, 0, R.id.menu_dialog_edit);
        typeIn(d, R.id.mp_name_edit, "ボルト");
        typeIn(d, R.id.mp_price_edit, "12.5");
        press(d, OK);
        // 追加 starts from the line being edited.
        press(d, LEFT);
        assertEquals("ナット 30", textIn(d, R.id.mp_name_edit) + " " + textIn(d, R.id.mp_price_edit));
        // OK adds ナット as a second product.
        press(d, OK);
        // Sorted by name: ナット, ボルト. Picking fills the line and a blank quantity becomes 1.
        pickItem(d, R.id.mp_dialog_listView, 1);
        // Picking fills name, spec and price and, because quantity was blank, a quantity of 1; the
        // dialog then closes.
        assertFalse(d.isShowing());
        assertEquals("ボルト 青色 カール事務器製 12.5 1", textIn(pd, R.id.p_name_edit) + " " + textIn(pd, R.id.p_spec_edit) + " "
                + textIn(pd, R.id.p_price_edit) + " " + textIn(pd, R.id.p_quantity_edit));
        press(pd, OK);
        assertEquals("ボルト", lines());

        stopApp();
        // ナット has no spec key because empty fields are not saved, and un comes from the unit typed
        // on the line.
        JSONArray list = new JSONObject(read(new File(DataStore.getConfDir(), "product.json"))).getJSONArray("product");
        assertEquals(2, list.length());
        assertEquals("{\"na\":\"ナット\",\"pr\":\"30\",\"un\":\"個\"}", list.getJSONObject(0).toString());
        assertEquals("ボルト 12.5", list.getJSONObject(1).getString("na") + " " + list.getJSONObject(1).getString("pr"));
    }

    @Test
    public void calculator_onPriceAndQuantity_okWritesValue() throws Exception {
        newDocument();
        addLine();
        typeIn(pd, R.id.p_name_edit, "工賃");
        typeIn(pd, R.id.p_price_edit, "40");
        pd.findViewById(R.id.p_price_button).performClick();
        idle();
        AlertDialog d = dialog();
        // The calculator opens on the field's current value.
        assertEquals("40", textIn(d, R.id.panel_calc));
        // 12 + 3 = 15, then × 100 = 1500, and DEL drops the last digit, leaving 150.
        assertEquals("150", calc("AC 1 2 ＋ 3 × 1 0 0 = DEL"));
        // With a single value shown, the key reads OK; pressing it closes the calculator and
        // writes the value into the price field.
        calc("=");
        assertFalse(d.isShowing());
        assertEquals("150", textIn(pd, R.id.p_price_edit));
        pd.findViewById(R.id.p_quantity_button).performClick();
        idle();
        calc("2 . 5 =");
        assertEquals("2.5", textIn(pd, R.id.p_quantity_edit));
        press(pd, OK);
        // A row shows quantity / price, and the subtotal is 2.5 × 150 = 375.
        assertTrue(screen().contains("工賃\n2.5 / 150\n小計\n375\n"));
    }

    @Test
    public void totals_followTaxModeRateAndRounding() throws Exception {
        newDocument();
        // Scale 1 with line rounding half up; tax rounding stays at its default, which cuts.
        select(R.id.estimate_round_scale_spinner, 1);
        select(R.id.estimate_round_total_spinner, 1);
        addLine();
        line("作業", "3", "123.45");
        press(pd, LEFT);
        line("部品", "1", "1080");
        ((Spinner) pd.findViewById(R.id.p_tax_spinner)).setSelection(3);
        // Position 3 of the line's tax spinner is 内税 and shows the rate field; the screen below
        // lists the line as 内税8%.
        idle();
        typeIn(pd, R.id.p_tax_edit, "8");
        press(pd, LEFT);
        line("送料", "1", "500");
        ((Spinner) pd.findViewById(R.id.p_tax_spinner)).setSelection(1);
        idle();
        press(pd, OK);
        // 370.35 rounds half up to 370.4; 外税 10% of it is 37.04, cut to 37.0; 内税 8% of 1080 is 80.
        assertTrue(screen().contains("部品\n内税8% / 調整額 / 1,080\n送料\n非課税 / 調整額 / 500\n"
                + "小計\n1,950.4\n消費税\n117\n合計（税込）\n1,987.4\n"));
        // Buckets come out in ascending order of rate.
        assertEquals(8, DataStore.currentDocument.taxBuckets.get(0).taxRate);
        assertEquals(10, DataStore.currentDocument.taxBuckets.get(1).taxRate);
        // The document's 内税, 非課税 and 消費税別途 in turn.
        String[][] modes = {{"2", "113.6"}, {"0", "80"}, {"3", "0"}};
        // Changing the document's mode moves only the 作業 line, which follows the document. 内税
        // gives 370.4 × 10/110 = 33.67, cut to 33.6, plus 80 = 113.6; 非課税 leaves the 80 of the 部品
        // line; 消費税別途 removes all tax. The total is 1,950.4 in all three, because no tax is added
        // on top.
        for (String[] m : modes) {
            // The tax spinner is on the header tab and the panels are on the detail tab, so the
            // test switches tabs around each change.
            click(R.id.estimate_esti_button2);
            select(R.id.estimate_tax_spinner, Integer.parseInt(m[0]));
            click(R.id.estimate_specification_button1);
            assertEquals(m[1] + " 1,950.4", text(R.id.estimate_tax_panel) + " " + text(R.id.estimate_include_tax_panel));
        }
    }

    @Test
    public void autosave_onLeaving_renamedByStatusAndDate_copyGetsNewName() throws Exception {
        newDocument();
        // Leaving an untouched new document writes no file.
        a.onBackPressed();
        idle();
        assertEquals(0, dataFiles().length);

        // F1 on the list opens a new document; the menu's 新規作成 saves it and opens the next.
        a.findViewById(R.id.bt_situation_edit).requestFocusFromTouch();
        // F1 reaches the activity's key handling while the list has focus, and it opens a new
        // document.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        idle();
        assertEquals("書類の作成", a.getTitle().toString());
        type(R.id.estimate_title_edit, "見積A");
        type(R.id.estimate_date_edit, "2024/05/06");
        // 新規作成 saves the current document before opening a blank one.
        shadowOf(a).clickMenuItem(R.id.action_new);
        idle();
        assertEquals("", text(R.id.estimate_title_edit));
        String first = dataFiles()[0];
        assertEquals(1, dataFiles().length);
        // The name is prefix e-, the date digits, then a 36-character id of hex digits and dashes.
        assertTrue(first.matches("e-20240506-[0-9a-f-]{36}\\.ejs"));
        a.onBackPressed();
        idle();
        assertTrue(screen().contains("見積A"));

        // Opened from its row: status 完了 and a new date rename the same file.
        shadowOf((ListView) a.findViewById(R.id.tasklist_listView)).performItemClick(0);
        idle();
        // State position 2 gives the c- prefix; together with the new date it renames the file but
        // keeps its id.
        select(R.id.estimate_state_spinner, 2);
        type(R.id.estimate_date_edit, "2024/06/01");
        a.onBackPressed();
        idle();
        String renamed = "c-20240601-" + first.substring(11);
        assertEquals("[" + renamed + "]", Arrays.toString(dataFiles()));
        assertEquals("2024/06/01", head(renamed).getString("date"));

        // 複製 opens a copy with the 《複写》 title, today's date and status 編集中, saved under a new name.
        click(R.id.bt_situation_contract);
        // After the bt_situation_contract tap, row 0 is still the renamed document, as the copy's
        // title shows.
        shadowOf((ListView) a.findViewById(R.id.tasklist_listView)).performItemClick(0);
        idle();
        shadowOf(a).clickMenuItem(R.id.action_copy);
        idle();
        // formatDate(0, 0, 0) gives today's date in the date field's format, as the comparison
        // with the copy's field shows.
        String today = DialogHelper.formatDate(0, 0, 0);
        assertEquals("《複写》見積A " + today + " 0", text(R.id.estimate_title_edit) + " " + text(R.id.estimate_date_edit)
                + " " + ((Spinner) a.findViewById(R.id.estimate_state_spinner)).getSelectedItemPosition());
        a.onBackPressed();
        idle();
        String[] files = dataFiles();
        assertEquals(renamed, files[0]);
        // The copy is named from today's date with a new id, and c- sorts before e-, so the
        // renamed original stays first.
        assertTrue(files[1].startsWith("e-" + today.replace("/", "") + "-"));
        assertFalse(files[1].endsWith(first.substring(11)));
        assertEquals("《複写》見積A", head(files[1]).getString("title"));
    }
}
