/*
 * Lists the stored document files for one of four tabs, lets the user open, copy, delete or move
 * them, and routes hardware keys for the screen. onCreateView binds the views, installs a static
 * key listener on MainActivity and calls showSituation, which lists the data directory, keeps the
 * ".ejs" files whose names start with the tab's prefix, sorts them by name in descending order and
 * hands them to TaskAdapter. TaskAdapter loads each document's title, customer and date the first
 * time its row is drawn. Popup menus, buttons and keys all send their actions through
 * handleMenuAction. The static tabIndex and the selectMode flag are shared by the listeners and
 * the adapter.
 */
package com.solteren.estilynx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TaskListFragment extends Fragment {

    /**
     * One list row. Only fileName is set when the list is built; the other text fields stay null
     * until TaskAdapter.getView loads the document, and checked is written by the row checkbox,
     * the Enter key and the select-all button.
     */
    public class Task {
        public String title;        // 書類のタイトル(ファイルから読み込む)
        public String customer;     // 顧客(氏名)
        public String date;         // 書類の日付・番号・様式
        public String mode;         // 書類の種類
        public String fileName;     // ファイル名
        public boolean checked = false;  // checked状態
    }


    private OnFragmentInteractionListener listener;

    /**
     * Read from the "param" argument in onCreate and applied as the activity title in
     * onCreateView.
     */
    private String title;

    private View rootView = null;
    private Button editButton = null;
    private Button sendButton = null;
    private Button contractButton = null;
    private Button otherButton = null;
    private ListView listView = null;

    /**
     * When true, rows show checkboxes, a click toggles the row's check, a long press does nothing,
     * Enter toggles the selected row and Back leaves the mode.
     */
    private boolean selectMode = false;

    /**
     * Current tab: 0 edit, 1 send, 2 contract, 3 other, matching the tab button handler. It is
     * static, so a newly created fragment reopens on the last tab shown; showSituation writes it
     * and F2 cycles it.
     */
    public static int tabIndex = 0;


    /**
     * Rebuilds the current tab once a backup or restore finishes, because the files on disk may
     * have changed.
     */
    private DropboxActivity.Callback backupCallback = new DropboxActivity.Callback() {

        @Override
        public void onComplete() {
            showSituation(tabIndex);
        }
    };


    /**
     * 選択されているアイテムの有無をチェックする
     *
     * @return true なら選択されているアイテムがある
     */
    private boolean hasCheckedItems() {
        // Linear scan that stops at the first checked row; it returns false when the adapter has
        // no rows.
        TaskAdapter taskAdapter = (TaskAdapter) listView.getAdapter();
        for (int i = 0; i < taskAdapter.getCount(); i++) {
            Task task = taskAdapter.getItem(i);
            if (task.checked) {
                return true;
            }
        }

        return false;
    }

    /**
     * The value stored under "param" is the one onCreate reads back as the activity title.
     */
    public static TaskListFragment newInstance(String param) {
        TaskListFragment fragment = new TaskListFragment();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * 書類操作メニューを表示する
     *
     * @param targetView メニューの基点となるView
     * @param pos 操作対象アイテムのリスト位置
     */
    private void showTaskMenu(View targetView, final int pos) {
        // Only pos is captured; the Task is looked up from the adapter current at the time of the
        // click.
        PopupMenu popupMenu = new PopupMenu(getActivity(), targetView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        final Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.task, menu);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TaskAdapter taskAdapter = (TaskAdapter) listView.getAdapter();
                handleMenuAction(item.getItemId(), taskAdapter.getItem(pos));
                return true;
            }
        });
    }


    /**
     * 選択したアイテムの移動メニューを表示する
     */
    private void showSelectMenu(View targetView) {
        // Builds the move-target menu for the select mode's move button.
        PopupMenu popupMenu = new PopupMenu(getActivity(), targetView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        final Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.select, menu);

        // 現在の書類類と同じ項目は選択できないようにする
        switch (tabIndex) {
        case 0:
            menu.findItem(R.id.menu_select_edit).setVisible(false);
            break;
        case 1:
            menu.findItem(R.id.menu_select_send).setVisible(false);
            break;
        case 2:
            menu.findItem(R.id.menu_select_contract).setVisible(false);
            break;
        case 3:
            menu.findItem(R.id.menu_select_other).setVisible(false);
            break;
        default:
            break;
        }

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // No single Task is passed, because a move acts on every checked row.
                handleMenuAction(item.getItemId(), null);
                return true;
            }
        });
    }


    /**
     * メニュー操作<br>
     * 選択されたメニュー項目による処理を実行する
     *
     * @param id 選択されたメニューID
     * @param task Taskオブジェクト
     */
    private void handleMenuAction(int id, final Task task) {
        // Shared action handler for the row menu, the move menu and the Delete key. task is read
        // only by the delete and copy branches. Any exception thrown in a branch is caught and
        // ignored, so a failure leaves the list as it was and shows no message.
        try {
            String prefix;

            // Single-file delete, asking for confirmation before anything touches the disk.
            if (id == R.id.menu_task_delete) {
                // ファイル削除

                final AlertDialog dialog = MessageHelper.createAlertBuilder(getActivity(), null, "『" + task.title + "』 を削除しますか？", -1)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("削除する", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ファイル削除
                            File file = new File(DataStore.getDataDir() + "/" + task.fileName);
                            // The row is removed only when the file existed and was deleted;
                            // otherwise the row stays and a toast reports the error.
                            // ArrayAdapter.remove refreshes the list by itself.
                            if (file.exists() && file.delete()) {
                                // リストアイテム削除
                                TaskAdapter taskAdapter = (TaskAdapter) listView.getAdapter();
                                taskAdapter.remove(task);
                            } else {
                                // エラー発生(ALERT表示)
                                MessageHelper.showToast("ERROR : 書類の削除に失敗しました", false, Toast.LENGTH_SHORT);
                            }
                        }
                    })
                    .show();
                // Set on the dialog that show() returned, so keys pressed while it is open go
                // through DialogHelper.handleF2KeyOnDialog.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                        return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
                    }
                });
            } else if (id == R.id.menu_task_copy) {
                // ファイルコピー

                // ファイルからEstimates画面を開く
                MainActivity.showEstimates(task.fileName, true);
            } else if (id == R.id.menu_task_check) {
                // 選択モードをON

                setSelectMode(true, true);
            } else if (id == R.id.menu_select_edit || id == R.id.menu_select_send || id == R.id.menu_select_contract || id == R.id.menu_select_other) {
                // 選択モード時のファイル移動

                if (id == R.id.menu_select_edit) {
                    // The target letter replaces the start of the file name: the new name is this
                    // letter followed by what StringHelper.substringFrom(fileName, 2) returns, in
                    // the same directory.
                    prefix = "e";
                } else if (id == R.id.menu_select_send) {
                    prefix = "s";
                } else if (id == R.id.menu_select_contract) {
                    prefix = "c";
                } else {
                    prefix = "o";
                }

                // ファイルを移動する
                TaskAdapter taskAdapter = (TaskAdapter) listView.getAdapter();
                boolean errorFlag = false;
                // Walks from the last row to the first, because removing a row shifts every later
                // index; going backwards keeps the indices still to visit valid.
                for (int i = taskAdapter.getCount() - 1; i >= 0; i--) {
                    Task item = taskAdapter.getItem(i);
                    if (item.checked) {
                        File srcFile = new File(DataStore.getDataDir() + "/" + item.fileName);
                        File dstFile = new File(DataStore.getDataDir() + "/" + prefix + StringHelper.substringFrom(item.fileName, 2));
                        // renameTo is tried only if the source exists. A file that fails keeps its
                        // row and its check, so the user can retry, and the error is reported once
                        // after the loop.
                        if (!srcFile.exists() || !srcFile.renameTo(dstFile)) {
                            // ALERT表示
                            errorFlag = true;
                        } else {
                            taskAdapter.remove(item);
                        }
                    }
                }

                // Refreshes the list once after the batch, since several rows may have been
                // removed.
                taskAdapter.notifyDataSetChanged();

                if (errorFlag) {
                    MessageHelper.showToast("ERROR : 一部の書類の移動に失敗しました", false, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception ignored) {}
    }


    /**
     * 指定した状態の書類一覧を表示する
     *
     * @param situation タブ番号(0〜3)
     */
    private void showSituation(int situation) {
        // All four tabs are reset to the inactive background before one is highlighted. A
        // situation outside 0 to 3 highlights the "other" button.
        editButton.setBackgroundResource(R.drawable.tab_button_bg_d);
        sendButton.setBackgroundResource(R.drawable.tab_button_bg_d);
        contractButton.setBackgroundResource(R.drawable.tab_button_bg_d);
        otherButton.setBackgroundResource(R.drawable.tab_button_bg_d);
        Button activeButton = otherButton;
        switch (situation) {
        case 0:
            activeButton = editButton;
            break;
        case 1:
            activeButton = sendButton;
            break;
        case 2:
            activeButton = contractButton;
            break;
        case 3:
            activeButton = otherButton;
            break;
        default:
            break;
        }
        activeButton.setBackgroundResource(R.drawable.tab_button_bg_e);

        // 一覧を生成
        List<Task> taskList = new ArrayList<Task>();

        File docDir = new File(DataStore.getDataDir());
        // Concatenating with "" turns the element of DataStore.filePrefixes into a String,
        // whatever its type, so it can be used with startsWith below.
        final String prefix = DataStore.filePrefixes[situation] + "";
        boolean empty = true;
        // If the directory is missing, or listFiles returns null, empty stays true and the list
        // adapter is cleared.
        if (docDir.exists()) {
            File[] docFiles = docDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // Keeps only names that both end in ".ejs" and start with the tab's prefix.
                    return filename.endsWith(".ejs") && filename.startsWith(prefix);
                }
            });

            if (docFiles != null) {
                for (int i = 0; i < docFiles.length; i++) {
                    // Skips directories whose names happen to match the filter.
                    if (!docFiles[i].isFile()) {
                        continue;
                    }

                    try {
                        // Only the file name is stored; the null title tells getView to load the
                        // document the first time the row is drawn.
                        Task task = new Task();
                        task.fileName = docFiles[i].getName();
                        taskList.add(task);
                    } catch (Exception ignored) {}
                }

                // 降順に並び変える
                Comparator<Task> c = new Comparator<Task>() {

                    @Override
                    public int compare(Task lhs, Task rhs) {
                        // The operands are swapped to give descending order: with names "xa.ejs"
                        // and "xb.ejs", "xb.ejs" sorts first.
                        return rhs.fileName.compareTo(lhs.fileName);
                    }
                };

                TaskAdapter taskAdapter = new TaskAdapter(getActivity(), 0, taskList);
                taskAdapter.sort(c);
                listView.setAdapter(taskAdapter);
                // An adapter with zero rows still counts as not empty, so later getAdapter casts
                // see an adapter rather than null.
                empty = false;
            }
        }

        if (empty) {
            listView.setAdapter(null);
        }

        // Stored only after the list is built, so the F2 handler and the select menu read the tab
        // that is actually shown.
        tabIndex = situation;

        // Focus moves to the first row only when fewer than 200 ms have passed since
        // DialogHelper.startTime and the list has rows.
        if (System.currentTimeMillis() - DialogHelper.startTime < 200 && listView.getCount() > 0) {
            DialogHelper.requestFocusNow(listView);
            try {
                if (listView.getCount() > 0) {
                    listView.setSelection(0);
                }
            } catch (Exception ignored) {}
        }
    }


    /**
     * 選択モードの切り替え
     *
     * @param on true:ON/false:OFF
     * @param clear true:全アイテムの選択を解除する
     */
    private void setSelectMode(boolean on, boolean clear) {
        // Besides the flag, this toggles the select toolbar and the activity's action button; row
        // checkboxes follow selectMode the next time the rows are redrawn.
        selectMode = on;

        if (clear) {
            // 選択を全解除
            TaskAdapter adapter = (TaskAdapter) listView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Task task = adapter.getItem(i);
                task.checked = false;
            }
            // Redraws every row so that the unchecked state and the checkbox visibility for the
            // new mode appear.
            adapter.notifyDataSetChanged();
        }

        // The action button is GONE in select mode and INVISIBLE otherwise; neither value makes it
        // visible here.
        MainActivity.setActionButtonVisible(selectMode ? View.GONE : View.INVISIBLE);
        // Shows the select toolbar (select all, move, delete) only in select mode.
        rootView.findViewById(R.id.layout_select).setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }


    /**
     * アクティビティに公開するインターフェース
     *
     */
    public interface OnFragmentInteractionListener {
    }


    /**
     * A host activity that does not implement OnFragmentInteractionListener makes attach fail with
     * a RuntimeException. A context that is not an Activity is accepted without a check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
            if (activity instanceof OnFragmentInteractionListener) {
                listener = (OnFragmentInteractionListener) activity;
            } else {
                throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the framework to call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            title = getArguments().getString("param");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the tasklist menu with the activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.tasklist, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(title);

        rootView = inflater.inflate(R.layout.fragment_tasklist, container, false);

        // Runs before the buttons and the list are bound, so it starts with select mode off and
        // clear = false.
        setSelectMode(false, false);
        editButton = rootView.findViewById(R.id.bt_situation_edit);
        sendButton = rootView.findViewById(R.id.bt_situation_send);
        contractButton = rootView.findViewById(R.id.bt_situation_contract);
        otherButton = rootView.findViewById(R.id.bt_situation_other);
        listView = rootView.findViewById(R.id.tasklist_listView);

        // キーリスナーの登録
        MainActivity.keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // This listener is stored statically on MainActivity and bound to each focusable
                // view below; onDestroyView clears it again.
                int action = event.getAction();
                int repeat = event.getRepeatCount();

                boolean control = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;

                // A null view is treated as the list, so the list-only key branches can still
                // match.
                if (v == null) {
                    v = listView;
                }

                // Back is consumed only in select mode, and only on its first ACTION_DOWN, where
                // it leaves the mode and clears all checks. Otherwise false lets the activity
                // handle Back.
                if (DialogHelper.isBackKey(keyCode)) {
                    // 戻る

                    if (selectMode) {
                        if (action == KeyEvent.ACTION_DOWN && repeat == 0) {
                            setSelectMode(false, true);
                            return true;
                        }
                    }
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && selectMode && v == listView) {
                    // 選択(リストアイテムのチェック操作)

                    if (action == KeyEvent.ACTION_DOWN && repeat == 0) {
                        // When no row is selected, getSelectedItem returns null and the exception
                        // is swallowed, so Enter does nothing.
                        try {
                            // Enterキーでリストアイテムのチェックを切り替える
                            ((Task) listView.getSelectedItem()).checked = !((Task) listView.getSelectedItem()).checked;
                            ((TaskAdapter) listView.getAdapter()).notifyDataSetChanged();
                        } catch (Exception ignored) {}
                    }

                    // Both the down and the up events are consumed, so Enter in select mode never
                    // reaches the list's own click handling.
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_F10 && control && v == listView) {
                    // メニュー

                    if (action == KeyEvent.ACTION_UP && repeat == 0) {
                        // リストアイテムでのメニュー表示のみサポートする
                        ListView list = (ListView) v;
                        // The child index is the position relative to the first visible row: with
                        // row 12 selected and row 10 at the top, child 2 is used. An off-screen
                        // row gives null and no menu.
                        int selectedPos = list.getSelectedItemPosition();
                        View itemView = list.getChildAt(selectedPos - list.getFirstVisiblePosition());
                        if (itemView != null) showTaskMenu(itemView, selectedPos);
                    }

                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_F1) {
                    // 新規作成

                    if (action == KeyEvent.ACTION_UP && repeat == 0) {
                        // An empty file name opens the estimate screen for a new document, as the
                        // options menu "new" item does.
                        MainActivity.showEstimates("", false);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_F2) {
                    // 次のタブ

                    if (action == KeyEvent.ACTION_UP && repeat == 0) {
                        // Cycles 0 → 1 → 2 → 3 → 0 on each key release.
                        tabIndex++;
                        if (tabIndex > 3) {
                            tabIndex = 0;
                        }

                        showSituation(tabIndex);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && v == listView) {
                    // 削除

                    if (action == KeyEvent.ACTION_UP && repeat == 0) {
                        // リストアイテムのメニュー[削除]と同じ動作
                        ListView list = (ListView) v;
                        // A position of -1 means no row is selected, and then nothing is deleted.
                        if (list.getSelectedItemPosition() >= 0) {
                            handleMenuAction(R.id.menu_task_delete, (Task) list.getSelectedItem());
                        }
                    }
                    return true;
                }

                // Any other key goes to DialogHelper for focus movement among the views in
                // situationFocusIds.
                return DialogHelper.handleNavigationKey(v, keyCode, event, DialogHelper.situationFocusIds, 0, 0, 0);
            }
        };

        // Records the most recently focused view in the static DialogHelper.focusedView.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DialogHelper.focusedView = v;
                }
            }
        };

        // Each view in situationFocusIds gets the shared key listener and the focus recorder.
        for (int i = 0; i < DialogHelper.situationFocusIds.length; i++) {
            DialogHelper.bindKeyAndFocus(rootView.findViewById(DialogHelper.situationFocusIds[i]), MainActivity.keyListener, focusListener);
        }

        // タブボタン：クリック

        View.OnClickListener clickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An unknown button id falls back to tab 0.
                int situation = 0;
                switch (v.getId()) {
                case R.id.bt_situation_edit:
                    situation = 0;
                    break;
                case R.id.bt_situation_send:
                    situation = 1;
                    break;
                case R.id.bt_situation_contract:
                    situation = 2;
                    break;
                case R.id.bt_situation_other:
                    situation = 3;
                    break;
                default:
                    break;
                }

                showSituation(situation);
            }
        };

        editButton.setOnClickListener(clickHandler);
        sendButton.setOnClickListener(clickHandler);
        contractButton.setOnClickListener(clickHandler);
        otherButton.setOnClickListener(clickHandler);

        rootView.findViewById(R.id.bt_select_select).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 全選択/全解除

                // 選択アイテムは１つでもあれば＝＞選択済みとみなす
                TaskAdapter adapter = (TaskAdapter) listView.getAdapter();
                // Toggles select-all: if any row is checked, every row is cleared; if none is,
                // every row is checked. With 3 rows and 1 checked, all 3 end up unchecked.
                boolean newState = true;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).checked) {
                        newState = false;
                        break;
                    }
                }

                // 全て上書きする
                for (int i = 0; i < adapter.getCount(); i++) {
                    Task task = adapter.getItem(i);
                    task.checked = newState;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // 選択モード移動ボタン：クリック
        rootView.findViewById(R.id.bt_select_move).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The move menu opens only when at least one row is checked; otherwise a toast
                // says nothing is selected.
                if (hasCheckedItems()) {
                    showSelectMenu(v);
                } else {
                    MessageHelper.showToast("書類が選択されていません", true, Toast.LENGTH_SHORT);
                }
            }
        });

        // 選択モード削除ボタン：クリック
        rootView.findViewById(R.id.bt_select_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hasCheckedItems()) {
                    // Batch delete, confirmed once for all checked rows.
                    final AlertDialog dialog = MessageHelper.createAlertBuilder(getActivity(), null, "選択している書類を削除しますか？", -1)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton("削除する", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TaskAdapter taskAdapter = (TaskAdapter) listView.getAdapter();
                                boolean errorFlag = false;
                                // Runs backwards for the same reason as the move loop: removed
                                // rows must not shift the indices still to visit. Rows whose file
                                // could not be deleted stay checked.
                                for (int i = taskAdapter.getCount() - 1; i >= 0; i--) {
                                    Task task = taskAdapter.getItem(i);
                                    if (task.checked) {
                                        File file = new File(DataStore.getDataDir() + "/" + task.fileName);
                                        if (!file.exists() || !file.delete()) {
                                            // ALERT表示
                                            errorFlag = true;
                                        } else {
                                            taskAdapter.remove(task);
                                        }
                                    }
                                }

                                taskAdapter.notifyDataSetChanged();

                                if (errorFlag) {
                                    MessageHelper.showToast("ERROR : 一部の書類の削除に失敗しました", false, Toast.LENGTH_SHORT);
                                }
                            }
                        }).show();
                    // Key handling for this dialog is the same as for the single-delete dialog.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                            return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
                        }
                    });
                } else {
                    MessageHelper.showToast("書類が選択されていません", true, Toast.LENGTH_SHORT);
                }
            }
        });

        // リストアイテム：長押し

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Both paths return true, which stops a long press from also firing a click. In
                // select mode the long press is simply ignored.
                if (selectMode) {
                    return true;
                } else {
                    showTaskMenu(view, position);
                    return true;
                }
            }

        });

        // リストアイテム：クリック

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectMode) {
                    // 選択モード

                    CheckBox check = view.findViewById(R.id.ti_check);
                    // Flipping the checkbox fires the listener set in getView, which writes the
                    // new state into that row's Task.
                    check.setChecked(!check.isChecked());
                } else {
                    // リストアイテムを選択したときの動作＝＞更新モードに入る
                    TaskAdapter adapter = (TaskAdapter) listView.getAdapter();
                    // Outside select mode a tap opens the document for editing, passing false,
                    // whereas the copy menu passes true.
                    Task task = adapter.getItem(position);

                    MainActivity.showEstimates(task.fileName, false);
                }
            }
        });

        // 書類一覧の初期表示
        showSituation(tabIndex);

        // The view returned already shows the list for the stored tabIndex.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter and drops the view references. Clearing the static key listener
        // stops MainActivity from routing keys to views that no longer exist.
        listView.setAdapter(null);
        listView = null;
        rootView = null;
        MainActivity.keyListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Resource ids used in a switch trigger a lint warning when they are not compile-time
     * constants, which this annotation silences.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_new:
            // 新規作成

            MainActivity.showEstimates("", false);
            return true;
        // Two confirmation dialogs must both be accepted before any copy is attempted.
        case R.id.action_datacopy:
            // Android 10→11に移行したときの過去データコピー

            MessageHelper.createAlertBuilder(AppActivity.getInstance(), null, "Android" + new String(new char[] {49,49}) + "以降のバージョンのセキュリティ機能に対応するためデータの保存先が変更されています。過去のデータをコピーするには \"次\" を選択してください。", -1)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("次", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the explanation dialog before the confirmation dialog opens.
                        dialog.dismiss();

                        MessageHelper.createAlertBuilder(AppActivity.getInstance(), null, "過去データをコピーしますか？\n(同一名の書類や設定データが存在する場合は上書きされます)", -1)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton("コピーする", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The list is reloaded only after a successful copy. When
                                    // oldDataExists is false, no message is shown.
                                    if (MainActivity.oldDataExists()) {
                                        String message;
                                        // The return value of createMoveFlag decides success or
                                        // failure. On success the settings are reloaded before the
                                        // current tab is rebuilt, so the list reflects the copied
                                        // files.
                                        if (MainActivity.createMoveFlag()) {
                                            MainActivity.initSettings();
                                            showSituation(tabIndex);
                                            message = "過去データのコピーが完了しました。";
                                        } else {
                                            message = "ERROR: 過去データのコピーに失敗しました。";
                                        }
                                        // One message reports either success or failure.
                                        MessageHelper.showCancelableMessage(AppActivity.getInstance(), message, false);
                                    }
                                }
                            }).show();
                    }
                }).show();
            return true;
        case R.id.action_rebuild:
            // 再構築

            MainActivity.confirmRebuild();
            return true;
        case R.id.action_backup:
            // バックアップ・リストア

            DropboxActivity.launch(backupCallback);
            return true;
        case R.id.action_pdf_list:
            // PDF一覧

            PDFListActivity.start();
            return true;
        default:
            return false;
        }
    }


    /**
     * Builds list rows from the task_item layout. The resource id passed to the constructor is not
     * used, because getView inflates the row itself.
     */
    private class TaskAdapter extends ArrayAdapter<Task> {

        private LayoutInflater inflater;

        public TaskAdapter(Context context, int resource, List<Task> orders) {
            super(context, resource, orders);
            // The inflater comes from the context given at construction, which is the fragment's
            // activity.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused; only a new row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.task_item, null);
            }

            final Task task = getItem(position);

            // 選択チェックボックス
            CheckBox check = view.findViewById(R.id.ti_check);
            // The listener is replaced before setChecked runs. On a recycled row the old listener
            // still points to the previous row's Task, so setting the state first would write this
            // row's state into that Task.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    task.checked = isChecked;
                }
            });
            check.setChecked(task.checked);
            // Checkbox visibility follows selectMode each time the row is drawn.
            check.setVisibility(selectMode ? View.VISIBLE : View.GONE);

            // タイトル
            TextView title = view.findViewById(R.id.ti_title);
            // Each Task loads its document only once, the first time it is drawn; later redraws
            // reuse the stored text.
            if (task.title == null) {
                DataStore.Document doc = DataStore.loadDocument(task.fileName, true);
                task.title = doc.title;
                task.mode = doc.formName;
                // The two customer fields are joined and trimmed, then a space and the trimmed
                // honorific are appended: "A", "B" and "X" give "A B X".
                task.customer = (doc.customer1 + " " + doc.customer2).trim() + " " + doc.honorific.trim();
                // Combines the date, the number and the form name with its extension removed,
                // using StringHelper.joinNonEmpty twice.
                task.date = StringHelper.joinNonEmpty(StringHelper.joinNonEmpty(doc.date, doc.number), DialogHelper.stripExtension(doc.formName));

                // A title that is blank after trimming is shown as "<no title>".
                if (task.title.trim().length() == 0) {
                    task.title = "<no title>";
                }
                // A file name containing "(conflict" gets a duplicate marker in front of its
                // title.
                if (task.fileName.indexOf("(conflict") >= 0) {
                    task.title = "【重複】" + task.title;
                }
            }
            title.setText(task.title);

            // モード(見積、契約等)
            TextView mode = view.findViewById(R.id.ti_mode);
            // The text before the full-width "｜" in the form name is the document type. A position
            // of 0 or -1 (no text before it, or no separator) gives "不明" shown in grey.
            int pos = task.mode.indexOf("｜");
            String color = "";
            String modeText = "不明";
            if (pos > 0) {
                modeText = StringHelper.left(task.mode, pos);
                mode.setText(modeText);
                // Picks the badge colour from the type: "見積" gives #3333AA, so a mode of "見積｜A"
                // shows "見積" on blue; any type not listed gets #d27212.
                color = modeText.equals("見積") ? "#3333AA" : modeText.equals("納品") ? "#338033" :
                    modeText.equals("請求") || modeText.equals("納請") ? "#993333" : modeText.equals("経費") ? "#999900" : "#d27212";
            } else {
                mode.setText("不明");
                color = "#999999";
            }
            // Every branch above sets color, so parseColor always gets a "#RRGGBB" string.
            mode.setBackgroundColor(Color.parseColor(color));

            // 得意先
            TextView customer = view.findViewById(R.id.ti_customer);
            customer.setText(task.customer);

            // 日付
            TextView date = view.findViewById(R.id.ti_date);
            date.setText(task.date);

            return view;
        }
    }
}
