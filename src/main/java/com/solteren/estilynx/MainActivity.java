/*
 * Hosts the main screen: a toolbar, a navigation drawer and a content area whose fragment is
 * swapped between home, the task list and the document editor, plus keyboard shortcuts and PDF
 * export entry points. On creation it checks the installed version once per process, rebuilding
 * info pages, fonts and form files from packaged assets when needed, then checks external storage
 * and permissions before creating folders and loading settings. Navigation state lives in static
 * fields (currentNavId, estimatesShown, navigationView) so that other screens can call static
 * helpers such as navigateTo and showEstimates through AppActivity.getInstance(). Form generation
 * shares a one-entry template cache (lastFormKey, formContent) across consecutive writeFormFile
 * calls. Settings, customers and products are saved on every stop, and temporary files are cleared
 * on destroy before the process exits.
 */
package com.solteren.estilynx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.solteren.estilynx.free.R;
import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.InformationFetcher;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The activity receives drawer selections and is the interaction listener for the home, task list
 * and estimate fragments.
 */
public class MainActivity extends AppActivity
    implements NavigationView.OnNavigationItemSelectedListener, HomeFragment.OnFragmentInteractionListener, TaskListFragment.OnFragmentInteractionListener, EstimateFragment.FragmentListener {
    /**
     * Starts equal to FileUtils.versionStatus and is overwritten by checkVersion. Any other value
     * sends onCreate to the home screen instead of the task list, and the value FileUtils.UPDATED
     * makes initStorage show the update notes.
     */
    public static int versionUpdateStatus = FileUtils.versionStatus;
    /**
     * Static so that the static navigateTo can tick the matching drawer item. It stays null until
     * onCreate finds the view, and navigateTo checks for that.
     */
    private static NavigationView navigationView = null;
    // 現在表示フラグメント
    public static boolean estimatesShown = false;
    /**
     * Menu id of the screen last shown through a fragment; 0 means none yet in this process.
     * navigateTo skips reloading when asked for this id again, unless estimatesShown is set.
     */
    public static int currentNavId = 0;
    // 画面ごとのキーイベント処理
    public static View.OnKeyListener keyListener = null;
    // 初期化済みフラグ
    static boolean storageInitialized = false;
    // 前回書式情報
    static String lastFormKey = "";
    /**
     * Text of the last template read by writeFormFile, already cut at its stop line. It is reused
     * while the next call names the same asset path as lastFormKey.
     */
    static String formContent = "";
    // 起動フラグ
    public static boolean versionChecked = false;
    // PDF出力(保存指定)
    private static final DialogHelper.PdfSaveListener pdfCallback = new DialogHelper.PdfSaveListener() {
        // Called by the save-PDF dialog with the chosen name and an optional open password. An
        // empty password exports with no owner or open password. A non-empty one needs an owner
        // password, which is created once as the first 8 characters of a random UUID string and
        // kept in the settings config.
        @Override
        public void save(String fileName, String password, boolean openPdf) {
            String adminPass = "";
            if (password.length() != 0) {
                if (DataStore.settings.config.ownerPass.length() == 0) {
                    // Generated only when the config has none yet, so later protected exports
                    // reuse the same owner password.
                    DataStore.settings.config.ownerPass = StringHelper.left(UUID.randomUUID().toString(), 8);
                }
                adminPass = DataStore.settings.config.ownerPass;
                // 管理者パスワードと同じは禁止
                if (adminPass.equals(password)) {
                    final String msg = "管理者権限のパスワードは使用できません。";
                    // The export is abandoned here; the message can be cancelled and no file is
                    // written.
                    MessageHelper.showCancelableMessage(AppActivity.getInstance(), msg, false);
                    return;
                }
            }
            EstimatePdf pdf = new EstimatePdf();
            // The file goes into the documents folder under a sanitized name. makeUniquePath with
            // allowDuplicate false appends (1), (2) and so on when the name is taken. The last
            // argument passes 1 to startExport when the PDF should be opened afterwards and 0 when
            // it should not.
            pdf.startExport("PDF作成中", DataStore.currentDocument.title, makeUniquePath(DataStore.getDocumentsDir() + "/" + StringHelper.sanitizeFileName(fileName, true), ".pdf", false), false, adminPass, password, openPdf ? 1 : 0);
        }
    };

    // 帳票ファイルエラー表示済み
    private static boolean formFileErrorShown = false;

    /**
     * Forces the next writeFormFile call to reread its template asset, even if it names the same
     * source as before.
     */
    static void resetFormCache() {
        lastFormKey = "";
        formContent = "";
    }

    /**
     * The first call in a process offers to rebuild the base data in a dialog. Every later call
     * only shows a short error toast, so repeated failures do not stack dialogs.
     */
    public static void showFormFileError(Activity activity) {
        if (formFileErrorShown) {
            MessageHelper.showToast("ERROR : 帳票ファイルがみつかりません", false, Toast.LENGTH_SHORT);
            return;
        }
        formFileErrorShown = true;
        MessageHelper.createAlertBuilder(activity, null, "帳票ファイルを再構築する必要があります｡", -1).setNegativeButton(android.R.string.cancel, null).setPositiveButton("再構築する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // rebuildData runs on the UI thread inside the click handler, and the follow-up
                // message asks the user to restart.
                rebuildData();
                MessageHelper.showMessage(activity, "基本データの再構築が完了しました ... 戻るボタンでEstilynxを終了し､再起動してください｡");
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 未捕捉例外は元のハンドラへ渡す
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the handler that was installed before. The reported flag only decides whether the
        // try block returns early; the finally block runs in both cases, so every uncaught
        // exception still reaches previousHandler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private volatile boolean reported = false;

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    if (reported) return;
                    reported = true;
                } finally {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        setContentView(R.layout.activity_main);

        // ソフトキーボードを表示しない
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        // 追加ボタン(見積書作成)
        FloatingActionButton fab = setActionButtonVisible(View.GONE);
        // The floating button starts hidden. Tapping it opens the document editor with an empty
        // order string and copy off.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEstimates("", false);
            }
        });

        // ナビ左メニュー
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the toolbar icon, and syncState makes the icon match the
        // drawer's current open state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the remembered menu item, so the drawer matches the screen shown after
        // re-creation. The first start in a process has none yet.
        if (currentNavId != 0) navigationView.getMenu().findItem(currentNavId).setChecked(true);

        // Runs before the storage checks, so a version change or a missing info page triggers
        // rebuildData on the first creation in this process.
        checkVersion();

        // SDチェック
        final String storageState = Environment.getExternalStorageState();
        // Without mounted external storage, the home screen is shown behind a non-cancelable
        // dialog whose OK button finishes the activity, and onCreate returns before touching
        // storage.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            navigateTo(R.id.nav_home);
            final AlertDialog dialog = MessageHelper.createAlertBuilder(this, null, "このアプリケーションを実行するためにはSDカード(外部記憶領域)が必要です。正しくセットされているか確認してください。", -1).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // 「OK」押下時の処理
                        finish();
                    } catch (Exception e) {
                    }
                }
            }).show();

            // The dialog's key events are handed to DialogHelper.handleF2KeyOnDialog, and its
            // result tells the dialog whether the key was consumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
                }
            });
            return;
        }
        // Storage setup starts at once only if both read and write permission are already granted.
        // The first screen is then home after a version change and the task list otherwise.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initStorage();
            if (versionUpdateStatus != FileUtils.versionStatus) {
                navigateTo(R.id.nav_home);
            } else {
                navigateTo(R.id.nav_estimates);
            }
        } else {
            // 必要権限取得
            navigateTo(R.id.nav_home);
            // The explanation dialog comes first. On API 23 and later, OK requests both
            // permissions with request code 1, which onRequestPermissionsResult handles; on older
            // versions OK only finishes the activity.
            final AlertDialog dialog = MessageHelper.createAlertBuilder(this, null, "このアプリケーションを実行するためには外部記憶領域へのアクセス許可が必要です。\n\n後に表示されるダイアログでアクセス許可を行ってください。", -1).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        try {
                            // 「OK」押下時の処理
                            finish();
                        } catch (Exception e) {
                        }
                    }
                }
            }).show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////
    // 割り込み処理
    public void checkVersion() {
        // バージョンチェック
        if (!versionChecked) {
            // Set before the work, so the check runs at most once per process even when the
            // activity is created again.
            versionChecked = true;
            // ファイルバージョン比較 : 情報ファイルがないときはアップデート扱い
            versionUpdateStatus = FileUtils.checkVersionUpdate(getPackageName());
            // A missing information page counts as an update, so deleted or never-written info
            // files are regenerated along with fonts and forms.
            if (!(new File(DataStore.getInfoDir() + "/information_android_v1.html").exists()) || (versionUpdateStatus != FileUtils.versionStatus)) {
                rebuildData();
            }
        }
    }

    /**
     * Creates the document, data and config folders and loads setting.json, once per process. On a
     * normal start the restart check runs right away. After an update the notes dialog must be
     * closed first, and the restart check runs when it is dismissed.
     */
    public void initStorage() {
        if (!storageInitialized) {
            storageInitialized = true;
            // 基本フォルダ作成
            (new File(DataStore.getDocumentsDir())).mkdirs();
            (new File(DataStore.getDataDir())).mkdirs();
            (new File(DataStore.getConfDir())).mkdirs();

            // 設定読み込み
            DataStore.loadSettings("setting.json");

            // アップデート時は更新情報を表示
            boolean closeRequired = true;
            if (versionUpdateStatus != FileUtils.UPDATED) {
                // Returns true only when it showed the restart prompt.
                closeRequired = showRestartDialog();
            } else {
                // 情報の表示(確認必須)
                final AlertDialog newDialog = MessageHelper.createAlertBuilder(this, "アップデート情報", getResources().getString(R.string.update_text) +"\n", -1).setCancelable(false).setPositiveButton("閉じる", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showRestartDialog();
                    }
                }).show();
                newDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        return DialogHelper.handleF2KeyOnDialog(newDialog, keyCode, event);
                    }
                });
            }
            // Information is fetched only when no restart prompt was raised. After an update
            // closeRequired stays true, so that start does no fetch.
            if (!closeRequired) {
                new InformationFetcher().fetchInformationIfDue();
            }
        }
    }

    /**
     * Shows a prompt that ends the process when listing the config folder returns null, which
     * File.listFiles does when the path is not a readable directory. When the listing succeeds,
     * even if it is empty, it shows nothing and returns false.
     */
    boolean showRestartDialog() {
        if ((new File(DataStore.getConfDir())).listFiles() != null) {
            return false;
        }
        MessageHelper.createAlertBuilder(AppActivity.getInstance(), null, "許可した権限を有効にするためEstilynxを再起動してください｡", -1).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // System.exit ends the whole process, so the next launch starts with all static
                // state reset.
                System.exit(0);
            }
        }).show();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one sent from the permission dialog in onCreate; other codes are
        // ignored.
        if (requestCode == 1) {
            // Both permissions must be granted. Denying either one, or a cancelled request with
            // empty results, finishes the activity.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // No navigation follows, because onCreate already showed the home screen before
                // asking.
                initStorage();
            } else {
                try {
                    // 許可されなかったら終了
                    finish();
                } catch (Exception e) {
                }
            }
        }
    }

    // 旧フォルダのデータをコピーし移動済みフラグを作成
    static boolean createMoveFlag() {
        // The legacy folder sits at the root of external storage, outside the app root returned by
        // DataStore.
        final String oldDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Estilynx";
        // Copies the legacy folder into the app root. The result of this copy alone is the return
        // value; failures while writing the flag are ignored.
        boolean saved = FileUtils.copyDirectory(oldDir, DataStore.getAppRoot());
        // moveフラグは確実に書き込めたときのみ
        if (saved) {
            // A move_f file is created in the legacy conf folder, and any move_f in the app's own
            // conf folder is deleted, so the flag exists only at the legacy location.
            try {
                (new File(oldDir + "/conf/")).mkdirs();
                (new File(oldDir + "/conf/move_f")).createNewFile();
                (new File(DataStore.getConfDir() + "/move_f")).delete();
            } catch (Exception e) {
            }
        }
        return saved;
    }

    // 旧フォルダの有無
    static boolean oldDataExists() {
        // Only tests that the legacy path exists; an empty folder, or a plain file with that name,
        // also returns true.
        final String oldDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Estilynx";
        return new File(oldDir).exists();
    }

    /**
     * Writes one form file into the form folder, named distName or, when that is empty, the
     * template's own name. The asset "form/" + src is read only when it differs from lastFormKey;
     * otherwise the cached text is reused even if stopString differs, so a caller changing
     * stopString for the same source must call resetFormCache first. Returns true only when the
     * file was written.
     */
    static boolean writeFormFile(String src, String distName, boolean overwrite, String stopString, String[] variables) {
        boolean created = false;
        String distPath = DataStore.getFormDir();
        if (!distName.equals("")) {
            distPath += "/" + distName;
        } else {
            distPath += "/" + src;
        }

        String srcPath = "form/" + src;
        File file = new File(distPath);
        // With overwrite false, an existing file is left untouched and the method returns false.
        if (overwrite || !file.exists()) {
            if (lastFormKey.equals("") || !srcPath.equals(lastFormKey)) {
                // 前の書式と違うので一旦消去
                resetFormCache();
                // 書式読み込み(stop付き)
                ArrayList<String> lines = FileUtils.readAssetLines(srcPath, true);
                // A null line list leaves formContent empty after the reset, so the file is still
                // written with only the variable header.
                if (lines != null) {
                    // A non-empty stopString keeps the lines before the first line equal to it and
                    // drops the stop line itself. When no line matches, the whole template is
                    // kept. Each kept line gets a trailing newline.
                    if (!stopString.equals("")) {
                        for (int i = 0; i < lines.size(); i++) {
                            String line = lines.get(i);
                            if (line.equals(stopString)) {
                                break;
                            }
                            formContent += line + "\n";
                        }
                    } else {
                        for (int i = 0; i < lines.size(); i++) {
                            formContent += lines.get(i) + "\n";
                        }
                    }
                }
            }
            // 新規生成追加
            String header = "";
            // Example: variables {"monochrome:true", "estimate:true"} give the header
            // "[variable]\nmonochrome:true\nestimate:true\n" before the template text; an empty
            // array writes the template alone.
            if (variables.length > 0) {
                header = "[variable]\n";
                for (final String variable : variables) {
                    header += variable + "\n";
                }
            }
            // lastFormKey is set only after a successful write. If the write fails after a fresh
            // read, lastFormKey stays empty and the next call reads the asset again.
            if (FileUtils.writeTextFile(distPath, header + formContent, true)) {
                lastFormKey = srcPath;
                created = true;
            }
        }
        return created;
    }

    // 情報ページを作成
    public static void writeInfoPage() {
        // Copies the icon and the HTML page with overwrite set, then rewrites the HTML in place.
        FileUtils.copyAsset("system/info_app_icon.png", DataStore.getInfoDir() + "/info_app_icon.png", true);
        final String dst = DataStore.getInfoDir() + "/information_android_v1.html";
        FileUtils.copyAsset("system/information_android_v1.html", dst, true);
        // コピーしたファイルを読み込み、同じファイルへ書き戻す
        ArrayList<String> lines = FileUtils.readFileLinesSkipComments(dst, false);
        if (lines != null) {
            try (FileOutputStream fileStream = new FileOutputStream(new File(dst), false); OutputStreamWriter streamWriter = new OutputStreamWriter(fileStream, StandardCharsets.UTF_8); BufferedWriter writer = new BufferedWriter(streamWriter)) {
                for (int i = 0; i < lines.size(); i++) {
                    // %UPDATE% の行は更新情報に置き換える
                    writer.write(lines.get(i).trim().equals("%UPDATE%") ? AppActivity.getInstance().getResources().getString(R.string.update_text).replaceAll("\n", "<br />") : lines.get(i));
                    writer.newLine();
                }
                writer.flush();
            } catch (Exception e) {
            }
        }
    }
    ///////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////
    // ファイル操作
    public static void rebuildData() {
        // Recreates every file generated from packaged assets: the license and info pages, two
        // fonts and the full set of form files, then clears DialogHelper's form cache. It is
        // called after version changes, from both rebuild prompts and from showFormFileError.
        File dir;
        // フォルダ作成(存在する場合は機能しない)
        dir = new File(DataStore.getInfoDir());
        // mkdirs returns false for folders that already exist, and that result is ignored here.
        dir.mkdirs();
        dir = new File(DataStore.getFontDir());
        dir.mkdirs();
        dir = new File(DataStore.getFormDir());
        dir.mkdirs();
        dir = new File(DataStore.getCacheDir());
        dir.mkdirs();

        // ファイル書き換え
        FileUtils.copyAsset("system/license_android.html", DataStore.getInfoDir() + "/license_android.html", true);

        // 情報ページを作成
        writeInfoPage();
        // フォントをコピー
        FileUtils.copyRawResource(R.raw.ipaexg, DataStore.getFontDir() + "/ipaexg.ttf", true);
        // The fonts come from raw resources rather than assets and overwrite existing files.
        FileUtils.copyRawResource(R.raw.ipaexm, DataStore.getFontDir() + "/ipaexm.ttf", true);

        // フォームファイルは全部再構築(アプリが追加したものは消える為注意)
        FileUtils.deletePathWithRoot(DataStore.getFormDir(), false);
        // colors and colorVariables are parallel arrays: index i pairs the color word used in the
        // file name with the variable written into the file header. Each loop of 4 below therefore
        // writes one file per color.
        String[] colors = {"黒", "青", "緑", "赤"};
        String[] colorVariables = {"monochrome:true", "blue:true", "green:true", "red:true"};

        // Consecutive calls that name the same template reuse the cached text. This block reads
        // estimate_simple_a4p_f.efm once and writes twelve black variants that differ only in name
        // and variables.
        writeFormFile("estimate_simple_a4p_f.efm", "見積｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "estimate:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "見積｜工事｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "const:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "納品｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "delivery:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "請求｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "invoice:true"});

        writeFormFile("estimate_simple_a4p_f.efm", "領収｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "receipt:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "領収｜簡｜B5縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "receipt:true", "B5:true"});

        writeFormFile("estimate_simple_a4p_f.efm", "依頼｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "request:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "発注｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "order:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "注文｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "purchase:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "発請｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "o_confirm:true"});
        writeFormFile("estimate_simple_a4p_f.efm", "注請｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "p_confirm:true"});

        writeFormFile("estimate_simple_a4p_f.efm", "経費｜簡｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "expenses:true"});

        // The remarks template is read once for these 13 black files, each with one document-type
        // variable. Receipt also gets a B5 variant.
        writeFormFile("estimate_remarks_a4p_f.efm", "見積｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "estimate:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "見積｜工事｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "const:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "納品｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "delivery:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "請求｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "invoice:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "請求｜振｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "transfer:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "領収｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "receipt:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "領収｜備｜B5縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "receipt:true", "B5:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "依頼｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "request:true"});

        writeFormFile("estimate_remarks_a4p_f.efm", "発注｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "order:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "注文｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "purchase:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "発請｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "o_confirm:true"});
        writeFormFile("estimate_remarks_a4p_f.efm", "注請｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "p_confirm:true"});

        writeFormFile("estimate_remarks_a4p_f.efm", "経費｜備｜A4縦｜複｜" + colors[0] + ".efm", true, "", new String[]{colorVariables[0], "expenses:true"});

        // This loop alternates between three templates, so the cache misses on every call and each
        // of the 12 writes reads its asset again.
        for (int i = 0; i < 4; i++) {
            // 納品請求3連
            writeFormFile("delivery_invoice_3ren_win1_a4p.efm", "納請｜3連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            // FAX帳票
            writeFormFile("other_fax_a4p.efm", "ＦＡＸ｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            // 封筒
            writeFormFile("other_envelope_l3l.efm", "封筒｜長3横｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
        }

        // Both writes use the same template; the JPY file differs only by the extra JPY:true
        // variable.
        for (int i = 0; i < 4; i++) {
            // 英語帳票
            writeFormFile("estimate_en_usd_a4p.efm", "見積｜英｜USD｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            writeFormFile("estimate_en_usd_a4p.efm", "見積｜英｜JPY｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "JPY:true"});
        }

        for (int i = 0; i < 4; i++) {
            // 合計
            writeFormFile("invoice_total_win1_a4p_f.efm", "請求｜合｜窓｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "invoice:true"});
            writeFormFile("invoice_total_win1_a4p_f.efm", "経費｜合｜窓｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "expenses:true"});
        }
        // All 40 files of this loop share one template, so it is read only on the loop's first
        // call.
        for (int i = 0; i < 4; i++) {
            // 窓1
            writeFormFile("estimate_win1_a4p_f.efm", "見積｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "estimate:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "見積｜工事｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "const:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "納品｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "delivery:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "請求｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "invoice:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "依頼｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "request:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "発注｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "order:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "注文｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "purchase:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "発請｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "o_confirm:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "注請｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "p_confirm:true"});
            writeFormFile("estimate_win1_a4p_f.efm", "経費｜窓1｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "expenses:true"});
        }

        for (int i = 0; i < 4; i++) {
            // 2連窓1
            writeFormFile("estimate_2ren_win1_a4p.efm", "見積｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "estimate:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "見積｜工事｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "const:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "納品｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "delivery:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "請求｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "invoice:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "依頼｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "request:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "発注｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "order:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "注文｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "purchase:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "発請｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "o_confirm:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "注請｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "p_confirm:true"});
            writeFormFile("estimate_2ren_win1_a4p.efm", "経費｜2連｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "expenses:true"});
        }

        // These multi-page files keep the whole template because stopString is empty, and the
        // cache built here holds that full text.
        for (int i = 0; i < 4; i++) {
            // 複数ページ(全体)
            writeFormFile("estimate_a4p_f.efm", "見積｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "estimate:true"});
            writeFormFile("estimate_a4p_f.efm", "見積｜工事｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "const:true"});
            writeFormFile("estimate_a4p_f.efm", "納品｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "delivery:true"});
            writeFormFile("estimate_a4p_f.efm", "請求｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "invoice:true"});
            writeFormFile("estimate_a4p_f.efm", "依頼｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "request:true"});
            writeFormFile("estimate_a4p_f.efm", "発注｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "order:true"});
            writeFormFile("estimate_a4p_f.efm", "注文｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "purchase:true"});
            writeFormFile("estimate_a4p_f.efm", "発請｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "o_confirm:true"});
            writeFormFile("estimate_a4p_f.efm", "注請｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "p_confirm:true"});
            writeFormFile("estimate_a4p_f.efm", "経費｜A4縦｜複｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "expenses:true"});
        }

        // [page2] までを使うため、読み込み済みの書式をリセットしておく
        resetFormCache();
        // In the first pass, 見積｜A4縦｜黒.efm gets the header lines monochrome:true and estimate:true,
        // followed by the template lines before [page2].
        for (int i = 0; i < 4; i++) {
            writeFormFile("estimate_a4p_f.efm", "見積｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "estimate:true"});
            writeFormFile("estimate_a4p_f.efm", "納品｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "delivery:true"});
            writeFormFile("estimate_a4p_f.efm", "請求｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "invoice:true"});
            writeFormFile("estimate_a4p_f.efm", "依頼｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "request:true"});
            writeFormFile("estimate_a4p_f.efm", "発注｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "order:true"});
            writeFormFile("estimate_a4p_f.efm", "注文｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "purchase:true"});
            writeFormFile("estimate_a4p_f.efm", "発請｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "o_confirm:true"});
            writeFormFile("estimate_a4p_f.efm", "注請｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "p_confirm:true"});
            writeFormFile("estimate_a4p_f.efm", "経費｜A4縦｜" + colors[i] + ".efm", true, "[page2]", new String[]{colorVariables[i], "expenses:true"});
        }
        // The B5 versions add B5:true to the same template as the A4 ones.
        for (int i = 0; i < 4; i++) {
            // 工事1
            writeFormFile("estimate_const_a4l_o.efm", "見積｜工事1｜A4横｜表｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            writeFormFile("estimate_const_a4l_o.efm", "見積｜工事1｜B5横｜表｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "B5:true"});
        }

        for (int i = 0; i < 4; i++) {
            // 工事2
            writeFormFile("estimate_const2_a4l_o.efm", "見積｜工事2｜A4横｜表｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            writeFormFile("estimate_const2_a4l_o.efm", "見積｜工事2｜B5横｜表｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "B5:true"});
        }

        for (int i = 0; i < 4; i++) {
            // 領収書2連
            writeFormFile("receipt_2ren_a4p.efm", "領収｜2連｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i]});
            writeFormFile("receipt_2ren_a4p.efm", "領収｜2連｜B5縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "B5:true"});
        }

        // The two window variants differ only by win1:true or win2:true.
        for (int i = 0; i < 4; i++) {
            // 送付状
            writeFormFile("other_cover_win1_a4p.efm", "送付状｜窓1｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "win1:true"});
            writeFormFile("other_cover_win1_a4p.efm", "送付状｜窓2｜A4縦｜" + colors[i] + ".efm", true, "", new String[]{colorVariables[i], "win2:true"});
        }

        DialogHelper.clearFormCache();
    }

    /**
     * Asks before rebuilding. Unlike showFormFileError, it reports completion with a toast and
     * asks for no restart.
     */
    public static void confirmRebuild() {
        MessageHelper.createAlertBuilder(AppActivity.getInstance(), null, "帳票などの基本データを再構築しますか？", -1).setNegativeButton(android.R.string.cancel, null).setPositiveButton("再構築する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.rebuildData();
                MessageHelper.showToast("基本データの再構築が完了しました", true, Toast.LENGTH_SHORT);
            }
        }).show();
    }

    /**
     * Deletes only plain files directly inside the cache folder; subfolders and their contents
     * remain. A missing folder or a failed listing does nothing.
     */
    public static void clearTempFiles() {
        // キャッシュファイルを消去
        File dir = new File(DataStore.getCacheDir());
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Shows the screen for a drawer menu id. Home and the task list replace the content fragment
     * and become the current item. Settings, forms, license and help open other activities or a
     * browser, and any other id opens the store page; none of these change currentNavId. The
     * drawer is closed in every case.
     */
    public static void navigateTo(int itemId) {
        // フォーカスを戻す
        DialogHelper.lastClickedView = DialogHelper.focusedView;
        // Focus moves back to the view DialogHelper last recorded as focused before the screen
        // changes.
        DialogHelper.requestFocusNow(DialogHelper.lastClickedView);

        // フラグメントで読み込むので同じメニューを選択は抑制
        if (itemId != MainActivity.currentNavId || estimatesShown) {
            Fragment fragment = null;
            if (itemId == R.id.nav_home) {
                fragment = HomeFragment.newInstance("ホーム");
            } else if (itemId == R.id.nav_estimates) {
                fragment = TaskListFragment.newInstance("書類作成");
            } else if (itemId == R.id.nav_setting) {
                // これら2つはフラグメントにしない
                AppActivity.getInstance().startActivity(new Intent(AppActivity.getInstance(), SettingActivity.class));
            } else if (itemId == R.id.nav_form) {
                AppActivity.getInstance().startActivity(new Intent(AppActivity.getInstance(), FormActivity.class));
            } else if (itemId == R.id.nav_license) {
                // ライセンス
                String filePath = DataStore.getInfoDir() + "/license_android.html";
                // The license page opens only if rebuildData has written it; otherwise this choice
                // just closes the drawer.
                if (new File(filePath).exists()) {
                    WebActivity.title = "ライセンス情報";
                    WebActivity.url = "file://" + filePath;
                    AppActivity.getInstance().startActivity(new Intent(AppActivity.getInstance(), WebActivity.class));
                }
            } else if (itemId == R.id.nav_help) {
                // ヘルプ
                try {
                    // The help page opens in whatever app handles a VIEW intent for the address.
                    // An exception, such as no matching app, is swallowed.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://support.example/loadurl.php?key=estilynx-help"));
                    AppActivity.getInstance().startActivity(browserIntent);
                } catch (Exception e) {
                }
            } else {
                // その他
                DataStore.openStorePage();
            }

            if (fragment != null) {
                // 中身入れ替え
                FragmentTransaction transaction = AppActivity.getInstance().getSupportFragmentManager().beginTransaction();
                // replace removes the current fragment, so the editor shown by showEstimates is
                // dropped as well.
                transaction.replace(R.id.flContent, fragment);
                transaction.commit();
                if (navigationView != null) {
                    navigationView.getMenu().findItem(itemId).setChecked(true);
                }

                // 現在アイテムを変更
                MainActivity.currentNavId = itemId;
                // Clearing estimatesShown ends the editor state, so a later reselect of the same
                // item is ignored again.
                MainActivity.estimatesShown = false;
            }
        }

        DrawerLayout drawerLayout = AppActivity.getInstance().findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Any value other than View.GONE shows the button. Returns the button, or null when the
     * current activity's layout has none.
     */
    public static FloatingActionButton setActionButtonVisible(int visible) {
        FloatingActionButton fab = AppActivity.getInstance().findViewById(R.id.action_button);
        if (fab != null) {
            if (visible == View.GONE) {
                fab.hide();
            } else {
                fab.show();
            }
        }
        return fab;
    }

    // 書類作成へ変更
    public static void showEstimates(String order, boolean copy) {
        // currentNavId is set to the task list id while the editor is shown, so the back key or
        // choosing the task list in the drawer returns to the list.
        MainActivity.currentNavId = R.id.nav_estimates;
        MainActivity.estimatesShown = true;

        // order and copy are passed to the editor fragment unchanged.
        Fragment fragment = EstimateFragment.newInstance(order, copy);
        FragmentTransaction transaction = AppActivity.getInstance().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flContent, fragment);
        transaction.commit();
    }

    ///////////////////////////////////////////////////////////

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle view.navigation item clicks here.
        navigateTo(item.getItemId());
        return true;
    }

    ///////////////////////////////////////////////////////////
    // low level

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves the editor for the list. Otherwise it
        // needs two presses within 2000 ms to close the activity.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            DialogHelper.requestFocusNow(DialogHelper.focusedView);
        } else if (estimatesShown) {
            navigateTo(MainActivity.currentNavId);
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            // Because lastBackPressTime starts 3000 ms in the past, the first press is always more
            // than 2000 ms later and only shows the toast. A second press within 2000 ms finishes
            // the activity, whose onDestroy saves data and exits the process.
            lastBackPressTime = System.currentTimeMillis();
            MessageHelper.showToast("もう一度戻るボタンをタップするとEstilynxを終了します", false, Toast.LENGTH_SHORT);
        } else {
            // onDestroyが呼ばれる
            this.finish();
        }
    }

    // 初期値は終了判定の時間外にしておく
    private static final long BACK_PRESSED_TIMEOUT = 3000;
    /**
     * An instance field, so a recreated activity again shows the toast on the first back press.
     */
    long lastBackPressTime = (System.currentTimeMillis() - BACK_PRESSED_TIMEOUT);

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Handles keys in this order: a back key goes to the screen's keyListener, then normal
        // dispatch runs, then F10 for the drawer, up and down on the drawer menu, F5 and F6, and
        // finally the screen's keyListener for other keys. Returns true when the event was
        // consumed.
        View focused = getCurrentFocus();
        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        boolean isCtrlPressed = (keyEvent.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
        boolean isShiftPressed = (keyEvent.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;

        // 戻るキーは画面ごとのキー処理を先に呼ぶ
        boolean activated = false;
        // For back keys, the screen's listener gets the first chance, and dispatch ends if it
        // consumes the key. Otherwise, or if it throws, activated is set so the listener is not
        // called a second time further down.
        if (DialogHelper.isBackKey(keyCode)) {
            if (MainActivity.keyListener != null) {
                try {
                    activated = MainActivity.keyListener.onKey(focused, keyCode, keyEvent);
                    if (activated) return true;
                } catch (Exception e) {
                }
                activated = true;
            }
        } else {
            // For every other key, DialogHelper.startTime records when it was seen.
            DialogHelper.startTime = System.currentTimeMillis();
        }

        // キーイベント処理(サブキーイベント)
        if (super.dispatchKeyEvent(keyEvent)) {
            // WebView にフォーカスがある場合は続けて処理する
            if (focused instanceof WebView) {
                // 下の処理に進む
            } else {
                // Events already handled by the views end here, except when a WebView has focus.
                // In that case the function keys and the screen listener still get a chance.
                return true;
            }
        }
        // F10 : ドロワーの開閉
        if (keyCode == KeyEvent.KEYCODE_F10 && !isCtrlPressed && !isShiftPressed) {
            // The drawer toggles only on the first key-up while DialogHelper.acceptKeyPress(). Down and
            // repeat events are still consumed so nothing else reacts to F10.
            if (action == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0 && DialogHelper.acceptKeyPress()) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                    DialogHelper.requestFocusNow(DialogHelper.focusedView);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
            return true;
        } else if ((focused instanceof NavigationMenuView) || (focused instanceof NavigationMenuItemView)) {
            // ナビゲーションメニュー上の上下キーは次のビューへフォーカスを移す
            if (focused.getId() == R.id.design_navigation_view && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Only the down event moves focus; the up event is still consumed. Focus goes to
                // the view to the right of the menu, or to the one below when there is none.
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        View next = focused.focusSearch(View.FOCUS_RIGHT);
                        if (next == null) {
                            next = focused.focusSearch(View.FOCUS_DOWN);
                        }
                        if (next != null) {
                            next.requestFocus();
                        }
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        } else {
            // 機能キーは押し始めのみ処理
            if (keyEvent.getRepeatCount() == 0) {
                // Repeat events from held keys skip this whole branch and fall through to return
                // false.
                if (keyCode == KeyEvent.KEYCODE_F5) {
                    // F5
                    if (action == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0 && DialogHelper.acceptKeyPress()) {
                        // F5 opens the form screen and F6 the settings screen, each on key-up and
                        // at most once per press.
                        navigateTo(R.id.nav_form);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_F6) {
                    // F6
                    if (action == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0 && DialogHelper.acceptKeyPress()) {
                        navigateTo(R.id.nav_setting);
                    }
                    return true;
                }
                // 画面ごとのキー処理
                if (!activated && focused != null && MainActivity.keyListener != null) {
                    try {
                        // キーイベントでトリガーする処理を記述しておく(画面ごとで変わる)
                        if (MainActivity.keyListener.onKey(focused, keyCode, keyEvent)) {
                            // Only a true result from the screen's listener consumes the key; a
                            // false result or an exception lets the event go on as unhandled.
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // false tells the framework the key was not consumed here.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without changes, so the inflated menu is always displayed.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps customers, products and settings on disk even if the process
        // is killed later. Temporary files stay, because the activity may come back.
        saveAndClean(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache folder, then System.exit ends the process, which also resets static
        // state such as versionChecked and storageInitialized.
        saveAndClean(true);
        System.exit(0);
    }

    /**
     * Opens the save dialog prefilled with the default document title; the dialog's result arrives
     * in pdfCallback.
     */
    public static void openPdfPreview() {
        // PDF作成ダイアログ
        DialogHelper.openSavePdfDialog(AppActivity.getInstance(), DataStore.defaultDocumentTitle(), pdfCallback);
    }

    public static void createPdf(int type, String title) {
        EstimatePdf pdf = new EstimatePdf();
        // Preview output goes to the cache folder with a timestamp suffix instead of a counter,
        // carries no passwords, and is deleted by clearTempFiles when the activity is destroyed.
        pdf.startExport(title, DataStore.currentDocument.title, makeUniquePath(DataStore.getCacheDir() + "/" + DataStore.defaultDocumentTitle(), ".pdf", true), true, "", "", type);
    }

    public static void initSettings() {
        // The cached customer and product lists are invalidated before the settings are reloaded
        // from setting.json.
        DataStore.invalidateCustomers();
        DataStore.invalidateProducts();
        DataStore.loadSettings("setting.json");
    }

    public static void loadCurrentDocument(String fileName, boolean copy) {
        // An empty fileName uses the name from DataStore.newDocumentFileName; the false argument
        // goes to loadDocument unchanged.
        DataStore.currentDocument = DataStore.loadDocument(fileName.length() == 0 ? DataStore.newDocumentFileName() : fileName, false);
        // A copy keeps the content but resets prefixIndex, the file name, date, number and the
        // eight item lines, and prefixes the title with 《複写》. The fresh file name keeps the copy
        // from being saved over its source.
        if (copy) {
            DataStore.currentDocument.prefixIndex = 0;
            // 保存ファイル名を作り直す
            DataStore.currentDocument.fileName = DataStore.newDocumentFileName();
            // タイトルに《複写》を付ける
            DataStore.currentDocument.title = "《複写》" + DataStore.currentDocument.title;
            // 日付を再設定
            DataStore.currentDocument.date = DialogHelper.formatDate(0, 0, 0);
            DataStore.currentDocument.itemLine1 = "";
            DataStore.currentDocument.itemLine2 = "";
            DataStore.currentDocument.itemLine3 = "";
            DataStore.currentDocument.itemLine4 = "";
            DataStore.currentDocument.itemLine5 = "";
            DataStore.currentDocument.itemLine6 = "";
            DataStore.currentDocument.itemLine7 = "";
            DataStore.currentDocument.itemLine8 = "";
            DataStore.currentDocument.number = "";

            // 一覧のタブ選択をクリア
            TaskListFragment.tabIndex = 0;

            // 複写時は比較前を中身のないデータで作り直して変更扱いにする
            DataStore.savedDocument = new DataStore.Document();

        } else {
            // 比較用に複製を保持
            DataStore.savedDocument = DataStore.currentDocument.copy();
        }
    }

    /**
     * Customers, products and settings are saved on every call; temporary files are deleted only
     * when closeAll is true.
     */
    public static void saveAndClean(boolean closeAll) {
        DataStore.saveCustomers();
        DataStore.saveProducts();
        DataStore.saveSettings("setting.json");
        if (closeAll) {
            clearTempFiles();
        }
    }

    /**
     * With allowDuplicate, the name gets an underscore and a timestamp and is not checked on disk.
     * Otherwise the first free name is chosen: for path "/docs/a" and ".pdf", if a.pdf exists the
     * loop tries a(1).pdf, then a(2).pdf, and so on.
     */
    public static String makeUniquePath(String path, String extension, boolean allowDuplicate) {
        // allowDuplicate時は日時を付与、それ以外は存在する場合に連番を付与
        if (allowDuplicate) {
            return path + "_" + DialogHelper.timestampString("-") + extension;
        } else {
            String countString = "";
            // The loop has no upper bound and stops only at a candidate that does not exist.
            for (int i = 1; ; i++) {
                File file = new File(path + countString + extension);
                if (!file.exists()) {
                    break;
                }
                // The counter is set after the check, so the plain name is tried first and i = 1
                // gives "(1)".
                countString = "(" + i + ")";
            }
            return path + countString + extension;
        }
    }

}
