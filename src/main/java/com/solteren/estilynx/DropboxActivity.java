/*
 * Lets the user back up the app's data folder to Dropbox as a timestamped zip, list those backups,
 * restore one, or delete one. Button clicks, list taps and popup menu choices confirm through
 * dialogs and then call startBackup, startRestore or startDelete. Each of these runs a BackupTask
 * when a stored token exists, or else starts authentication and records the pending action.
 * onResume runs that pending action when the user comes back from authentication. Every task ends
 * in onOperationDone, which shows the result message and redraws the list and the login and logout
 * buttons from the shared backupList.
 */
package com.solteren.estilynx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.DropboxClient;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class DropboxActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Supplied by the caller of launch and invoked once when the user leaves this screen.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Operation run by BackupTask; NONE means no operation is waiting for authentication to
     * finish.
     */
    private enum Action {
        NONE, BACKUP_DROPBOX, RESTORE_DROPBOX, DELETE_DROPBOX, LIST_DROPBOX
    }

    /**
     * Static so that launch, which has no instance, can hand it to the activity it starts;
     * onBackPressed clears it after one call.
     */
    private static Callback pendingCallback;

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private Button backupButton;
    private Button loginButton;
    private Button logoutButton;

    private DropboxClient client;
    /**
     * Operation to run in onResume once authentication returns; it is reset to NONE before that
     * run so it runs at most once.
     */
    private Action pendingAction;
    private SharedPreferences prefs;
    /**
     * Written by BackupTask.listBackups on the background thread and read by onOperationDone on
     * the UI thread after the task finishes; null means the last listing failed.
     */
    private List<String> backupList = null;
    private Boolean resumed = false;
    /**
     * Row last tapped, read again by the confirm dialogs so the name is taken at the moment of
     * confirmation.
     */
    private int selectedPosition = -1;

    /**
     * Runs one Dropbox operation off the UI thread with a non-cancelable progress dialog, then
     * reports back through activity.onOperationDone with the operation and its result.
     */
    public class BackupTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private final Action operation;
        private final DropboxActivity activity;
        private String backupName;

        public BackupTask(DropboxActivity activity, Action operation) {
            this.activity = activity;
            this.operation = operation;
        }

        /**
         * Restore and delete need the remote name; the list shows the newest entry with a
         * five-character suffix, which must be stripped to rebuild the real path.
         */
        public BackupTask(DropboxActivity activity, Action operation, String name) {
            this.activity = activity;
            this.operation = operation;
            // 最新マークが付いていれば取り除く
            if (StringHelper.right(name, 5).equals(" (最新)")) {
                // For example, a row "X (最新)" of length 6 becomes left(name, 1) = "X", the name as
                // stored in backupList before onOperationDone marked it.
                this.backupName = StringHelper.left(name, name.length() - 5);
            } else {
                this.backupName = name;
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean result = false;
            switch (this.operation) {
                case BACKUP_DROPBOX: {
                    String cacheFile = DataStore.getCacheDir() + "/temp.zip";
                    File tempFile = new File(cacheFile);
                    // The stale archive is removed first so that zip4j builds a fresh archive
                    // instead of adding entries to an earlier temp.zip; if it cannot be removed,
                    // the backup fails.
                    if (tempFile.exists()) {
                        if (!tempFile.delete()) {
                            return result;
                        }
                    }
                    try {
                        // Zipパラメータを作成
                        ZipParameters zipParameters = new ZipParameters();
                        // 圧縮方法を指定
                        zipParameters.setCompressionMethod(net.lingala.zip4j.model.enums.CompressionMethod.DEFLATE);
                        // 圧縮レベルを指定
                        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
                        // Entries are stored relative to the app root, so extracting into the same
                        // root on restore recreates the same layout.
                        zipParameters.setIncludeRootFolder(false);

                        // ZIPファイルを作成
                        net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(cacheFile);
                        // ZIPファイルにフォルダを追加
                        zipFile.addFolder(new File(DataStore.getAppRoot()), zipParameters);

                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        // Calendar months start at 0, so one is added to get the usual month
                        // number.
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);

                        // Each field is zero-padded by prepending zeros and keeping the rightmost
                        // digits, for example month 7 gives right("007", 2) = "07". The fixed
                        // widths make the names sort in time order as plain strings, which
                        // onOperationDone relies on to find the newest.
                        String remotePath = "Estilynx/backup/"
                                + StringHelper.right("0000" + Integer.toString(year), 4) + "年"
                                + StringHelper.right("00" + Integer.toString(month), 2) + "月"
                                + StringHelper.right("00" + Integer.toString(day), 2) + "日 "
                                + StringHelper.right("00" + Integer.toString(hour), 2) + "時"
                                + StringHelper.right("00" + Integer.toString(minute), 2) + "分"
                                + StringHelper.right("00" + Integer.toString(second), 2) + "秒"
                                + ".zip";
                        result = client.upload(cacheFile, remotePath);
                        if (result) {
                            // The list is refreshed here so that the BACKUP_DROPBOX callback can
                            // redraw it without starting another task.
                            this.listBackups();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case RESTORE_DROPBOX: {
                    String cacheFile = DataStore.getCacheDir() + "/temp.zip";
                    try {
                        result = client.download("Estilynx/backup/" + this.backupName + ".zip", cacheFile);
                    } catch (Exception e) {
                        result = false;
                    }
                    // The existing app data is deleted only after the download succeeded, and the
                    // archive is then unpacked into the same root.
                    if (result) {
                        FileUtils.deletePathWithRoot(DataStore.getAppRoot(), false);
                        try {
                            net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(cacheFile);
                            zipFile.extractAll(DataStore.getAppRoot());
                            result = true;
                        } catch (net.lingala.zip4j.exception.ZipException e) {
                            e.printStackTrace();
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                    // Settings are reloaded whether or not the restore succeeded, because the data
                    // folder may have changed.
                    MainActivity.initSettings();
                    this.listBackups();
                    break;
                }
                case DELETE_DROPBOX: {
                    try {
                        result = client.delete("Estilynx/backup/" + this.backupName + ".zip");
                    } catch (Exception e) {
                        result = false;
                    }
                    this.listBackups();
                    break;
                }
                case LIST_DROPBOX: {
                    result = this.listBackups();
                    break;
                }
            }
            return result;
        }

        /**
         * Returns whether the listing succeeded; any exception from the client leaves backupList
         * null so the UI shows an empty list.
         */
        private boolean listBackups() {
            boolean result;
            try {
                backupList = client.listFiles("Estilynx/backup");
            } catch (Exception e) {
                backupList = null;
            }
            result = backupList != null;
            return result;
        }

        @Override
        protected void onPreExecute() {
            String titleStr;
            String msgStr;
            switch (this.operation) {
                case BACKUP_DROPBOX:
                    titleStr = "Dropboxにバックアップ中...";
                    msgStr = "バックアップ";
                    break;
                case RESTORE_DROPBOX:
                    titleStr = "Dropboxから復元中...";
                    msgStr = "復元";
                    break;
                case DELETE_DROPBOX:
                    titleStr = "Dropboxから削除中...";
                    msgStr = "削除";
                    break;
                case LIST_DROPBOX:
                    titleStr = "Dropboxから読込中...";
                    msgStr = "読込";
                    break;
                default:
                    return;
            }
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setTitle(titleStr);
            this.progressDialog.setMessage(msgStr + "中です このまましばらくお待ちください");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // callback to activity
            this.activity.onOperationDone(this.operation, success);
        }
    }

    /**
     * Without a stored token, authentication starts and the backup is recorded as pending for
     * onResume.
     */
    private void startBackup() {
        if (this.hasToken()) {
            new BackupTask(this, Action.BACKUP_DROPBOX).execute();
        } else {
            this.startAuth(Action.BACKUP_DROPBOX);
        }
    }

    private void startRestore(final String backupName) {
        if (this.hasToken()) {
            new BackupTask(this, Action.RESTORE_DROPBOX, backupName).execute();
        } else {
            this.startAuth(Action.RESTORE_DROPBOX);
        }
    }

    private void startDelete(final String backupName) {
        if (this.hasToken()) {
            new BackupTask(this, Action.DELETE_DROPBOX, backupName).execute();
        } else {
            this.startAuth(Action.DELETE_DROPBOX);
        }
    }

    private void showError() {
        MessageHelper.showCancelableMessage(this, "ERROR: Dropboxの操作中にエラーが発生しました", true);
    }
    /**
     * Treats any exception, such as a missing connectivity service, as offline.
     */
    public static boolean isOnline(Context context) {
        boolean isOnline = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                isOnline = true;
            }
        } catch (Exception e) {
        }
        return isOnline;
    }

    /**
     * Shows a cancelable notice when offline so the caller can simply return.
     */
    private boolean checkConnection() {
        if (!isOnline(this)) {
            MessageHelper.showCancelableMessage(this, "インターネットに接続されているかご確認ください", true);
            return false;
        }
        return true;
    }

    /**
     * Clearing the token makes loadBackupList switch the screen back to the logged-out layout.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        this.clearToken();
        this.loadBackupList();
    }


    private void onRestoreConfirmed(DialogInterface dialog, int which) {
        String backupName = (String) listView.getItemAtPosition(selectedPosition);
        this.startRestore(backupName);
    }

    /**
     * For backup and delete, a success calls itself with LIST_DROPBOX to redraw the list the task
     * already refreshed, then shows the message. A restore shows only its message.
     */
    public void onOperationDone(Action op, boolean result) {
        String message = "";
        switch (op) {
            case BACKUP_DROPBOX:
                if (result) {
                    message = "データのバックアップが完了しました";
                    this.onOperationDone(Action.LIST_DROPBOX, result);
                } else {
                    message = "ERROR: データのバックアップに失敗しました";
                }
                break;
            case RESTORE_DROPBOX:
                if (result) {
                    message = "データの復元が完了しました";
                } else {
                    message = "ERROR: データの復元に失敗しました";
                }
                break;
            case DELETE_DROPBOX:
                if (result) {
                    message = "データを削除しました";
                    this.onOperationDone(Action.LIST_DROPBOX, result);
                } else {
                    message = "ERROR: データの削除に失敗しました";
                }
                break;
            case LIST_DROPBOX:
                // Marks the name that is greatest as a string, which is the newest because of the
                // fixed-width timestamp names, then sorts the adapter in descending order so the
                // newest row comes first; for example "b", "c", "a" shows as "c (最新)", "b", "a".
                if (result && this.backupList != null) {
                    // 名前が最も大きい（最新の）項目に印を付ける
                    int newest = -1;
                    String newestName = "";
                    for (int ii = 0; ii < this.backupList.size(); ii++) {
                        if (newestName.compareTo(this.backupList.get(ii)) < 0) {
                            newest = ii;
                            newestName = this.backupList.get(ii);
                        }
                    }
                    if (newest >= 0) {
                        this.backupList.set(newest, newestName + " (最新)");
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.droplist_item, this.backupList);
                    arrayAdapter.sort(((o1, o2) -> {
                        return o2.compareTo(o1);
                    }));
                    listView.setAdapter(arrayAdapter);
                } else {
                    listView.setAdapter(null);
                }
                // Reaching this case means a token existed, so the logged-in layout is shown even
                // when the listing failed.
                this.backupButton.setVisibility(View.VISIBLE);
                this.loginButton.setVisibility(View.GONE);
                this.logoutButton.setVisibility(View.VISIBLE);
                this.swipeRefresh.setRefreshing(false);
                // When the client reports an authentication failure, the stored token is dropped
                // and the screen reloads, which shows the login button.
                if (client != null && client.authFailed) {
                    this.clearToken();
                    this.loadBackupList();
                }
                break;
        }
        if (!message.equals("")) {
            MessageHelper.showCancelableMessage(this, message, true);
        }
    }

    /**
     * Entry point for every list refresh. With a token it lists in the background; without one it
     * shows the login layout at once and stops the swipe spinner.
     */
    private void loadBackupList() {
        if (this.hasToken()) {
            new BackupTask(this, Action.LIST_DROPBOX).execute();
        } else {
            listView.setAdapter(null);
            this.backupButton.setVisibility(View.GONE);
            this.loginButton.setVisibility(View.VISIBLE);
            this.logoutButton.setVisibility(View.GONE);
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Authentication leaves this activity, so the action is saved first and onResume runs it when
     * the user returns.
     */
    private void startAuth(final Action operation) {
        pendingAction = operation;
        try {
            if (this.client == null) {
                this.client = new DropboxClient(this);
            }
            this.client.startAuthentication("YOUR_DROPBOX_APP_KEY");
        } catch (Exception ex) {
            showError();
        }
    }

    /**
     * Removes the stored token and drops the client, so the next hasToken call finds no token and
     * creates no client.
     */
    private void clearToken() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("dropbox_token");
        edit.apply();
        try {
            if (this.client != null) {
                client.logout();
            }
        } catch (Exception ex) {
        }
        this.client = null;
    }

    /**
     * Besides checking for a token, this creates the client from the stored token the first time,
     * passing it through StringHelper.transcode with 'r'; onResume stores it after transcode with
     * 'c'.
     */
    private boolean hasToken() {
        boolean ret = false;
        if (prefs.contains("dropbox_token")) {
            ret = true;
            if (this.client == null) {
                String token = prefs.getString("dropbox_token", null);
                token = StringHelper.transcode('r', token);
                this.client = new DropboxClient(this, token);
            }
        }
        return ret;
    }

    /**
     * Called without an activity instance; it keeps the callback in the static field and calls
     * MainActivity.saveAndClean before opening this screen.
     */
    public static void launch(final Callback callback) {

        pendingCallback = callback;

        MainActivity.saveAndClean(false);
        // Dropbox画面を開く
        AppActivity.getInstance().startActivity(new Intent(AppActivity.getInstance(), DropboxActivity.class));
    }

    @Override
    public void onRefresh() {
        this.loadBackupList();
    }

    @Override
    public void onBackPressed() {
        // The callback is cleared after use so that it cannot fire twice.
        if (pendingCallback != null) {
            pendingCallback.onComplete();
            pendingCallback = null;
        }
        this.finish();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every button needs the network, so nothing runs while offline.
        if (!this.checkConnection()) {
            return;
        }
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener onClickListener;
        String button;
        switch (v.getId()) {
            case R.id.button_backup:
                builder = MessageHelper.createAlertBuilder(this, null, "Dropboxへのバックアップを実行しますか？", -1).
                    setNegativeButton(android.R.string.cancel, null);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DropboxActivity.this.startBackup();
                    }
                };
                button = "実行する";
                break;
            case R.id.button_logout:
                builder = MessageHelper.createAlertBuilder(this, null, "Dropboxからログアウトしますか？", -1).
                        setNegativeButton(android.R.string.cancel, null);
                onClickListener = (dialog, which) -> { this.onLogoutConfirmed(dialog, which); };
                button = "ログアウト";
                break;
            case R.id.button_login:
                // Login starts authentication with LIST_DROPBOX pending, so the list loads when
                // the user returns.
                this.startAuth(Action.LIST_DROPBOX);
                return;
            default:
                return;
        }
        builder.
                setPositiveButton(button, onClickListener).
                show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dropbox);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Toolbar toolbar;
        try {
            toolbar = this.findViewById(R.id.dropbox_toolbar);
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("バックアップと復元 (Dropbox)");
            }
        } catch (NullPointerException e) {
        }

        // キーリスナー登録を解除
        MainActivity.keyListener = null;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.pendingAction = Action.NONE;

        this.listView = this.findViewById(R.id.dropbox_listView);
        this.listView.setOnItemClickListener(this);

        this.backupButton = this.findViewById(R.id.button_backup);
        this.backupButton.setOnClickListener(this);
        this.backupButton.setVisibility(View.GONE);

        this.loginButton = findViewById(R.id.button_login);
        this.loginButton.setOnClickListener(this);
        this.loginButton.setVisibility(View.VISIBLE);

        this.logoutButton = findViewById(R.id.button_logout);
        this.logoutButton.setOnClickListener(this);
        this.logoutButton.setVisibility(View.GONE);

        this.swipeRefresh = this.findViewById(R.id.list_swipe);
        this.swipeRefresh.setOnRefreshListener(this);

        // The buttons start in the logged-out layout; this call switches them if a token is
        // already stored.
        this.loadBackupList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (position < 0) {
            return;
        }
        // The position is saved before the connection check, so a later menu choice always reads
        // the most recently tapped row.
        this.selectedPosition = position;
        if (!this.checkConnection()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.dropbox, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        String backupName;
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener onClickListener;
        String button;
        switch (menuItem.getItemId()) {
            case R.id.menu_dropbox_delete:
                backupName = (String) listView.getItemAtPosition(this.selectedPosition);
                builder = MessageHelper.createAlertBuilder(this, null, "Dropboxから『" + backupName + "』を削除しますか？", -1).
                        setNegativeButton(android.R.string.cancel, null);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read again at confirmation time and may still carry the
                        // newest suffix, which the BackupTask constructor removes.
                        String backupName = (String) listView.getItemAtPosition(selectedPosition);
                        DropboxActivity.this.startDelete(backupName);
                    }
                };
                button = "削除する";
                break;
            case R.id.menu_dropbox_restore:
                builder = MessageHelper.createAlertBuilder(this, null, "Dropboxから選択した項目を復元しますか？", -1).
                        setNegativeButton(android.R.string.cancel, null);
                onClickListener = (dialog, which) -> { this.onRestoreConfirmed(dialog, which); };
                button = "復元する";
                break;
            default:
                return true;
        }
        builder.
                setPositiveButton(button, onClickListener).
                show();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow takes the same path as Back, so the callback also runs here.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows onCreate and only checks the connection; later resumes may be
        // returns from authentication.
        if (!this.resumed) {
            this.resumed = true;
            this.checkConnection();
            return;
        }

        if (this.pendingAction == Action.NONE) {
            return;
        }

        // 認証から戻ってきたので保留中の操作を実行する
        Action action = this.pendingAction;
        // Reset before the token is fetched so that a failure or a null token drops the action
        // instead of repeating it on every resume.
        this.pendingAction = Action.NONE;
        String accessToken;
        try {
            // A null token means authentication did not finish, so nothing is stored and the
            // action is dropped.
            accessToken = this.client.getAccessToken();
            if (accessToken == null) {
                return;
            }
            // A new client is built from the fresh token, and the token is saved so hasToken finds
            // it from now on.
            this.client = new DropboxClient(this, accessToken);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("dropbox_token", StringHelper.transcode('c', accessToken));
            edit.apply();
            new BackupTask(this, action).execute();
        } catch (Exception ex) {
            showError();
        }
    }
}
