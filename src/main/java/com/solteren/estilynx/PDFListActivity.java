/*
 * Lists the PDF files in the documents directory, newest first, and lets the user view, open,
 * send, rename or delete one through a popup menu, or check several in select mode and delete or
 * share them together. loadItems builds one PdfItem per file and binds the list to a
 * PdfListAdapter. Later actions rebuild each file path from the documents directory, the item's
 * name and ".pdf". The selectMode flag is shared by the activity and the adapter: it decides
 * whether a row tap toggles its check box or opens the popup, and whether check boxes and the
 * select-mode button bar are visible.
 */
package com.solteren.estilynx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

//---------------------------------------------------------------------------
// PDFファイルリスト
//---------------------------------------------------------------------------
public class PDFListActivity extends androidx.appcompat.app.AppCompatActivity
							 implements AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener {


	/**
	 * Holds the PdfListAdapter set by loadItems, or no adapter when there are no PDFs or the
	 * directory is missing.
	 */
	private ListView listView;					// 一覧リスト
	/**
	 * When true, row taps toggle checks instead of opening the popup; PdfListAdapter.getView also
	 * reads it to show or hide each row's check box.
	 */
	private boolean selectMode = false;			// 選択モードフラグ
	/**
	 * Row tapped in normal mode, kept so onMenuItemClick knows which file the popup refers to.
	 */
	private int selectedPosition = -1;			// リストで選択された要素


	//---------------------------------------------------------------------------
	// 選択モードを設定
	//---------------------------------------------------------------------------
	private void setSelectMode(boolean enabled, boolean clearChecks) {

		// clearChecks=true clears every item's check and redraws the rows. onCreate passes false because
		// no adapter is attached yet at that point.
		selectMode = enabled;
		if (clearChecks) {
			PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Objects.requireNonNull(adapter.getItem(i)).checked = false;
			}
			adapter.notifyDataSetChanged();
		}
		// Only the button bar is switched here; row check boxes follow selectMode when the rows
		// are next drawn.
		findViewById(R.id.layout_pl_select).setVisibility(selectMode ? View.VISIBLE : View.GONE);

	}//setSelectMode

	//---------------------------------------------------------------------------
	// ファイルがチェックされているか調べる
	//---------------------------------------------------------------------------
	private boolean hasCheckedItems() {
		// Returns true at the first checked item; an empty list gives false.
		PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (Objects.requireNonNull(adapter.getItem(i)).checked) {
				return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------
	// ファイルの削除
	//---------------------------------------------------------------------------
	private void confirmDeleteFile(final Activity activity, String filePath, final int position) {

		//--------------<<< 確認ダイアログ >>>--------------
		final File file = new File(filePath);
		AlertDialog.Builder builder = MessageHelper.createAlertBuilder(this, null
									, "『" + file.getName() + "』を削除しますか？", -1);
		builder.setNegativeButton(android.R.string.cancel, null);
		// The file and position are captured when the dialog is built. On confirmation, a
		// successful delete removes the adapter item at that position; a failed one leaves the
		// list unchanged and shows an error.
		builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//-----<<< ファイルの削除 >>>-----
				if (file.delete()) {
					//-----<<< 成功 >>>-----
					PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
					adapter.remove(adapter.getItem(position));
					adapter.notifyDataSetChanged();
					//<<< 成功 >>>-----
				} else {
					//-----<<< 失敗 >>>-----
					MessageHelper.showCancelableMessage(activity, "ERROR: ファイルの削除に失敗しました", true);
					//<<< 失敗 >>>-----
				}
				//<<< ファイルの削除 >>>-----
			}
		});
		builder.show();
		//<<< 確認ダイアログ >>>--------------

	}//confirmDeleteFile
	


	//---------------------------------------------------------------------------
	// PDFファイルリストの作成
	//---------------------------------------------------------------------------
	private void loadItems() {


		File dir;										// PDFファイルのディレクトリ
		ArrayList<PdfItem> itemList;					// PDFファイルの情報のリスト
		PdfListAdapter adapter;							// ListView のアダプター
		File[] files;									// PDFファイルの集合
		PdfItem item;									// ListView に追加する要素
		SimpleDateFormat dateFormat;					// 日時はフォーマットして表示
		Comparator<PdfItem> comparator;					// ファイルを日時でソート


		//--------------PDFファイルディレクトリの取得と確認
		dir = new File(DataStore.getDocumentsDir());
		// A missing directory and a directory with no matching files both leave the list with no
		// adapter.
		if (dir.exists()) {
			//--------------PDFファイルリストを取得
			files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Only regular files whose names end in ".pdf" are kept, so a directory named
					// "x.pdf" is skipped; the match is case-sensitive, so "X.PDF" is skipped too.
					return (filename.endsWith(".pdf") && new File(dir.getAbsolutePath() + "/" + filename).isFile());
				}
			});
			//--------------PDFファイルが存在する場合はリストを作成
			if (files != null && files.length > 0) {
				//--------------PDFファイルのリストを作成
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				itemList = new ArrayList<>();
				for (File pdfFile : files) {
					item = new PdfItem();
					// Asks for the name minus 4 characters, the length of the ".pdf" the filter
					// requires, so "quote.pdf" gives "quote".
					item.name = StringHelper.left(pdfFile.getName(), pdfFile.getName().length() - 4);
					// The modification time is kept only as formatted text; Locale.US keeps the
					// digits and separators fixed whatever the device locale.
					item.date = dateFormat.format(new Date(pdfFile.lastModified()));
					itemList.add(item);
				}
				//--------------リストを更新日の降順にソート
				comparator = new Comparator<PdfItem>() {
					@Override
					public int compare(PdfItem item1, PdfItem item2) {
						// The zero-padded "yyyy-MM-dd HH:mm" text runs from largest unit to
						// smallest, so string order is time order; e.g. a stamp ending "09:05"
						// sorts before one ending "10:00" on the same day. Putting item2 first
						// gives newest first, and files changed in the same minute compare equal.
						return item2.date.compareTo(item1.date);
					}
				};
				adapter = new PdfListAdapter(this, 0, itemList);
				// Sorting through the adapter reorders the wrapped list before the ListView
				// receives it.
				adapter.sort(comparator);
				listView.setAdapter(adapter);
			//--------------PDFファイルが存在しない場合
			} else {
				listView.setAdapter(null);
			}
		//--------------エラーの場合（ディレクトリが存在しない）
		} else {
			listView.setAdapter(null);
		}
		
	}//loadItems

	//---------------------------------------------------------------------------
	// ファイル名の変更
	//---------------------------------------------------------------------------
	private void showRenameDialog(final String formName, final int position) {

		//--------------<<< ダイアログの準備 >>>--------------
		final EditText editText;									// 新しいファイル名の入力欄

		// The inflater comes from AppActivity's instance; if it is null, no dialog is shown at
		// all.
		LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// xml の読み込みとダイアログの設定
			final View view = inflater.inflate(R.layout.number_dialog, null);
			editText = view.findViewById(R.id.number_dialog_edit);
			editText.setHint(null);
			// The current name, without ".pdf", is pre-filled for editing.
			DialogHelper.setTextAndFocusEnd(editText, formName);
			//--------------<<< ダイアログの表示 >>>--------------
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage("名前の変更").setView(view);
			dlg.setNegativeButton(android.R.string.cancel, null);
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// invalidName marks a forbidden character or a blank name. The "." is rejected too,
					// because ".pdf" is always appended to the name.
					Boolean invalidName;
					// showLong is passed as true to every error toast below.
					Boolean showLong;
					invalidName = false;
					showLong = true;
					//--------------エラーチェック
					if (StringHelper.contains(editText.getText().toString(), "/")
							|| StringHelper.contains(editText.getText().toString(), "\\")
							|| StringHelper.contains(editText.getText().toString(), ".")
							|| StringHelper.contains(editText.getText().toString(), "?")
							|| StringHelper.contains(editText.getText().toString(), "*")
							|| StringHelper.trimFullWidth(editText.getText().toString()).length() == 0)
						invalidName = true;
					// The entered name is trimmed with trimFullWidth for both the target path and
					// the list entry.
					File fileSrc = new File(DataStore.getDocumentsDir() + "/" + formName + ".pdf");
					File fileDst = new File(DataStore.getDocumentsDir() + "/" + StringHelper.trimFullWidth(editText.getText().toString()) + ".pdf");
					// An existing target is reported before the character check. Each error
					// reopens the dialog with the original name and position, so the user can try
					// again; e.g. renaming "a" to "b" while "b.pdf" exists keeps "a.pdf" and shows
					// the dialog again.
					if (fileDst.exists()) {
						MessageHelper.showToast("ERROR: 同名のファイルが存在します", showLong, Toast.LENGTH_SHORT);
						showRenameDialog(formName, position);
					} else if (invalidName) {
						MessageHelper.showToast("ERROR: ファイル名に使用できない文字が含まれています", showLong, Toast.LENGTH_SHORT);
						showRenameDialog(formName, position);
					} else {
						//--------------リネームの実行
						if (fileSrc.renameTo(fileDst)) {
							//--------------成功したらリストを変更
							PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
							// The row is renamed in place, so it keeps its position and date
							// without reloading the list.
							Objects.requireNonNull(adapter.getItem(position)).name = StringHelper.trimFullWidth(editText.getText().toString());
							adapter.notifyDataSetChanged();
							//--------------失敗したらダイアログを再表示
						} else {
							// A failed rename also reopens the dialog with the original name.
							MessageHelper.showToast("ERROR: ファイル名に使用できない文字が含まれています", showLong, Toast.LENGTH_SHORT);
							showRenameDialog(formName, position);
						}
					}
				}
			});
			dlg.show();
		}
		//<<< ダイアログの表示 >>>--------------

	}//showRenameDialog
	


	//---------------------------------------------------------------------------
	// このアクティビティを開始
	//---------------------------------------------------------------------------
	public static void start() {
		// Starts from AppActivity.getInstance(), so callers need no Context of their own.
		Intent intent = new Intent(AppActivity.getInstance(), PDFListActivity.class);
		AppActivity.getInstance().startActivity(intent);
	}

	//---------------------------------------------------------------------------
	// 戻るキー
	//---------------------------------------------------------------------------
	@Override
	public void onBackPressed() {

		//--------------選択モードの場合は、選択モードを解除
		if (selectMode) {
			// Leaving select mode also clears every check, so the next select mode starts with
			// nothing checked.
			setSelectMode(false, true);
		//--------------選択モードでなければ、このActivityを終了
		} else {
			finish();
		}

	}//onBackPressed

	//---------------------------------------------------------------------------
	/**
	 * 画面の生成
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//--------------<<< window >>>--------------
		setContentView(R.layout.activity_pdf_list);							// xml設定
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//<<< window >>>--------------

		//--------------<<< actionBar >>>--------------
		try {
			// A NullPointerException while setting up the toolbar is caught, so the list still
			// opens without a title.
			Toolbar toolbar = findViewById(R.id.pdf_list_toolbar);
			setSupportActionBar(toolbar);				// ツールバーをアクションバーに設定
			androidx.appcompat.app.ActionBar acBar = getSupportActionBar();
			if (acBar != null) {					// 操作バーの取得に成功した場合
				acBar.setDisplayHomeAsUpEnabled(true);					// アクションバーにホームボタンを追加
				acBar.setTitle("PDFファイル一覧");		// アクションバーにタイトルを追加
			}
		} catch(NullPointerException ignored) {
		}
		//<<< actionBar >>>--------------

		//--------------キーリスナーを無効化
		MainActivity.keyListener = null;

		//--------------<<< main >>>--------------
		listView = findViewById(R.id.pdf_list_listView);	// ListView の取得
		listView.setOnItemClickListener(this);				// アイテムクリックのリスナーを設定

		// Kept for the anonymous listeners below, where this would refer to the listener object.
		final PDFListActivity activity = this;

		//--------------[全選択・解除]ボタン
		findViewById(R.id.bt_pl_select).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//--------------<<< チェックが入っている項目があるかを確認 >>>--------------
										boolean checked = true;
										// The button toggles all checks: if any item is checked,
										// all are cleared, otherwise all are set. With 3 items and
										// 1 checked, all 3 end unchecked, and a second press
										// checks all 3.
										PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
										for (int i = 0; i < adapter.getCount(); i++) {
											if (Objects.requireNonNull(adapter.getItem(i)).checked) {
												checked = false;
												break;
											}
										}
										//<<< チェックが入っている項目があるかを確認 >>>--------------

										//--------------<<< チェックを切り替え >>>--------------
										for (int i = 0; i < adapter.getCount(); i++) {
											Objects.requireNonNull(adapter.getItem(i)).checked = checked;
										}
										adapter.notifyDataSetChanged();
										//<<< チェックを切り替え >>>--------------
									}
								}
		);//bt_pl_select.onClick
		//--------------[選択削除]ボタン
		findViewById(R.id.bt_pl_delete).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//--------------[チェックが入っている場合]
										if (hasCheckedItems()) {
											//--------------<<< 確認ダイアログ >>>--------------
											AlertDialog.Builder builder = MessageHelper.createAlertBuilder(activity, null, "選択しているファイルを削除しますか？", -1);
											builder.setNegativeButton(android.R.string.cancel, null);
											builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													boolean error = false;
													//-----<<< ファイルの削除 >>>-----
													PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
													// Walks backward so removing an item does not shift
													// positions still to be visited; a file that is
													// missing or fails to delete stays in the list and
													// sets error.
													for (int i = adapter.getCount() - 1; i >= 0; i--) {
														PdfItem item = adapter.getItem(i);
														if (item != null && item.checked) {
															File file = new File(DataStore.getDocumentsDir() + "/" + item.name + ".pdf");
															if (file.exists() && file.delete()) {
																//-----<<< 成功 >>>-----
																adapter.remove(item);
																//<<< 成功 >>>-----
															} else {
																//-----<<< 失敗 >>>-----
																error = true;
																//<<< 失敗 >>>-----
															}
														}
													}//for
													// A single notify after the loop redraws once for
													// all removals; the error toast appears only if some
													// delete failed.
													adapter.notifyDataSetChanged();		// Listの更新を通知
													//<<< ファイルの削除 >>>-----
													if (error)
														MessageHelper.showToast("ERROR: 一部のファイルの削除に失敗しました", false, Toast.LENGTH_SHORT);
												}
											});
											builder.show();
											//<<< 確認ダイアログ >>>--------------
										//--------------[チェックが入っていない場合]
										} else {
											MessageHelper.showToast("ファイルが選択されていません", true, Toast.LENGTH_SHORT);
										}
									}
								}
		);//bt_pl_delete.onClick
		//--------------[ファイルを共有]ボタン
		findViewById(R.id.bt_pl_send).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//--------------[チェックが入っている場合]
										if (hasCheckedItems()) {
											String cachePath = "";
											//-----<<< チェックが入っている項目を全て取得 >>>-----
											PdfListAdapter adapter = (PdfListAdapter) listView.getAdapter();
											ArrayList<Uri> fileUris = new ArrayList<>();
											// Each checked file is copied into the cache directory
											// and shared from there through the FileProvider
											// authority packageName + ".provider"; a file whose
											// copy fails is left out, and the rest are still
											// shared.
											for (int i = adapter.getCount() - 1; i >= 0; i--) {
												PdfItem item = adapter.getItem(i);
												if (item != null && item.checked) {
													String filePath = DataStore.getDocumentsDir() + "/" + item.name + ".pdf";
													cachePath = DataStore.getCacheDir() + "/" + item.name + ".pdf";
													if (!FileUtils.copyFile(filePath, cachePath)) {
														cachePath = "";
													}
													if (!cachePath.equals("")) {
														fileUris.add(FileProvider.getUriForFile(
																AppActivity.getInstance()
																, AppActivity.getInstance().getPackageName() + ".provider"
																, new File(cachePath)
														));
													}
												}
											}
											//-----<<< 共有インテントを開く >>>-----
											Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);	// Sending
											sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
											sendIntent.setType("application/pdf");
											sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	// 一時的に付与
											// The chooser lets the user pick the receiving app
											// each time.
											activity.startActivity(Intent.createChooser(sendIntent, "選択したファイルを共有"));
											//<<< 共有インテントを開く >>>-----
										//--------------[チェックが入っていない場合]
										} else {
											MessageHelper.showToast("ファイルが選択されていません", true, Toast.LENGTH_SHORT);
										}
									}
								}
		);//bt_pl_send.onClick
		//<<< main >>>--------------

		setSelectMode(false, false);		// 選択モードの初期化
		// Loading last means the rows are first drawn with selectMode already false, so their
		// check boxes start hidden.
		loadItems();						// ListView の読み込み

	}//onCreate

	//---------------------------------------------------------------------------
	// アイテムクリックのリスナー
	//---------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		//--------------<<< 選択モードの場合、チェックを切り替え >>>--------------
		if (selectMode) {
			// Toggling the row's check box fires the listener set in getView, which writes the new
			// state into the item's checked field.
			CheckBox checkBox = view.findViewById(R.id.pl_check);
			checkBox.setChecked(!checkBox.isChecked());		// 選択されたファイルの Checkbox の状態を切り替え
		//<<< 選択モードの場合、チェックを切り替え >>>--------------

		//--------------<<< 通常モードの場合 >>>--------------
		} else {
			if (position >= 0) {
				// Kept for onMenuItemClick, which runs later when a menu entry is chosen.
				selectedPosition = position;
				PopupMenu popupMenu = new PopupMenu(this, view);
				popupMenu.getMenuInflater().inflate(R.menu.pdf_list, popupMenu.getMenu());
				popupMenu.show();
				popupMenu.setOnMenuItemClickListener(this);
			}
		}
		//<<< 通常モードの場合 >>>--------------

	}//onItemClick

	//---------------------------------------------------------------------------
	// PopupMenuのクリックリスナー
	//---------------------------------------------------------------------------
	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onMenuItemClick(MenuItem item) {

		// Reads the item at the position saved by onItemClick; every menu action works on that one
		// file, its path rebuilt from the name.
		String fileName = ((PdfItem)listView.getItemAtPosition(selectedPosition)).name;	// ファイル名
		String filePath = DataStore.getDocumentsDir() + "/" + fileName + ".pdf";								// ファイルパス
		switch(item.getItemId()) {
			case R.id.menu_pdf_list_check:		// 選択モード
				// Entering select mode clears any earlier checks.
				setSelectMode(true, true);
				break;
			case R.id.menu_pdf_list_delete:		// 削除
				confirmDeleteFile(this, filePath, selectedPosition);
				break;
			case R.id.menu_pdf_list_send:		// 送信
				// Only Send passes the file name; View and Open pass an empty string.
				DataStore.launchPdfAction(DataStore.PdfAction.Send, filePath, fileName, false);
				break;
			case R.id.menu_pdf_list_view:		// 表示
				DataStore.launchPdfAction(DataStore.PdfAction.View, filePath, "", false);
				break;
			case R.id.menu_pdf_list_open:		// 開く
				DataStore.launchPdfAction(DataStore.PdfAction.Open, filePath, "", false);
				break;
			case R.id.menu_pdf_list_rename:		// 名前の変更
				showRenameDialog(fileName, selectedPosition);
				break;
		}
		return true;

	}//onMenuItemClick

	//---------------------------------------------------------------------------
	// タイトルバーの戻るボタン
	//---------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Same as the back key: leaves select mode first and finishes only outside it.
				onBackPressed();				// 戻るキーと同じ処理
				return true;
		}
		return super.onOptionsItemSelected(item);

	}//onOptionsItemSelected

	//---------------------------------------------------------------------------
	// ＰＤＦアイテム情報
	//---------------------------------------------------------------------------
	public static class PdfItem {
		/**
		 * Name without the ".pdf" suffix; paths are rebuilt as documents dir + "/" + name +
		 * ".pdf".
		 */
		public String name;						// ＰＤＦファイル名
		/**
		 * Formatted "yyyy-MM-dd HH:mm" text, also the sort key.
		 */
		public String date;						// 更新日時
		/**
		 * Kept in the data rather than the row view, so checks survive row recycling while
		 * scrolling.
		 */
		public boolean checked = false;			// ファイル選択フラグ
	}//PdfItem
	
	//---------------------------------------------------------------------------
	// ＰＤＦアイテムリストアダプター
	//---------------------------------------------------------------------------
	private class PdfListAdapter
			extends ArrayAdapter<PdfItem> {

		private final LayoutInflater inflater;

		//--------------コンストラクタ
		public PdfListAdapter(Context context, int textViewResourceId,
							  List<PdfItem> ItemList) {
			// loadItems passes 0 as the resource id; the overridden getView inflates its own row
			// layout and never calls the base version.
			super(context, textViewResourceId, ItemList);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			//--------------<<< convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る >>>--------------
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.pdflist_item, null);
			}
			//<<< convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る >>>--------------

			//--------------<<< 要素が取得できた場合、R.layout.pdflist_itemで作成した雛形にデータをバインド >>>--------------
			final PdfItem item = getItem(position);
			// A null item leaves the inflated or recycled row as it is.
			if(item != null) {
				//--------------<<< チェックボックスの設定 >>>--------------
				CheckBox checkBox = convertView.findViewById(R.id.pl_check);
				// The listener is replaced before setChecked runs: a recycled row still carries
				// the previous item's listener, and setChecked would otherwise write this item's
				// state into that other item. Visibility is then set from selectMode, so a redraw
				// after setSelectMode shows or hides every check box.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						//-----<<< チェック状態をデータに設定 >>>-----
						item.checked = isChecked;
						//<<< チェック状態をデータに設定 >>>-----
					}
				});
				//-----<<< 選択状態の設定 >>>-----
				checkBox.setChecked(item.checked);
				//<<< 選択状態の設定 >>>-----

				//-----<<< チェックボックスの表示/非表示を設定 >>>-----
				checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
				//<<< チェックボックスの表示/非表示を設定 >>>-----
				//<<< チェックボックスの設定 >>>--------------

				//--------------<<< タイトルの設定 >>>--------------
				TextView textView = convertView.findViewById(R.id.pl_title);
				textView.setText(item.name);
				//<<< タイトルの設定 >>>--------------

				//--------------<<< 日時の設定 >>>--------------
				textView = convertView.findViewById(R.id.pl_date);
				textView.setText(item.date);
				//<<< 日時の設定 >>>--------------

			}//if(item != null)
			//<<< 要素が取得できた場合、R.layout.pdflist_itemで作成した雛形にデータをバインド >>>--------------

			return convertView;
		}
		
	}//PdfListAdapter
	

}//PDFListActivity
