/*
 * Exercises the settings screen, the form settings screen and keyboard moves from a started app,
 * then DataStore's settings, favorites and form-overlay logic directly. Screens are reached the
 * way the app asks for them: opened() takes the intent MainActivity started and builds that
 * activity, and close() backs out and destroys it so the screen saves. A second
 * AppStartTest.start() shows that values went to the conf folder and are read back. previewPdf
 * previews a new document and returns word boxes plus the image list, so positions, words and
 * pictures can be checked.
 */
package com.solteren.estilynx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, form settings and keyboard use run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs every task waiting on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One key press; the app ignores F-keys and dialog keys less than 200 ms apart. */
    private static void key(Activity a, int code, int meta) throws InterruptedException {
        // 250 ms clears the 200 ms window in which repeated keys are ignored.
        Thread.sleep(250);
        // Down then up, as a keyboard sends them; meta carries Shift for the reverse moves.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        idle();
    }

    private static String focused(Activity a) {
        View v = a.getWindow().getDecorView().findFocus();
        // The resource entry name of the focused view, or empty when nothing has focus.
        return v == null ? "" : a.getResources().getResourceEntryName(v.getId());
    }

    /** Starts the screen the app asked for last (drawer item or F-key). */
    private static <T extends Activity> ActivityController<T> opened(MainActivity a, Class<T> type) {
        Intent intent;
        // Intents for other screens started earlier are skipped until one for type turns up.
        do {
            intent = shadowOf(a).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // setup() takes the activity through create, start and resume with the app's own intent.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void close(ActivityController<?> c) {
        // Back first, as a user leaves, then the lifecycle down to destroy so the screen's save on
        // close runs.
        c.get().onBackPressed();
        c.pause().stop().destroy();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** A new document from the list's FAB, then its menu プレビュー; returns pdftotext -bbox output. */
    private static String previewPdf(MainActivity a, int companyStamp) throws Exception {
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estimates));
        idle();
        a.findViewById(R.id.action_button).performClick();
        idle();
        ((Spinner) a.findViewById(R.id.estimate_stamp_company_spinner)).setSelection(companyStamp);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_view_pdf));
        // The export's progress dialog closes once the PDF is written.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        // One PDF is expected in the cache. It is deleted after reading so the next call finds
        // only its own.
        File[] pdfs = new File(DataStore.getCacheDir()).listFiles((d, n) -> n.endsWith(".pdf"));
        // -bbox gives every word with its box coordinates, and pdfimages -list adds one row per
        // embedded picture with its width and height.
        String text = run("pdftotext", "-bbox", pdfs[0].getPath(), "-") + run("pdfimages", "-list", pdfs[0].getPath());
        pdfs[0].delete();
        return text;
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged and the exit code is ignored; callers only search the text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** xMin and yMin of a word in pdftotext -bbox output. */
    private static float[] where(String bbox, String word) {
        // word goes into the pattern unescaped, so it must hold no regex syntax; the first match
        // wins.
        Matcher m = Pattern.compile("xMin=\"([0-9.]+)\" yMin=\"([0-9.]+)\"[^>]*>" + word + "<").matcher(bbox);
        assertTrue(word, m.find());
        return new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }

    private static String latestToast() {
        // The app's toasts use a custom view whose text sits in R.id.text; with no toast yet the
        // result is empty.
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void settings_companyTaxFormAndStampSavedOnCloseShownAfterRestartAndInPdf() throws Exception {
        MainActivity a = AppStartTest.start();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Choosing the settings item makes MainActivity start SettingActivity, which opened then
        // builds.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_setting));
        idle();
        ActivityController<SettingActivity> c = opened(a, SettingActivity.class);
        SettingActivity s = c.get();
        set(s, R.id.setting_company_name_edit, "株式会社 テスト商事");
        set(s, R.id.setting_company_name_en_edit, "Test Trading Co.");
        set(s, R.id.setting_tax_edit, "8");
        set(s, R.id.setting_pdf_pass_edit, "Owner#7");
        ((CheckBox) s.findViewById(R.id.setting_hide_stamp_check)).setChecked(true);
        ((Spinner) s.findViewById(R.id.setting_round_total)).setSelection(2);
        Spinner forms = s.findViewById(R.id.setting_form_spinner);
        // The spinner lists form names without .efm; getPosition finds the entry by its text.
        forms.setSelection(((android.widget.ArrayAdapter<String>) forms.getAdapter()).getPosition("見積｜英｜JPY｜A4縦｜青"));

        // The company stamp: the picker answers with an 800x480 PNG, stored scaled to 320 px high.
        File png = new File(DataStore.getCacheDir(), "pick.png");
        // Scaling 800 × 480 to 320 high gives 800 × 320 / 480 = 533.3, stored as 533 wide.
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        s.findViewById(R.id.stamp_company_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's answer goes straight to the activity's result handling with a file uri.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Bitmap stored = BitmapFactory.decodeFile(DataStore.getConfDir() + "/stamp_company.png");
        assertEquals(533, stored.getWidth());
        assertEquals(320, stored.getHeight());
        // Closing saves the settings to setting.json.
        close(c);
        String json = new String(Files.readAllBytes(new File(DataStore.getConfDir(), "setting.json").toPath()), StandardCharsets.UTF_8);
        // The owner password is not in the JSON in plain text.
        assertFalse(json.contains("Owner#7"));

        a = AppStartTest.start();
        // F6 opens the settings from the main screen.
        key(a, KeyEvent.KEYCODE_F6, 0);
        c = opened(a, SettingActivity.class);
        s = c.get();
        assertEquals("株式会社 テスト商事", text(s, R.id.setting_company_name_edit));
        assertEquals("Test Trading Co.", text(s, R.id.setting_company_name_en_edit));
        assertEquals("8", text(s, R.id.setting_tax_edit));
        // The password reads back as it was typed.
        assertEquals("Owner#7", text(s, R.id.setting_pdf_pass_edit));
        assertTrue(((CheckBox) s.findViewById(R.id.setting_hide_stamp_check)).isChecked());
        assertEquals(2, ((Spinner) s.findViewById(R.id.setting_round_total)).getSelectedItemPosition());
        assertEquals("見積｜英｜JPY｜A4縦｜青", ((Spinner) s.findViewById(R.id.setting_form_spinner)).getSelectedItem());
        // A stored stamp enables its delete button.
        assertTrue(s.findViewById(R.id.stamp_company_delete_button).isEnabled());
        close(c);

        // A new document takes the tax rate and the default form; its PDF shows the companies and the stamp.
        String pdf = previewPdf(a, 1);
        // The new document took the tax rate of 8 saved above.
        assertEquals(8, DataStore.currentDocument.taxRate);
        // pdftotext splits the English name into words, so Trading stands as a word of its own.
        assertTrue(pdf, pdf.contains(">Trading<"));
        assertTrue(pdf, pdf.contains("\"株式会社 テスト商事 \""));
        // The stamp is embedded at its stored 533 × 320 pixels.
        assertTrue(pdf, Pattern.compile("image +533 +320 ").matcher(pdf).find());

        // Deleting the stamp through its confirmation removes the file.
        key(a, KeyEvent.KEYCODE_F6, 0);
        c = opened(a, SettingActivity.class);
        s = c.get();
        // Delete asks for confirmation first, and POSITIVE confirms it.
        s.findViewById(R.id.stamp_company_delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(DataStore.getConfDir(), "stamp_company.png").exists());
        // With the file gone, the delete button is disabled.
        assertFalse(s.findViewById(R.id.stamp_company_delete_button).isEnabled());
        close(c);
    }

    /** Real image decoding, so that a file that is no image decodes to nothing as on Android. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stamp_pickedFileThatIsNoImageKeepsTheStoredStamp() throws Exception {
        MainActivity a = AppStartTest.start();
        File stamp = new File(DataStore.getConfDir(), "stamp_person.png");
        // A real PNG is stored as the personal stamp so there is something to keep.
        Files.copy(new File(DataStore.getInfoDir(), "info_app_icon.png").toPath(), stamp.toPath());
        byte[] stored = Files.readAllBytes(stamp.toPath());
        File notImage = new File(DataStore.getCacheDir(), "pick.txt");
        // A text file that no decoder reads as an image.
        Files.write(notImage.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        key(a, KeyEvent.KEYCODE_F6, 0);
        ActivityController<SettingActivity> c = opened(a, SettingActivity.class);
        SettingActivity s = c.get();
        s.findViewById(R.id.stamp_person_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        // The stored stamp is unchanged byte for byte, and its delete button stays enabled.
        assertArrayEquals(stored, Files.readAllBytes(stamp.toPath()));
        assertTrue(s.findViewById(R.id.stamp_person_delete_button).isEnabled());
        close(c);
    }

    @Test
    public void formSettings_printPositionAndTextSavedPerFormMovePdfText() throws Exception {
        MainActivity a = AppStartTest.start();
        // The title's position in the default form before any adjustment, kept for the comparison
        // at the end.
        float[] before = where(previewPdf(a, 0), "御見積書");

        NavigationView nav = a.findViewById(R.id.nav_view);
        // The drawer item for form settings, which starts FormActivity.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_form));
        idle();
        ActivityController<FormActivity> c = opened(a, FormActivity.class);
        FormActivity f = c.get();
        Spinner spinner = f.findViewById(R.id.form_spinner);
        String form = spinner.getSelectedItem().toString();
        // FormActivity opens on the default form.
        assertEquals("見積｜A4縦｜複｜青", form);
        // This form's start-position label names the first page; it differs when another form is
        // shown.
        assertEquals("印刷開始位置 (先頭ページ)", text(f, R.id.form_page1＿text));
        set(f, R.id.form_page1_x, "30");
        set(f, R.id.form_page1_y, "-12.5");
        set(f, R.id.form_page2_y, "7");
        set(f, R.id.form_margin_below_text, "以上");
        // Choosing another form saves this one.
        spinner.setSelection(0);
        // Selecting position 0 saves the shown form to conf/<form>.eov and loads the other form's
        // values.
        idle();
        String eov = new String(Files.readAllBytes(new File(DataStore.getConfDir(), form + ".eov").toPath()), StandardCharsets.UTF_8);
        assertTrue(eov, eov.contains("margin_below_text:以上\n"));
        // Only changed values are written, grouped by section: page1_st has both adjustments and
        // page2_st only y. Numbers are written as floats, so 30 becomes 30.0.
        assertTrue(eov, eov.contains("[page1_st]\nadjust_x:30.0\nadjust_y:-12.5\n"));
        assertTrue(eov, eov.contains("[page2_st]\nadjust_y:7.0\n"));
        // The fields now show the other form: x back at 0.0 and the plain label.
        assertEquals("0.0", text(f, R.id.form_page1_x));
        assertEquals("印刷開始位置", text(f, R.id.form_page1＿text));
        set(f, R.id.form_page1_x, "5");
        // The other form is saved on close as well, into its own .eov.
        String other = spinner.getSelectedItem().toString();
        close(c);
        assertTrue(new File(DataStore.getConfDir(), other + ".eov").exists());

        a = AppStartTest.start();
        // F5 opens the form settings on the default form, whose saved values show again.
        key(a, KeyEvent.KEYCODE_F5, 0);
        c = opened(a, FormActivity.class);
        f = c.get();
        assertEquals(form, ((Spinner) f.findViewById(R.id.form_spinner)).getSelectedItem().toString());
        assertEquals("30.0", text(f, R.id.form_page1_x));
        assertEquals("-12.5", text(f, R.id.form_page1_y));
        assertEquals("7.0", text(f, R.id.form_page2_y));
        assertEquals("以上", text(f, R.id.form_margin_below_text));
        close(c);

        String pdf = previewPdf(a, 0);
        float[] after = where(pdf, "御見積書");
        // In pdftotext coordinates x grows by 30 and y drops by 12.5, matching adjust_x 30 and
        // adjust_y -12.5.
        assertEquals(before[0] + 30, after[0], 0.01);
        assertEquals(before[1] - 12.5, after[1], 0.01);
        // The margin text takes the place of the default end mark 以下余白.
        assertTrue(pdf.contains(">以上<"));
        assertFalse(pdf.contains("以下余白"));

        // Restored in a new process, before the app's start has read the settings, the screen
        // cannot set up: it closes at once and saves nothing over the form's settings.
        byte[] saved = Files.readAllBytes(new File(DataStore.getConfDir(), form + ".eov").toPath());
        DataStore.settings = null;
        c = Robolectric.buildActivity(FormActivity.class).create();
        // create() alone already finishes the activity.
        assertTrue(c.get().isFinishing());
        c.destroy();
        // The .eov bytes are the same as those read before.
        assertArrayEquals(saved, Files.readAllBytes(new File(DataStore.getConfDir(), form + ".eov").toPath()));
    }

    @Test
    public void keyboard_fieldWalkLoopEditDrawerAndDialogKeys() throws Exception {
        MainActivity a = AppStartTest.start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // F10 opens the drawer.
        key(a, KeyEvent.KEYCODE_F10, 0);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Shift+F10 leaves it open.
        key(a, KeyEvent.KEYCODE_F10, KeyEvent.META_SHIFT_ON);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // F10 again closes it.
        key(a, KeyEvent.KEYCODE_F10, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // An empty stamp file is enough to enable its delete button, which the F2 check below
        // needs.
        new File(DataStore.getConfDir(), "stamp_auth.png").createNewFile();
        key(a, KeyEvent.KEYCODE_F6, 0);
        ActivityController<SettingActivity> c = opened(a, SettingActivity.class);
        SettingActivity s = c.get();
        // The screen starts with focus on the company name.
        assertEquals("setting_company_name_edit", focused(s));
        // Enter and Tab move to the next field; Shift+Tab and Up move back.
        key(s, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("setting_company_addr1_edit", focused(s));
        key(s, KeyEvent.KEYCODE_TAB, 0);
        assertEquals("setting_company_addr2_edit", focused(s));
        key(s, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
        assertEquals("setting_company_addr1_edit", focused(s));
        key(s, KeyEvent.KEYCODE_DPAD_UP, 0);
        key(s, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals("setting_company_name_edit", focused(s));
        // Enter passes over multi-line fields: from bank 2 to the English name.
        s.findViewById(R.id.setting_company_bank2_edit).requestFocus();
        key(s, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("setting_company_name_en_edit", focused(s));
        // Down reaches every option, then stops at the end while loop edit is off.
        s.findViewById(R.id.setting_hide_single_page_check).requestFocus();
        // Down walks the check boxes in order.
        key(s, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("setting_hide_stamp_check", focused(s));
        key(s, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("setting_ins_font_check", focused(s));
        // This is the last option, so with loop edit off, Down keeps focus here.
        s.findViewById(R.id.setting_loop_edit_check).requestFocus();
        key(s, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("setting_loop_edit_check", focused(s));
        // F2 moves between the buttons of a dialog (the delete confirmation of a stored stamp).
        s.findViewById(R.id.stamp_auth_delete_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // F2 focuses cancel first, then delete, then wraps back to cancel.
        dialogKey(dialog);
        assertTrue(cancel.isFocused());
        dialogKey(dialog);
        assertTrue(delete.isFocused());
        dialogKey(dialog);
        assertTrue(cancel.isFocused());
        // Dismissed without a choice, so the stamp file stays.
        dialog.dismiss();
        ((CheckBox) s.findViewById(R.id.setting_loop_edit_check)).setChecked(true);
        // Closing saves loop edit as on.
        close(c);

        // Loop edit, saved and read at the next start, wraps at both ends.
        a = AppStartTest.start();
        key(a, KeyEvent.KEYCODE_F6, 0);
        c = opened(a, SettingActivity.class);
        s = c.get();
        s.findViewById(R.id.setting_loop_edit_check).requestFocus();
        // With loop edit on, Down from the last option wraps to the first field, and Up wraps
        // back.
        key(s, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("setting_company_name_edit", focused(s));
        key(s, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals("setting_loop_edit_check", focused(s));
        close(c);
    }

    private static void dialogKey(AlertDialog dialog) throws InterruptedException {
        // The same 250 ms gap as key(), for the dialog's own key handling.
        Thread.sleep(250);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        idle();
    }

    /** Runs the drawer's slide, which Robolectric does not draw. */
    private static void settle(DrawerLayout drawer) {
        // 40 steps of 20 ms advance the looper clock by 800 ms. computeScroll moves the drawer one
        // animation step each time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void settingsFile_missingBrokenPartialAndOwnerPassRoundTrip() throws Exception {
        AppStartTest.start();
        File conf = new File(DataStore.getConfDir());
        // Counting toasts shows whether a load reported anything.
        int toasts = ShadowToast.shownToastCount();
        // A file that does not exist loads the defaults with no toast.
        DataStore.loadSettings("none.json");
        assertEquals("株式会社 サンプル", DataStore.settings.companyJa.name);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The JSON is cut off, so parsing fails.
        Files.write(new File(conf, "broken.json").toPath(), "{\"company\": {\"name\": \"X\"".getBytes(StandardCharsets.UTF_8));
        DataStore.loadSettings("broken.json");
        // A broken file is reported, and the defaults stay in force, tax rate 10 among them.
        assertEquals("ERROR : 設定データのフォーマットが不正です", latestToast());
        assertEquals("株式会社 サンプル", DataStore.settings.companyJa.name);
        assertEquals(10, DataStore.settings.config.taxRate);

        // A missing section is read from the one before it; missing keys keep the defaults.
        Files.write(new File(conf, "partial.json").toPath(),
                "{\"company\": {\"name\": \"部分\"}, \"config\": {\"tax_rate\": 5}}".getBytes(StandardCharsets.UTF_8));
        toasts = ShadowToast.shownToastCount();
        DataStore.loadSettings("partial.json");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // company fills companyJa, and with no English section companyEn copies it. Missing keys
        // keep defaults: address1 empty, tax mode 1 and keyCustom on.
        assertEquals("部分", DataStore.settings.companyJa.name);
        assertEquals("", DataStore.settings.companyJa.address1);
        assertEquals("部分", DataStore.settings.companyEn.name);
        assertEquals(5, DataStore.settings.config.taxRate);
        assertEquals(1, DataStore.settings.config.taxMode);
        assertTrue(DataStore.settings.config.keyCustom);

        // owner_pass is stored transcoded and read back as typed.
        String pass = "Pa55{word}~!";
        // 'c' codes the text and 'r' reverses it. The coded form is two characters longer, and its
        // middle differs from the input.
        String coded = StringHelper.transcode('c', pass);
        assertEquals(pass.length() + 2, coded.length());
        assertNotEquals(pass, coded.substring(1, coded.length() - 1));
        assertEquals(pass, StringHelper.transcode('r', coded));
        DataStore.settings.config.ownerPass = pass;
        DataStore.saveSettings("pass.json");
        // The password does not appear in plain text in the saved file.
        assertFalse(new String(Files.readAllBytes(new File(conf, "pass.json").toPath()), StandardCharsets.UTF_8).contains(pass));
        DataStore.loadSettings("pass.json");
        assertEquals(pass, DataStore.settings.config.ownerPass);

        // A write that fails part way (a full disk) keeps the good file and says so.
        File json = new File(conf, "pass.json");
        byte[] good = Files.readAllBytes(json.toPath());
        // setting.tmp points at /dev/full, where every write fails for lack of space, so saving
        // through it fails part way.
        Files.createSymbolicLink(new File(conf, "setting.tmp").toPath(), new File("/dev/full").toPath());
        DataStore.settings.companyJa.name = "書きかけ";
        DataStore.saveSettings("pass.json");
        assertEquals("ERROR : 設定データの保存に失敗しました", latestToast());
        // pass.json was not replaced by the link and still holds the earlier good bytes.
        assertFalse(Files.isSymbolicLink(json.toPath()));
        assertArrayEquals(good, Files.readAllBytes(json.toPath()));
    }

    @Test
    public void favoritesAndFormOverlay_orderLimitAndChangedValuesOnly() throws Exception {
        AppStartTest.start();
        // addFavorite: newest first, the default form and repeats dropped, at most nine.
        DataStore.settings.config.formFileName = "F0.efm";
        for (int i = 1; i <= 10; i++) {
            DataStore.addFavorite("F" + i);
        }
        // Ten adds, newest first, capped at nine: F1 falls off the end.
        assertEquals("[F10, F9, F8, F7, F6, F5, F4, F3, F2]", DataStore.settings.favorites.toString());
        DataStore.addFavorite("F5");
        DataStore.addFavorite("F0");
        // Adding F5 moves it to the front; F0 names the default form and is ignored.
        assertEquals("[F5, F10, F9, F8, F7, F6, F4, F3, F2]", DataStore.settings.favorites.toString());
        DataStore.settings.config.formFileName = "F9.efm";
        DataStore.addFavorite("F1");
        // With F9.efm as the default, F9 leaves the list, and F1 comes in at the front.
        assertEquals("[F1, F5, F10, F8, F7, F6, F4, F3, F2]", DataStore.settings.favorites.toString());

        // saveTemplateFile writes only what changed since saveState, and nothing when nothing did.
        EstimatePdf form = new EstimatePdf();
        form.resetState();
        form.loadTemplateFile(DataStore.resolveFormPath("見積｜A4縦｜複｜青.efm"));
        // colorDefs is emptied before saveState, so the expected file below has no color entries.
        form.colorDefs.clear();
        form.saveState();
        File eov = new File(DataStore.getConfDir(), "t.eov");
        // Nothing differs from the saved state, so the call returns false and creates no file.
        assertFalse(form.saveTemplateFile(eov.getPath()));
        assertFalse(eov.exists());
        form.page2AdjustX = 4.5f;
        form.brankPrice = true;
        form.nextPageText = "続く";
        // Three values changed. The file holds a version line, the two changed common keys and a
        // page2_st section with only adjust_x, and each section ends with a blank line.
        assertTrue(form.saveTemplateFile(eov.getPath()));
        assertEquals("[common]\nversion:1.00\nbrank_price:true\nnext_page_text:続く\n\n[page2_st]\nadjust_x:4.5\n\n",
                new String(Files.readAllBytes(eov.toPath()), StandardCharsets.UTF_8));
        form.saveState();
        // After saveState these values count as unchanged, so the existing file is deleted; the
        // call still returns true.
        assertTrue(form.saveTemplateFile(eov.getPath()));
        assertFalse(eov.exists());
    }
}
