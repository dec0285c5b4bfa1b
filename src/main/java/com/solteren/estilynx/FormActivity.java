/*
 * Shows and edits the print settings of one form at a time, chosen in a spinner. onCreate fills
 * the spinner, loads the selected form into the single EstimatePdf held in formData, and copies
 * its values into the screen's text fields and check boxes. saveForm copies the screen back into
 * formData and writes the form's .eov file in the config directory. A selection change saves the
 * form being left before loading the new one, and onStop and onDestroy save the current form
 * again, so selectedIndex must always match the form whose values are on screen.
 */
package com.solteren.estilynx;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

//---------------------------------------------------------------------------
public class FormActivity extends androidx.appcompat.app.AppCompatActivity {

	//--------------<<< 帳票フィールド定義 >>>--------------
	private Spinner spinner;					// 帳票ファイル選択スピナー
	/**
	 * Position of the form whose values are on screen, or -1 when the spinner is empty; the
	 * selection listener compares against it to decide whether to save and reload.
	 */
	private int selectedIndex;					// 選択項目
	/**
	 * One EstimatePdf reused for every form: loadForm refills it and saveForm writes it out, so it
	 * holds whichever form selectedIndex points at.
	 */
	private EstimatePdf formData;				// 帳票フィールド定義データ
	//<<< 帳票フィールド定義 >>>--------------

	//---------------------------------------------------------------------------
	// 戻るキーで画面を閉じる
	//---------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//--------------<<< window >>>--------------
			setContentView(R.layout.activity_form);								// xml設定
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// キーボードを隠すモード
			//<<< window >>>--------------

			//--------------<<< actionBar >>>--------------
			Toolbar toolbar = findViewById(R.id.form_toolbar);
			setSupportActionBar(toolbar);									// ツールバーをアクションバーに設定
			androidx.appcompat.app.ActionBar acBar = getSupportActionBar();		// アクションバーの取得
			acBar.setDisplayHomeAsUpEnabled(true);						// アクションバーにホームボタンを追加
			acBar.setTitle("帳票");				// アクションバーにタイトルを追加
			//<<< actionBar >>>--------------

			//--------------<<< main >>>--------------
			View scrollView = findViewById(R.id.form_scrollView_main);

			DialogHelper.setMargins(scrollView, 0, 0, 0, 0);			// マージン設定

			//--------------フィールド定義データ
			formData = new EstimatePdf();

			//--------------<<< スピナー >>>--------------
			spinner = findViewById(R.id.form_spinner);					// スピナーを取得


			// The configured default form is preselected unless estimates are being shown with a
			// document open, in which case that document's form name wins.
			String defaultName = DataStore.settings.config.formFileName;	// デフォルトの帳票を設定
			//--------------編集済み見積表示中
			if (MainActivity.estimatesShown)
				if (DataStore.currentDocument != null)
					defaultName = DataStore.currentDocument.formName;
			// The position read on the next lines, not defaultName itself, decides which form is
			// loaded first.
			DialogHelper.fillFormSpinner(spinner, defaultName, 0);

			//--------------スピナーの設定
			selectedIndex = (spinner.getCount() == 0 ? -1 : spinner.getSelectedItemPosition());		// スピナーの選択位置を取得
			// An empty spinner gives -1, so no form is loaded and the form-file error is shown;
			// with -1 stored, the listener below will not try to save a form on the next change.
			if (selectedIndex >= 0) {
				loadForm(spinner.getSelectedItem().toString());				// フォームを読み込む
			} else {
				//--------------<<< 帳票ファイルが見つからなかった場合、エラーにする >>>--------------
				MainActivity.showFormFileError(this);
				//<<< 帳票ファイルが見つからなかった場合、エラーにする >>>--------------
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (selectedIndex != position) {
						if (selectedIndex >= 0) {
							saveForm(spinner.getItemAtPosition(selectedIndex).toString());
						}
						if (position >= 0) {
							loadForm(spinner.getItemAtPosition(position).toString());
						}
						//--------------選択位置の保存
						selectedIndex = position;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Because selectedIndex already holds the current position, the callback a Spinner
			// delivers for its initial selection matches it and does nothing. A real change saves
			// the old form's screen values to its .eov before loading the new one; e.g. moving
			// from position 0 to 2 saves item 0, loads item 2, then stores 2.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (selectedIndex != position) {
						// 選択項目が変更されている場合フォームの保存と読み込みを実行
						if (selectedIndex >= 0) {
							saveForm(spinner.getItemAtPosition(selectedIndex).toString());		// フォームの保存
						}
						if (position >= 0) {
							loadForm(spinner.getItemAtPosition(position).toString());	// フォームの読み込み
						}
						selectedIndex = position;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			//<<< スピナー >>>--------------

			//--------------<<< 各テキスト等の処理 >>>--------------

			View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Every key goes to DialogHelper together with the focusable ids, the spinner,
					// the page-1 X field and the scroll view; returning true consumes the key.
					return DialogHelper.handleNavigationKey(v, keyCode, event, DialogHelper.formFocusIds, R.id.form_spinner, R.id.form_page1_x, R.id.form_scrollView_main);	// キー操作の処理
				}
			};
			View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// DialogHelper.focusedView is static and shared across screens; onDestroy
						// sets it back to null so it stops referring to this activity's views.
						DialogHelper.focusedView = v;				// フォーカスを取得した View を記憶
					}
				}
			};
			// Every id in formFocusIds gets the same key and focus listeners.
			for (int i = 0; i < DialogHelper.formFocusIds.length; i++) {
				DialogHelper.bindKeyAndFocus(findViewById(DialogHelper.formFocusIds[i]), keyListener, focusChangeListener);
			}

			// Initial focus goes to the page-1 X field, the same id passed to the key handler
			// above.
			DialogHelper.requestFocusNow(findViewById(R.id.form_page1_x));
			//<<< 各テキスト等の処理 >>>--------------
			//<<< main >>>--------------

		} catch (Exception e) {
			// A screen that failed to set up closes at once, and onDestroy then saves nothing.
			e.printStackTrace();
			Toast.makeText(this, "ERROR : 帳票設定を開けませんでした", Toast.LENGTH_SHORT).show();
			spinner = null;
			finish();
		}
	}//onCreate

	//---------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();

		//--------------<<< スピナーの後処理 >>>--------------
		if (spinner != null && spinner.getSelectedItemPosition() >= 0)
			saveForm(spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString());		// フォームの保存
		// The adapter is detached only after the save above, which still reads the selected item
		// through it.
		if (spinner != null) spinner.setAdapter(null);		// アダプタを無効化
		spinner = null;
		//<<< スピナーの後処理 >>>--------------

		formData = null;

		//--------------記憶しているビューにフォーカスを設定
		DialogHelper.focusedView = null;		// このアクティビティのビューを手放す
		// Focus returns to the view last clicked on the screen underneath.
		DialogHelper.requestFocusNow(DialogHelper.lastClickedView);

	}//onDestroy

	//---------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// タイトルバーの戻るボタン
				finish();
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	//---------------------------------------------------------------------------
	@Override
	public void onStop() {
		super.onStop();

		// Saving on every stop keeps the .eov file current even if the process is killed before
		// onDestroy runs.
		if (spinner.getSelectedItemPosition() >= 0)
			saveForm(spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString());		// フォームの保存

	}//onStop

	//---------------------------------------------------------------------------
	// フォームの読み込み
	//---------------------------------------------------------------------------
	private void loadForm(String formName) {

		//--------------マスタデータに帳票情報ファイルを読み込ませる
		formData.resetState();										// ファイル読み込みの前に状態をリセット
		// The .efm template is read first and its colour definitions cleared before saveState; the
		// .eov file is then read into the same object, so the screen shows the state after both
		// reads. For formName "A" the reads are resolveFormPath("A.efm"), then getConfDir() +
		// "/A.eov".
		formData.loadTemplateFile(DataStore.resolveFormPath(formName + ".efm"));	// マスタデータ（efmファイル）を読み込む
		formData.colorDefs.clear();								// 色定義を削除
		formData.saveState();									// 初期状態を保持しておく

		//--------------編集データに帳票情報ファイルを読み込ませる
		formData.loadTemplateFile(DataStore.getConfDir() + "/" + formName + ".eov");// 編集データ（eovファイル）を読み込む

		//--------------編集データを画面に表示
		((EditText)findViewById(R.id.form_page1_x)).setText(String.valueOf(formData.page1AdjustX));
		((EditText)findViewById(R.id.form_page1_y)).setText(String.valueOf(formData.page1AdjustY));
		//--------------2ページ目を含む場合
		if (formData.page2Items.size() != 0) {
			((EditText)findViewById(R.id.form_page2_x)).setText(String.valueOf(formData.page2AdjustX));
			((EditText)findViewById(R.id.form_page2_y)).setText(String.valueOf(formData.page2AdjustY));
		}
		((CheckBox)findViewById(R.id.form_brank_price)).setChecked(formData.brankPrice);
		((CheckBox)findViewById(R.id.form_brank_zero)).setChecked(formData.brankZero);
		((CheckBox)findViewById(R.id.form_next_page)).setChecked(formData.nextPage);
		((EditText)findViewById(R.id.form_next_page_text)).setText(formData.nextPageText);
		((CheckBox)findViewById(R.id.form_margin_below)).setChecked(formData.marginBelow);
		((EditText)findViewById(R.id.form_margin_below_text)).setText(formData.marginBelowText);

		//--------------2ページ目を含まない場合
		if (formData.page2Items.size() == 0) {
			// The same views serve every form, so the page-2 layout must be hidden or shown again
			// on each load, and the page-1 label switches between plain and "first page" wording.
			findViewById(R.id.form_page2＿layout).setVisibility(View.GONE);
			((TextView)findViewById(R.id.form_page1＿text)).setText("印刷開始位置");
		//--------------2ページ目を含む場合
		} else {
			findViewById(R.id.form_page2＿layout).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.form_page1＿text)).setText("印刷開始位置 (先頭ページ)");
		}

	}//loadForm
	//---------------------------------------------------------------------------
	// フォームの保存
	//---------------------------------------------------------------------------
	private void saveForm(String formName) {

		//--------------編集データを画面から読み込む
		formData.page1AdjustX = StringHelper.parseFloat(((EditText)findViewById(R.id.form_page1_x)).getText().toString());
		// StringHelper.parseFloat turns each offset field's text into the float stored in
		// formData; all values are read from the screen before the single .eov write at the end.
		formData.page1AdjustY = StringHelper.parseFloat(((EditText)findViewById(R.id.form_page1_y)).getText().toString());
		//--------------2ページ目を含む場合
		if (formData.page2Items.size() != 0) {
			// Page-2 offsets are read only for forms with page-2 items, as in loadForm; otherwise
			// formData keeps the page-2 values it read from the files.
			formData.page2AdjustX = StringHelper.parseFloat(((EditText)findViewById(R.id.form_page2_x)).getText().toString());
			formData.page2AdjustY = StringHelper.parseFloat(((EditText)findViewById(R.id.form_page2_y)).getText().toString());
		}
		formData.brankPrice = ((CheckBox)findViewById(R.id.form_brank_price)).isChecked();
		formData.brankZero = ((CheckBox)findViewById(R.id.form_brank_zero)).isChecked();
		formData.nextPage = ((CheckBox)findViewById(R.id.form_next_page)).isChecked();
		formData.nextPageText = ((EditText)findViewById(R.id.form_next_page_text)).getText().toString();
		formData.marginBelow = ((CheckBox)findViewById(R.id.form_margin_below)).isChecked();
		formData.marginBelowText = ((EditText)findViewById(R.id.form_margin_below_text)).getText().toString();

		//--------------編集データの保存
		formData.saveTemplateFile(DataStore.getConfDir() + "/" + formName + ".eov");

	}//saveForm

}//FormActivity
