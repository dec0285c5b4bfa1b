/*
 * Lets the user create or edit one document held in DataStore.currentDocument, on two pages: a
 * scrolling header form and a list of spec lines with running totals. onCreateView wires the
 * listeners. fillFields then loads the document into the widgets, and loadForm reads the selected
 * form file plus an optional .eov overlay to decide which rows show and with what labels and
 * defaults. The list adapter is built over the document's specs list, and readFieldsInto copies
 * the widgets back before totals, PDF actions and saves. cleanupDraft saves on pause, on view
 * destruction and before copy or new; the saved flag stops repeat saves until onResume clears it.
 * Drag reordering is shared by the list's touch listener, a per-row grip listener and a background
 * ScrollThread that posts its work to the UI thread.
 */
package com.solteren.estilynx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.print.PrintHelper;

import com.solteren.estilynx.DataStore.Customer;
import com.solteren.estilynx.DataStore.Document;
import com.solteren.estilynx.DataStore.SpecLine;
import com.solteren.estilynx.DialogHelper.CustomerViewFactory;
import com.solteren.estilynx.DialogHelper.FormField;
import com.solteren.estilynx.DialogHelper.FormFields;
import com.solteren.estilynx.DialogHelper.HighlightSpinnerAdapter;
import com.solteren.estilynx.DialogHelper.ProductSaveListener;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for creating or editing a document.
 */
public class EstimateFragment extends Fragment
{
	/**
	 * Set in onAttach from the host activity. Attaching to an activity that does not implement
	 * FragmentListener throws instead.
	 */
	private FragmentListener listener;
	/**
	 * Read from the "filename" argument and passed with copy to MainActivity.loadCurrentDocument.
	 * onCreateView calls length() on it, so the argument must be present. An empty name selects
	 * the creation title.
	 */
	private String fileName;
	/**
	 * True when the loaded document is to be edited as a duplicate; like an empty fileName, it
	 * also selects the creation title.
	 */
	private boolean copy = false;
	/**
	 * Nulled in onDestroyView. Every method that looks up widgets, including readFieldsInto and
	 * therefore cleanupDraft, needs this to be non-null when it runs.
	 */
	private View rootView = null;
	
	/**
	 * While true, rows show checkboxes, a tap toggles a row's checkbox, long press opens no menu,
	 * Enter toggles the selected row and the back key leaves the mode.
	 */
	private boolean selectMode = false;
	/**
	 * True once cleanupDraft has returned true; while it is set, cleanupDraft skips saving.
	 * onResume clears it so that the next pause saves again.
	 */
	private boolean saved = false;
	
	/**
	 * Built over DataStore.currentDocument.specs, so add, insert and remove through it change the
	 * list that updateTotals recalculates from.
	 */
	private EstimateItemAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Each tab has two buttons; showTab always gives both buttons of a tab the same background.
	 */
	private Button estiButton1;
	private Button estiButton2;
	private Button specButton1;
	private Button specButton2;
	
	// 項目ドラッグ用
	private class ScrollThread extends Thread
	{
		/**
		 * The Handler is created when ScrollThread is constructed, which is in startScrollTask on
		 * the UI thread. It is therefore bound to the main looper, and the posted runnable may
		 * touch listView and adapter.
		 */
		Handler handler = new Handler();
		@Override
		public void run() {
			// The loop ends when an interrupt arrives during sleep and raises
			// InterruptedException, or when interrupted() sees the flag between iterations.
			// stopScrollTask relies on this to end the thread.
			while (!interrupted()) {
				// 指定間隔でスクロールを行う
				try{
					handler.post(new Runnable() {@Override
						public void run()  {
							int start, now, sub;
							// Zero in either coordinate means no touch is in progress, because
							// ACTION_UP resets both to 0. A touch exactly at y 0 is therefore
							// treated as no touch.
							if (touchStartY != 0 && touchY != 0) {
								// Positive when the finger has moved up since the touch began. For
								// example, a start at 300 and a current y of 120 gives 180, which
								// passes the 5-pixel threshold.
								start = touchStartY - touchY;
								// 指が5ピクセルを超えて動いたら並び替えを行う
								if (Math.abs(start) > 5) {
									// Hit-tests at x 0 and the finger's height. A negative result
									// (no row there) leaves the order unchanged, and the move
									// applies only when the finger is over a different row.
									now = listView.pointToPosition(0, touchY);
									if (now >= 0 && now != dragPosition) {
										sub = dragPosition;
										dragPosition = now;
										adapter.remove(dragItem);
										adapter.insert(dragItem, dragPosition);
									}
									// リストの上端・下端付近ではスクロールする
									sub = listView.getHeight() / 8;
									int subPx = 0;
									// The first visible child's top is 0 or negative when that row
									// is partly scrolled off. Adding the step to it keeps the
									// current offset instead of snapping the row to the edge.
									if (listView.getChildCount() > 0) {
										subPx = listView.getChildAt(0).getTop();
									}
									int scroll = 0;
									// Scrolls only toward the direction the finger has travelled.
									// Example: touchY 80 is within the 100-pixel top zone and
									// start is positive, so scroll becomes 40.
									if (touchY <= sub && start > 0) {
										scroll = 40;
									} else if ((touchY >= listView.getHeight() - sub) && start < 0) {
										scroll = -40;
									}
									if (scroll != 0) {
										now = listView.getFirstVisiblePosition();
										// Re-anchoring the first visible row 40 pixels lower shows
										// earlier rows; a step of -40 pushes it up and shows later
										// rows.
										listView.setSelectionFromTop(now, subPx + scroll);
									}
								}
							}
        	    		}
					});
					// drag中はスクロールの一定時間間隔を短くする
					if (dragging && touchStartY != 0) {
						Thread.sleep(50);
					} else {
						Thread.sleep(500);
					}
				} catch(InterruptedException e) {
				    break;
				} catch (Exception e) {
					// nothing.
				}
			}
		}
	}
	/**
	 * At most one thread runs, because startScrollTask stops any earlier one before creating
	 * another.
	 */
	private ScrollThread scrollTask = null;
	/**
	 * The adapter paints the row whose item equals this one grey; it is null when no drag is
	 * active.
	 */
	private SpecLine dragItem = null;
	private int touchStartY = 0;
	private int touchY = 0;
	/**
	 * Between startDrag and stopDrag. While false the list's touch listener returns false, so
	 * normal scrolling and clicks are unaffected.
	 */
	private boolean dragEnabled = false;
	/**
	 * Reset to -1 on each drag start so that the first move over any row performs a remove and
	 * insert.
	 */
	private int dragPosition = -1;
	/**
	 * Set by the grip's touch listener on down and up. The list's touch listener consumes moves
	 * only while it is true.
	 */
	private Boolean dragging = false;

	
	// 項目編集完了時のコールバック
	private ProductSaveListener itemListener = new ProductSaveListener() {@Override
		public void onProductSave(SpecLine item, int position, Boolean isNew) {
			// Receives the product dialog's result. A negative position appends, isNew with a
			// position inserts before that row, and otherwise the row at position is overwritten.
			// The dialog's item is always copied, never stored.
			SpecLine line;
			if (position < 0) {
				// 新規項目として一覧の末尾に追加する
				line = new SpecLine();
				line.copyFrom(item);
				adapter.add(line);
				adapter.notifyDataSetChanged();

				// 新規追加した項目にフォーカスを当てる
				try {
					// The scroll to the new row runs only when the adapter has rows. getPosition
					// looks the line up by equals, and any failure just leaves the scroll position
					// alone.
					int pos = adapter.getCount();
					if (pos > 0) {
						pos = adapter.getPosition(line);
						listView.setSelection(pos);
					}
				} catch (Exception e) {
					// nothing.
				}
			} else {
				// 既存項目として更新または挿入する
				if (!isNew) {
					// 既存データを更新する
					line = adapter.getItem(position);
					// Updating in place keeps the same SpecLine object in the specs list, so
					// anything holding a reference to it sees the new values.
					line.copyFrom(item);
				} else {
					// 新規の項目を元データの直前に挿入する
					line = new SpecLine();
					line.copyFrom(item);
					// The new line takes the given index and the original moves down one, e.g.
					// inserting at 2 puts the original at 3.
					adapter.insert(line, position);
				}
				adapter.notifyDataSetChanged();
			}
			// 明細合計の再計算
            updateTotals();
        }
    };
    

	/** 項目チェックボックスがオンになっている項目があればtrue を返す */
	private boolean hasSelectedItem(boolean toast)
	{
		// Stops at the first checked line. The toast is shown only when nothing is checked and the
		// caller asked for it.
		boolean result = false;
	    ArrayAdapter<SpecLine> adapter = (EstimateItemAdapter)listView.getAdapter();
	    for (int i = 0; i < adapter.getCount(); i++) {
	        SpecLine item = adapter.getItem(i);
	        if (item.selected) {
	        	result = true;
	            break;
	        }
	    }
	    if (!result && toast) {
			MessageHelper.showToast("項目が選択されていません", true, Toast.LENGTH_SHORT);
	    }
	    return result;
	}
	

	/** データをダイアログの項目にセットする */
	private void fillFields()
	{
		// This must run first, because every value below is read from the
		// DataStore.currentDocument that this call loads. onCreateView also builds the list
		// adapter from its specs afterwards.
		MainActivity.loadCurrentDocument(fileName, copy);

		// 設定された値を各項目にセットする
		((EditText)rootView.findViewById(R.id.estimate_title_edit)).setText(DataStore.currentDocument.title);
		((EditText)rootView.findViewById(R.id.estimate_customer1_edit)).setText(DataStore.currentDocument.customer1);
		((EditText)rootView.findViewById(R.id.estimate_customer2_edit)).setText(DataStore.currentDocument.customer2);
		((EditText)rootView.findViewById(R.id.estimate_honorific_edit)).setText(DataStore.currentDocument.honorific);
		((EditText)rootView.findViewById(R.id.estimate_addr1_edit)).setText(DataStore.currentDocument.address1);
		((EditText)rootView.findViewById(R.id.estimate_addr2_edit)).setText(DataStore.currentDocument.address2);
		((EditText)rootView.findViewById(R.id.estimate_tel_edit)).setText(DataStore.currentDocument.tel);
		((EditText)rootView.findViewById(R.id.estimate_date_edit)).setText(DataStore.currentDocument.date);
		((EditText)rootView.findViewById(R.id.estimate_tax_edit)).setText(StringHelper.intToString(DataStore.currentDocument.taxRate));
		((EditText)rootView.findViewById(R.id.estimate_person_edit)).setText(DataStore.currentDocument.person);
		((EditText)rootView.findViewById(R.id.estimate_number_edit)).setText(DataStore.currentDocument.number);
		((EditText)rootView.findViewById(R.id.estimate_item1_edit)).setText(DataStore.currentDocument.itemLine1);
		((EditText)rootView.findViewById(R.id.estimate_item2_edit)).setText(DataStore.currentDocument.itemLine2);
		((EditText)rootView.findViewById(R.id.estimate_item3_edit)).setText(DataStore.currentDocument.itemLine3);
		((EditText)rootView.findViewById(R.id.estimate_item4_edit)).setText(DataStore.currentDocument.itemLine4);
		((EditText)rootView.findViewById(R.id.estimate_item5_edit)).setText(DataStore.currentDocument.itemLine5);
		((EditText)rootView.findViewById(R.id.estimate_item6_edit)).setText(DataStore.currentDocument.itemLine6);
		((EditText)rootView.findViewById(R.id.estimate_item7_edit)).setText(DataStore.currentDocument.itemLine7);
		((EditText)rootView.findViewById(R.id.estimate_item8_edit)).setText(DataStore.currentDocument.itemLine8);
		((EditText)rootView.findViewById(R.id.estimate_multiline_edit)).setText(DataStore.currentDocument.multiline);
		((EditText)rootView.findViewById(R.id.estimate_description_edit)).setText(DataStore.currentDocument.description);
		((EditText)rootView.findViewById(R.id.estimate_memo_edit)).setText(DataStore.currentDocument.memo);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_state_spinner), DataStore.currentDocument.prefixIndex);
		Spinner spinner = rootView.findViewById(R.id.estimate_form_spinner);
		// The form position is chosen in order: the document's own form name, then the configured
		// default form, then the first entry. Example: if neither name is listed, position 0 is
		// selected.
		if (spinner.getCount() > 0) {
			int pos = -1;
			HighlightSpinnerAdapter adapter = (HighlightSpinnerAdapter)spinner.getAdapter();
			pos = adapter.getPosition(DialogHelper.stripExtension(DataStore.currentDocument.formName));
			if (pos < 0) {
				pos = adapter.getPosition(DialogHelper.stripExtension(DataStore.settings.config.formFileName));
			}
			if (pos < 0) { pos = 0; } 
			DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_form_spinner), pos);
		}
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_tax_spinner), DataStore.currentDocument.taxMode);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_round_scale_spinner), DataStore.currentDocument.roundScale);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_round_total_spinner), DataStore.currentDocument.roundTotal);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_round_tax_spinner), DataStore.currentDocument.roundTax);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_stamp_person_spinner), DataStore.currentDocument.stamp1);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_stamp_auth_spinner), DataStore.currentDocument.stamp2);
		DialogHelper.setSpinnerIfValid(rootView.findViewById(R.id.estimate_stamp_company_spinner), DataStore.currentDocument.companySeal);
	}
    
	/** スクロールページが表示されているかを返す */
	private boolean isScrollPageShown()
	{
		// スクロールページ、明細ページのどちらが表示されているか判断する
		return (rootView.findViewById(R.id.estimate_scroll_linear).isShown());
	}
    

	/**
	 * The argument keys here must match the ones onCreate reads.
	 */
	public static EstimateFragment newInstance(String fileName, boolean copy) {
		EstimateFragment fragment = new EstimateFragment();
		Bundle args = new Bundle();
		args.putString("filename", fileName);
		args.putBoolean("copy", copy);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!(activity instanceof FragmentListener)) {
				throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
			}
			listener = (FragmentListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu would not be invoked and the estimates menu would
		// not appear.
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			fileName = getArguments().getString("filename");
			copy = getArguments().getBoolean("copy");
		}
		// Cleared here so that only settings changes made after creation trigger the reload in
		// onResume.
		SettingActivity.modified = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a pause has saved and set the flag, coming back re-arms saving for the next pause.
		saved = false;
		// 設定が変更されていればフォーマットを再取り込みする
		if (SettingActivity.modified) {
			loadForm(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// After a successful cleanupDraft, later saves are skipped until saved is cleared again on
		// resume.
		saved = cleanupDraft();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView =
			inflater.inflate(R.layout.fragment_estimate, container, false);
		DialogHelper.setMargins(rootView.findViewById(R.id.estimate_scroll_linear), 0, 0, 0, 0);
		MainActivity.setActionButtonVisible(View.GONE);

		// Length zero is the new-document case; a null fileName would throw here.
		String title = (copy || fileName.length() == 0) ? "書類の作成" : "書類の編集";
		getActivity().setTitle(title);

		estiButton1 = rootView.findViewById(R.id.estimate_esti_button1);
		estiButton2 = rootView.findViewById(R.id.estimate_esti_button2);
		specButton1 = rootView.findViewById(R.id.estimate_specification_button1);
		specButton2 = rootView.findViewById(R.id.estimate_specification_button2);
		listView = rootView.findViewById(R.id.estimate_listView);

		// 明細選択モードを解除した状態で表示する
		setSelectMode(false, false);
		
		// キーイベントを処理するリスナー
		View.OnKeyListener keyListener = MainActivity.keyListener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
				int repeat = event.getRepeatCount();
				boolean ctrlKey = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
				if (v == null) {
					return false;
				}
				if (DialogHelper.isBackKey(keyCode)) {
					// 明細を選択しているときは戻るキーで選択モードを解除する
					if (selectMode && action == KeyEvent.ACTION_DOWN && repeat == 0) {
						setSelectMode(false, true);
						return true;
					}
					return false;
				}else if (keyCode == KeyEvent.KEYCODE_ENTER && selectMode && v == listView) {
					// 明細選択ページの明細でエンターキーが押されたときは項目を選択／非選択する
					if (action == KeyEvent.ACTION_DOWN && repeat == 0) {
						try {
							// With no selected row, getSelectedItem returns null and the cast
							// throws; the catch turns that into no action.
							boolean b = !((SpecLine)listView.getSelectedItem()).selected;
							((SpecLine)listView.getSelectedItem()).selected = b;
							((EstimateItemAdapter)listView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e) {
							// nothing.
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_F10 && ctrlKey && v == listView) {
					// 明細ページの明細でCtrl+F10 が押されたときは明細メニューを表示する
					if (action == KeyEvent.ACTION_UP && repeat == 0) {
						// Converts the adapter position into a child index by subtracting the
						// first visible position. With no selection pos is -1, and showItemMenu
						// ignores negative positions.
						int pos = listView.getSelectedItemPosition();
						showItemMenu(listView.getChildAt(pos - listView.getFirstVisiblePosition()), pos);
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_F1) {
					// F1 が押されたときは明細の追加または項目の選択画面を開く
					if (action == KeyEvent.ACTION_UP && repeat == 0) {
						// The decision depends on which page is visible. On the list page F1 acts
						// like the add button; on the header page it opens the picker for the
						// focused field through handleFieldClick.
						if (!isScrollPageShown()) {
							if (DialogHelper.acceptKeyPress()) {
								// 明細ページを表示しているとき
								handleFieldClick(R.id.estimate_specification_add_button);
							}
						} else {
							if (DialogHelper.acceptKeyPress()) {
								// 見積作成ページを表示しているとき
								handleFieldClick(v.getId());
							}
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_F2) {
					// F2 が押されたときはページ表示を切り換える
					if (action == KeyEvent.ACTION_UP && repeat == 0) {
						if (DialogHelper.acceptKeyPress()) {
							showTab(!isScrollPageShown());
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_F3) {
					// F3 が押されたときはPDF画面を表示する
					if (action == KeyEvent.ACTION_UP && repeat == 0) {
						if (DialogHelper.acceptKeyPress()) {
							// Copies the widgets into the document first so that the preview
							// reflects unsaved input. Unlike the menu path, this skips the
							// issue-date check.
							readFieldsInto(DataStore.currentDocument);
							handlePdfAction(R.id.action_view_pdf);
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && v == listView) {
					// Del キーでの明細削除
					int pos = listView.getSelectedItemPosition();
					// The position is captured when the key is released; the confirm button later
					// removes whatever row is at that index and recalculates the totals.
					if (action == KeyEvent.ACTION_UP && repeat == 0 && pos >= 0) {
						SpecLine item = (SpecLine)listView.getSelectedItem();
						AlertDialog dialog = 
						MessageHelper.createAlertBuilder(getActivity(), null, "『" + item.productName + "』 を削除しますか？", -1)
								  		 .setNegativeButton(android.R.string.cancel, null)
								  		 .setPositiveButton("削除する", new DialogInterface.OnClickListener()
								  		 {
								  			public void onClick(DialogInterface dialog, int which) {
			    								try {
													adapter.remove(adapter.getItem(pos));
													adapter.notifyDataSetChanged();
													updateTotals();
	    								} catch (Exception e) {
	    									// nothing.
	    								}
			    							}
								  		 })
								  		 .show();
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
								return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
							}
						});
					}
					return true;
				} else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && ctrlKey && v == listView) {
					// 明細ページの明細でCtrl+UP または Ctrl+DOWN が押されたときは明細を移動する
					int pos = listView.getSelectedItemPosition();
					// There is no repeat check, so holding Ctrl with an arrow key moves the line
					// one step per auto-repeat.
					if (action == KeyEvent.ACTION_DOWN && pos >= 0) {
						try {
							int now = -1;
							if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
								// UP キーの場合
								if (pos > 0) {
									now = pos - 1;
								}
							} else {
								// DOWN キーの場合
								if(pos < listView.getCount() - 1) {
									now = pos + 1;
								}
							}
							if (now >= 0) {
								int px = pos - listView.getFirstVisiblePosition();
								int top = listView.getChildAt(px).getTop();
								int bottom = listView.getChildAt(px).getBottom();
								// The step is the row's pixel height plus 3. The row's new top
								// keeps it at the same visual place relative to its neighbour.
								int movePx = bottom - top + 3;
								if (now > pos) {
									top += movePx;
									bottom += movePx;
								} else {
									top -= movePx;
									bottom -= movePx;
								}
								// 画面外まで移動しないようにする
								if (top < 0) {
									top = 0;
								}
								if (bottom > listView.getHeight()) {
									top = listView.getHeight() - movePx;
								}
								// 明細を入れ替える
								SpecLine item = adapter.getItem(pos);
								adapter.remove(item);
	    		        		adapter.insert(item, now);
								adapter.notifyDataSetChanged();
								listView.setSelectionFromTop(now, top);
							}
						} catch (Exception e) {
							// nothing
						}
					}
					return true;
				} else {
					// フォーカス移動処理をサブルーチンに任せる
					return DialogHelper.handleNavigationKey(v, keyCode, event, DialogHelper.estimateFocusIds, R.id.estimate_esti_button1, R.id.estimate_title_edit, R.id.estimate_scroll_linear);
				}
			}
		};
		
		// フォーカス移動が発生したときのリスナー
		View.OnFocusChangeListener focusListener =
				new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Records the last focused view in a shared static for other helpers to read.
					DialogHelper.focusedView = v;
				}
			}
		};

		// フォーカス移動対象のViewにリスナーをセットする
		for (int i = 0; i < DialogHelper.estimateFocusIds.length; i++) {
			// Only the views listed in estimateFocusIds receive the key and focus listeners; other
			// views use default key handling.
			DialogHelper.bindKeyAndFocus(rootView.findViewById(DialogHelper.estimateFocusIds[i]), keyListener, focusListener);
		}

		// 項目をタップしたときの処理
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v がタップされたときの処理
				handleFieldClick(v.getId());
			}
		};

		// 各fieldの「選択ボタン」をつける
		rootView.findViewById(R.id.estimate_title_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_customer_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_honorific_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_person_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_date_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item1_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item2_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item3_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item4_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item5_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item6_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item7_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_item8_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_multiline_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_description_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_memo_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_number_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.estimate_specification_add_button).setOnClickListener(clickListener);

		// スピンナーを準備する
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_state_spinner), DataStore.statusLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_tax_spinner), DataStore.taxLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_round_scale_spinner), DataStore.decimalLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_round_total_spinner), DataStore.roundingLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_round_tax_spinner), DataStore.roundingLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_stamp_person_spinner), DataStore.usageLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_stamp_auth_spinner), DataStore.usageLabels);
		DialogHelper.fillSpinner(rootView.findViewById(R.id.estimate_stamp_company_spinner), DataStore.usageLabels);
		Spinner formSpinner = rootView.findViewById(R.id.estimate_form_spinner);
		// The third argument sizes the list as one entry plus one per favourite form.
		DialogHelper.fillFormSpinner(formSpinner, DataStore.settings.config.formFileName, 1 + DataStore.settings.favorites.size());
		((Switch)rootView.findViewById(R.id.estimate_no_print_switch)).setChecked(DataStore.settings.config.noPrint);
		
		// 項目選択画面、全て選択ボタンをタップしたときの処理
		rootView.findViewById(R.id.estimate_select_select).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// 選択済みの項目が一つもなければ全選択し、あれば全解除する
				boolean select = true;
			    ArrayAdapter<SpecLine> adapter = (EstimateItemAdapter)listView.getAdapter();
			    for (int i = 0; i < adapter.getCount(); i++) {
			        SpecLine item = adapter.getItem(i);
			        if (item.selected) {
			        	select = false;
			            break;
			        }
			    }
	    		for (int i = 0; i < adapter.getCount(); i++) {
	    			SpecLine item = adapter.getItem(i);
	    			item.selected = select;
	    		}
	    		adapter.notifyDataSetChanged();
			}
		});
		
		// 項目選択画面、単価変更ボタンをタップしたときの処理
		rootView.findViewById(R.id.estimate_select_change_price).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				hasSelectedItem(true);
			}
		});
		
		// 項目選択画面、削除ボタンをタップしたときの処理
		rootView.findViewById(R.id.estimate_select_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (hasSelectedItem(true)) {
					AlertDialog dialog = 
					MessageHelper.createAlertBuilder(getActivity(), null, "選択している項目を削除しますか？", -1)
					  	 		 .setNegativeButton(android.R.string.cancel, null)
					  	 		 .setPositiveButton("削除する", new DialogInterface.OnClickListener()
					  	 		 {
					  	 			@Override
					  	 			public void onClick(DialogInterface dialog, int which) {
					  	 				ArrayAdapter<SpecLine> adapter = (EstimateItemAdapter)listView.getAdapter();
									    // Walking backwards means a removal only shifts indices
									    // that have already been visited, so no checked line is
									    // skipped.
									    for (int i = adapter.getCount() - 1; i >= 0; i--) {
									        SpecLine item = adapter.getItem(i);
									        if (item.selected) {
									        	adapter.remove(item);
									        }
									    }
					  					adapter.notifyDataSetChanged();
										updateTotals();
										// With no lines left, select mode is closed without
										// clearing because there is nothing to clear; otherwise
										// focus returns to the list.
										if (adapter.getCount() == 0) {
											setSelectMode(false, false);
										} else {
											// 項目全削除時以外はフォーカスを残す
											DialogHelper.requestFocusNow(listView);
										}
					  	 			}
					  	 		 })
					  	 		 .show();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
							return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
						}
					});
				}	
			}
		});
		
		// 項目ページの項目を長押ししたとき
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!selectMode) {
					showItemMenu(view, position);
				}
				// Always returns true so the long press is consumed and the item click does not
				// also fire.
				return true;
			}
			
		});

		// 項目ページの項目をクリックしたとき
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectMode) {
					// Toggling the checkbox fires its change listener in getView, which writes
					// item.selected; the line is not changed directly here.
					CheckBox c = view.findViewById(R.id.ei_check);
					c.setChecked(!c.isChecked());
					
				} else {
					// 既存の項目をタップしたときは項目編集ダイアログを開く
					DialogHelper.openProductDialog(getActivity(), position, false, itemListener);
				}
			}
		});

		// 項目ページの項目をドラッグしたとき
		final ListView lv = listView;
		lv.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event) {
				// Before startDrag and after stopDrag, returning false leaves the list's own
				// scrolling and clicks untouched.
				if (!dragEnabled) {
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Once drag is enabled but before the grip marks dragging, moves are consumed,
					// so the list does not scroll under the finger.
					if (!dragging) {
						return true;
					}
					touchY = (int) event.getY();
					// A zero start means the down event was not seen here, so the first move
					// becomes the reference point that ScrollThread measures from.
					if (touchStartY == 0) {
						touchStartY = touchY;
					}
					int now = lv.pointToPosition((int) event.getX(), (int) event.getY());
					// Reordering follows the finger immediately on each move; ScrollThread repeats
					// the same step so that edge scrolling also reorders.
					if (now >= 0) {
						// 今アイテムをタッチしている
						if (now != dragPosition) {
							int oldPosition = dragPosition;
							dragPosition = now;
							adapter.remove(dragItem);
							adapter.insert(dragItem, dragPosition);
						}
						return true;
					}
					break;
				case MotionEvent.ACTION_UP :
					touchStartY = 0;
					touchY = 0;
					if (dragging) {
						dragging = false;
						stopDrag();
					}
					break;
				// Cancel or outside ends the drag and restores normal row colours, but it leaves
				// the touch coordinates as they are.
				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_OUTSIDE :
					stopDrag();
					return true;
				}
				// Consumes events while dragging so the list does not scroll or click during a
				// reorder.
				return dragging;
			}
		});

		// 見積作成・明細タブをタップしたとき
		View.OnClickListener estiClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean b = true;
				switch (v.getId()) {
				case R.id.estimate_specification_button1:
				case R.id.estimate_specification_button2:
					// The spec buttons set false and then fall through to the break; any other id,
					// including the estimate buttons, shows the header page.
					b = false;
				default:
					break;
				}
				showTab(b);
			}
		};
		estiButton1.setOnClickListener(estiClickListener);
		estiButton2.setOnClickListener(estiClickListener);
		specButton1.setOnClickListener(estiClickListener);
		specButton2.setOnClickListener(estiClickListener);

		// 見積作成画面の税欄のセレクトボックスの選択肢が変わったときの処理
		((Spinner)rootView.findViewById(R.id.estimate_tax_spinner))
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Positions 0 and 3 hide both the rate field and its percent sign; every other
				// position shows them.
				boolean b = position == 0 || position == 3;
				rootView.findViewById(R.id.estimate_tax_edit).setVisibility(b ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_tax_per).setVisibility(b ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// データを読み込み、項目に表示する
		fillFields();
		
		// フォーマットを取り込む
		loadForm(false);
		
		// フォームセレクトボックスの選択
		((Spinner)rootView.findViewById(R.id.estimate_form_spinner))
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				if (position >= 0) {
					// The spinner lists names without extension, so ".efm" is appended before
					// comparing with the stored form name.
					if (!DataStore.currentDocument.formName.equals(adapter.getAdapter().getItem(position) + ".efm")) {
						
						// フォーマットを再取り込みする
						loadForm(true);
						
						// フォーム名を変数に読み込み保存する
						readFormName(DataStore.currentDocument);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 印刷しない項目の表示スイッチの切り替え
		((Switch)rootView.findViewById(R.id.estimate_no_print_switch))
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				// Changes the in-memory global setting. Because the check skips equal values, only
				// a real change triggers a reload.
				if (DataStore.settings.config.noPrint != checked) {
					// 値を更新しフォーマットを再取り込みする
					DataStore.settings.config.noPrint = checked;
					loadForm(false);
				}
			}
		});

		// 項目ページの各項目を設定する
		adapter = new EstimateItemAdapter(getActivity(), 0, DataStore.currentDocument.specs);
		listView.setAdapter(adapter);

		// 見積作成ページを表示する
		showTab(true);

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// 書類を保存する
		saved = cleanupDraft();

		// スクロールタスクの中止
		stopScrollTask();

		// オブジェクトの破棄
		listView.setAdapter(null);
		// Releasing these lets the fragment's old views be collected. Later callbacks that reach
		// rootView or listView would fail after this.
		listView = null;
		adapter = null;
		dragItem = null;
		rootView = null;
		MainActivity.keyListener = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_copy) {
			// 複製
			saved = cleanupDraft();
			MainActivity.showEstimates(DataStore.currentDocument.fileName, true);
			return true;
		} else if (id == R.id.action_new) {
			// 新規作成
			saved = cleanupDraft();
			MainActivity.showEstimates("", false);
			return true;
		} else if (id == R.id.action_view_pdf
				|| id == R.id.action_open_pdf
				|| id == R.id.action_send_pdf
				|| id == R.id.action_save_pdf
				|| id == R.id.action_print)
		{
			// PDF作成
			if (id == R.id.action_print) {
				// Printing is refused on devices without print support before any field is read.
				if (!PrintHelper.systemSupportsPrint()) {
					MessageHelper.showToast("この端末では印刷をサポートしていません", true, Toast.LENGTH_SHORT);
					return true;
				}
			}
			// 発行日が今日の日付かどうかをチェックする
			readFieldsInto(DataStore.currentDocument);
			// The check runs only when the setting asks for it and the current form actually has
			// an issue date field.
			if (DataStore.settings.config.dateCheck && DialogHelper.formFields.issueDate.enabled) {
				int[] ymd = {0, 0, 0};
				EstimatePdf.parseDateTriple(DataStore.currentDocument.date, ymd);
				Calendar now = Calendar.getInstance();
				// parseDateTriple fills year, 1-based month and day, which is why Calendar.MONTH
				// gets one added. Any mismatch, including a date that failed to parse, raises the
				// warning.
				if (ymd[0] != now.get(Calendar.YEAR) ||  
					ymd[1] != now.get(Calendar.MONTH) + 1 ||
					ymd[2] != now.get(Calendar.DAY_OF_MONTH)) 
				{
					final int resId = id;
					AlertDialog dialog =
					MessageHelper.createAlertBuilder(getActivity(), null, "発行日が本日の日付ではありません", -1)
						  		 .setNegativeButton("戻る", null)
						  		 .setPositiveButton("無視する", new DialogInterface.OnClickListener()
						  		 {
						  			@Override
									public void onClick(DialogInterface dialog, int which) {
						  				handlePdfAction(resId);
									}
						  		 })
						  		 .show();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
							return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
						}
					});
					// The action waits here; it runs only if the user chooses to ignore the
					// warning.
					return true;
				}
			}
			handlePdfAction(id);
			return true;
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Inflates with the activity's inflater rather than the one passed in; the result is the
		// same estimates menu.
		getActivity().getMenuInflater().inflate(R.menu.estimates, menu);
	}
	

	/** 選択ボタンやEditTextがタップされたとき */
	private boolean handleFieldClick(int id)
	{
		// Returns true when the id is one of the fields below, so an F1 on a view outside this set
		// does nothing. Button and edit ids of the same field open the same picker.
		if (id == R.id.estimate_title_button ||
			id == R.id.estimate_title_edit)
		{
			// 件名選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.title.defaultValue, 
					rootView.findViewById(R.id.estimate_title_edit));
			return true;

		} else if (id == R.id.estimate_customer_button ||
				   id == R.id.estimate_customer1_edit ||
				   id == R.id.estimate_customer2_edit ||
				   id == R.id.estimate_addr1_edit ||
				   id == R.id.estimate_addr2_edit ||
				   id == R.id.estimate_tel_edit) 
		{
			// 顧客マスタ選択画面
			Customer customer = new Customer();
			// The current customer fields are bundled into a Customer that is passed to the master
			// dialog, and the factory writes the chosen customer back into the same six fields.
			customer.companyName = ((EditText)rootView.findViewById(R.id.estimate_customer1_edit)).getText().toString();
			customer.departmentName = ((EditText)rootView.findViewById(R.id.estimate_customer2_edit)).getText().toString();
			customer.honorific = ((EditText)rootView.findViewById(R.id.estimate_honorific_edit)).getText().toString();
			customer.address1 = ((EditText)rootView.findViewById(R.id.estimate_addr1_edit)).getText().toString();
			customer.address2 = ((EditText)rootView.findViewById(R.id.estimate_addr2_edit)).getText().toString();
			customer.tel = ((EditText)rootView.findViewById(R.id.estimate_tel_edit)).getText().toString();
			DialogHelper.showCustomerMaster(getActivity(), customer, DataStore.loadCustomers(), new CustomerViewFactory() {
				@Override
				public View createView(Customer customer) {
		    		((EditText)rootView.findViewById(R.id.estimate_customer1_edit)).setText(customer.companyName);
		    		((EditText)rootView.findViewById(R.id.estimate_customer2_edit)).setText(customer.departmentName);
		    		((EditText)rootView.findViewById(R.id.estimate_honorific_edit)).setText(customer.honorific);
		    		((EditText)rootView.findViewById(R.id.estimate_addr1_edit)).setText(customer.address1);
		    		((EditText)rootView.findViewById(R.id.estimate_addr2_edit)).setText(customer.address2);
		    		((EditText)rootView.findViewById(R.id.estimate_tel_edit)).setText(customer.tel);
		    		return rootView.findViewById(R.id.estimate_customer1_edit);
				}
			});
			return true;

		} else if (id == R.id.estimate_honorific_button ||
				   id == R.id.estimate_honorific_edit) 
		{
			// 敬称選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.honorific.defaultValue, 
					rootView.findViewById(R.id.estimate_honorific_edit));
			return true;

		} else if (id == R.id.estimate_person_button ||
				   id == R.id.estimate_person_edit)
		{
			// 担当者選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.person.defaultValue, 
					rootView.findViewById(R.id.estimate_person_edit));
			return true;
		
		} else if (id == R.id.estimate_date_button ||
				   id == R.id.estimate_date_edit) 
		{
			// 発行日選択画面
			DialogHelper.openDatePicker(getActivity(), 
					rootView.findViewById(R.id.estimate_date_edit));
			return true;
			
		} else if (id == R.id.estimate_item1_button ||
			       id == R.id.estimate_item1_edit) 
		{
			// 項目1選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item1.defaultValue, 
					rootView.findViewById(R.id.estimate_item1_edit));
			return true;
			
		} else if (id == R.id.estimate_item2_button ||
			       id == R.id.estimate_item2_edit) 
		{
			// 項目2選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item2.defaultValue, 
					rootView.findViewById(R.id.estimate_item2_edit));
			return true;
			
		} else if (id == R.id.estimate_item3_button ||
			       id == R.id.estimate_item3_edit) 
		{
			// 項目3選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item3.defaultValue, 
					rootView.findViewById(R.id.estimate_item3_edit));
			return true;

		} else if (id == R.id.estimate_item4_button ||
			       id == R.id.estimate_item4_edit) 
		{
			// 項目4選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item4.defaultValue, 
					rootView.findViewById(R.id.estimate_item4_edit));
			return true;

		} else if (id == R.id.estimate_item5_button ||
			       id == R.id.estimate_item5_edit) 
		{
			// 項目5選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item5.defaultValue, 
					rootView.findViewById(R.id.estimate_item5_edit));
			return true;
			
		} else if (id == R.id.estimate_item6_button ||
			       id == R.id.estimate_item6_edit) 
		{
			// 項目6選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item6.defaultValue, 
					rootView.findViewById(R.id.estimate_item6_edit));
			return true;
			
		} else if (id == R.id.estimate_item7_button ||
			       id == R.id.estimate_item7_edit) 
		{
			// 項目7選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item7.defaultValue, 
					rootView.findViewById(R.id.estimate_item7_edit));
			return true;
			
		} else if (id == R.id.estimate_item8_button ||
			       id == R.id.estimate_item8_edit) 
		{
			// 項目8選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.item8.defaultValue, 
					rootView.findViewById(R.id.estimate_item8_edit));
			return true;

		} else if (id == R.id.estimate_multiline_button ||
				   id == R.id.estimate_multiline_edit) 
		{
			// 複数行項目選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.contactItems.defaultValue, 
					rootView.findViewById(R.id.estimate_multiline_edit));
			return true;

		} else if (id == R.id.estimate_description_button ||
				   id == R.id.estimate_description_edit) 
		{
			// 但し書き選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					DialogHelper.formFields.description.defaultValue, 
					rootView.findViewById(R.id.estimate_description_edit));
			return true;

		} else if (id == R.id.estimate_memo_button ||
			       id == R.id.estimate_memo_edit) 
		{
			// メモ選択画面
			DialogHelper.openSelectDialog(getActivity(), 
					"default_memo", 
					rootView.findViewById(R.id.estimate_memo_edit));
			return true;
			
		} else if (id == R.id.estimate_number_button ||
				   id == R.id.estimate_number_edit) 
		{
			// 書類番号入力画面
			String code = DialogHelper.incrementCode(DataStore.settings.config.numberFormat);
			DialogHelper.openNumberDialog(getActivity(), "書類番号の入力", code, 
					rootView.findViewById(R.id.estimate_number_edit));
			return true;
			
		} else if (id == R.id.estimate_specification_add_button) {
			// 項目追加ボタンをタップ
			DialogHelper.openProductDialog(getActivity(), -1, true, itemListener);
			return true;
		}

		return false;
	}

    
	/** PDF関連のメニュー操作を処理する */
	private void handlePdfAction(int id)
	{
		// Every action requires the document's form file to exist; otherwise the form error is
		// shown instead.
		String fmt = DataStore.resolveFormPath(DataStore.currentDocument.formName);
		File file = new File(fmt);
		if (file.exists()) {
			if (id == R.id.action_view_pdf) {
				// The mode numbers passed to createPdf distinguish preview, open and send. The
				// save action goes straight to the PDF preview.
				MainActivity.createPdf(2, "プレビュー作成中");
			} else if (id == R.id.action_open_pdf) {
				MainActivity.createPdf(3, "データを準備しています");
			} else if (id == R.id.action_send_pdf) {
				MainActivity.createPdf(4, "データを準備しています");
			} else if (id == R.id.action_save_pdf) {
				MainActivity.openPdfPreview();
			} else if (id == R.id.action_print) {
		        PrintManager printManager = (PrintManager)getActivity().getSystemService(Context.PRINT_SERVICE);
		        // Prints through the system print service; the job name is the default document
		        // title with ".pdf".
		        PdfPrintAdapter adapter = new PdfPrintAdapter();
		        String title = DataStore.defaultDocumentTitle();
		        printManager.print(title + ".pdf", adapter, null);
			}
		} else {
			MainActivity.showFormFileError(getActivity());
		}
	}

    
	/** フォームの項目設定を反映する */
	public void setFieldLabel(FormField item, String defaultValue, String label)
	{
		// Any field named by the form becomes enabled. Empty strings keep the existing default or
		// label, so a later overlay line overrides only the parts it sets.
		item.enabled = true;
		if (defaultValue.length() != 0) {
			item.defaultValue = defaultValue;
		}
		if (label.length() != 0) {
			item.label = label;
		}
	}

    
	/** 項目の表示有り無しを設定する */
	public void configureRow(int rowId, int headId, int textId, int buttonId, String defaultValue, String label, boolean enabled, boolean swVisibility)
	{
		// A zero id skips that part. With swVisibility false the row is always visible; with true,
		// a disabled row is hidden. Example: item rows pass true and vanish when unused, while
		// other rows pass noPrint.
		View v;
		if (rowId != 0) {
			v = rootView.findViewById(rowId);
			v.setVisibility((!swVisibility || enabled) ? View.VISIBLE : View.GONE);
		}
		if (headId != 0) {
			v = rootView.findViewById(headId);
			v.setVisibility(!swVisibility || enabled ? View.VISIBLE : View.GONE);
		}
		// Disabled rows that stay visible get grey label text, so the user can tell they will not
		// print.
		if (textId != 0) {
			((TextView)rootView.findViewById(textId)).setTextColor(Color.parseColor(enabled ? "#000000" : "#999999"));
		}
		if (textId != 0 && label.length() > 0) {
			((TextView)rootView.findViewById(textId)).setText(label);
		}
		if (buttonId != 0) {
			// An empty default hides the picker button with INVISIBLE, which keeps its space. The
			// value "calendar" selects the calendar icon; any other value selects the list icon.
			if (defaultValue.length() == 0) {
				((ImageButton)rootView.findViewById(buttonId)).setImageResource(0);
				rootView.findViewById(buttonId).setVisibility(View.INVISIBLE);
			} else {
				int icon = defaultValue.equals("calendar") ? R.mipmap.ic_calen_black : R.mipmap.ic_list_black;
				((ImageButton)rootView.findViewById(buttonId)).setImageResource(icon);
				rootView.findViewById(buttonId).setVisibility(View.VISIBLE);
			}
		}
	}

    
	/** 項目メニューを表示する */
	private void showItemMenu(View view, final int position)
	{
		// Negative positions, such as a keyboard menu with no selected row, open nothing.
		if (position >= 0) {
			PopupMenu popup = new PopupMenu(getActivity(), view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.specification, popup.getMenu());
			popup.show();
			// メニュー選択時のリスナー
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					try {
						int id = menuItem.getItemId();
						if (id == R.id.menu_spec_add) {
							// 項目の追加
							DialogHelper.openProductDialog(getActivity(), position, true, itemListener);
			                
						} else if (id == R.id.menu_spec_delete) {
							// 項目の削除
							// 選択している内容を抹消する
							adapter.remove(adapter.getItem(position));
							adapter.notifyDataSetChanged();
							updateTotals();
			
						} else if (id == R.id.menu_spec_del_all) {
							// 明細をすべて削除する
							AlertDialog dialog = 
							MessageHelper.createAlertBuilder(getActivity(), null, "明細をすべて削除しますか？", -1)
								  		 .setNegativeButton(android.R.string.cancel, null)
								  		 .setPositiveButton("削除する", new DialogInterface.OnClickListener()
								  		 {
								  			public void onClick(DialogInterface dialog, int which) {
								  				adapter.clear();
												adapter.notifyDataSetChanged();
												updateTotals();
								  			}
								  		 })
								  		 .show();
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
									return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, event);
								}
							});
			
						} else if (id == R.id.menu_spec_check) {
							// 選択モードに移行する
							setSelectMode(true, true);
						}
						
					} catch (Exception e) {
						// nothing.
					}
					return true;
				}
			});
		}
	}

    
	/** 明細選択モードの表示有り無しを切り換える */
	private void setSelectMode(boolean mode, boolean clear)
	{
		// The flag is set first because getView reads it to decide whether to show checkboxes.
		selectMode = mode;
		int i;
		// Clearing needs the list's adapter to be set; callers pass false before the adapter
		// exists or when nothing remains.
		if (clear) {
			ArrayAdapter<SpecLine> adapter = (EstimateItemAdapter)listView.getAdapter();
			for (i = 0; i < adapter.getCount(); i++) {
				SpecLine item = adapter.getItem(i);
				item.selected = false;
			}
			adapter.notifyDataSetChanged();
		}
		// Select mode swaps the totals panel and its dividers for the selection toolbar, and
		// leaving it swaps them back.
		i = selectMode ? View.GONE : View.VISIBLE;
		rootView.findViewById(R.id.estimate_specification_div1).setVisibility(i);
		rootView.findViewById(R.id.estimate_specification_total).setVisibility(i);
		rootView.findViewById(R.id.estimate_specification_div2).setVisibility(i);
		i = selectMode ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.estimate_select).setVisibility(i);
		// フォーカスを明細に持っていく
		if (selectMode) {
			DialogHelper.requestFocusNow(listView);
		}
	}

    
	/** ページを切り替える */
	private void showTab(boolean estimate)
	{
		if (estimate) {
			
			// Returning to the header page always leaves select mode and unchecks every line.
			if (selectMode) {
				setSelectMode(false, true);
			}
			estiButton1.setBackgroundResource(R.drawable.tab_button_bg_e);
			estiButton2.setBackgroundResource(R.drawable.tab_button_bg_e);
			specButton1.setBackgroundResource(R.drawable.tab_button_bg_d);
			specButton2.setBackgroundResource(R.drawable.tab_button_bg_d);
			DialogHelper.setVisible(rootView.findViewById(R.id.estimate_scroll_linear), true);
			DialogHelper.setVisible(rootView.findViewById(R.id.estimate_list_linear), false);
			rootView.findViewById(R.id.estimate_scroll_linear).scrollTo(0, 0);
			DialogHelper.requestFocusNow(rootView.findViewById(R.id.estimate_title_edit));
		} else {
			specButton1.setBackgroundResource(R.drawable.tab_button_bg_e);
			specButton2.setBackgroundResource(R.drawable.tab_button_bg_e);
			estiButton1.setBackgroundResource(R.drawable.tab_button_bg_d);
			estiButton2.setBackgroundResource(R.drawable.tab_button_bg_d);
			DialogHelper.setVisible(rootView.findViewById(R.id.estimate_scroll_linear), false);
			DialogHelper.setVisible(rootView.findViewById(R.id.estimate_list_linear), true);
			// 明細ページを表示する
			updateTotals();
			// フォーカスを明細に持っていく
			if (System.currentTimeMillis() - DialogHelper.startTime < 200 && listView.getCount() > 0) {
				DialogHelper.requestFocusNow(listView);
	    		try {
	    			if (adapter.getCount() > 0) {
	    				listView.setSelection(0);
	    			}
	    		} catch (Exception e) {
	    			// nothing.
	    		}
			}
		}
	}

    
	/** このフラグメントを使うActivityが実装するインターフェース */
	public interface FragmentListener {
	}

    
	/** 合計欄の計算をして反映する */
	private void updateTotals()
	{
		// Stays "0" for all three panels when no document is loaded.
		String sub = "0";
		String tax = "0";
		String total = "0";
		if (DataStore.currentDocument != null) {
			Document data = DataStore.currentDocument;
			// Header fields are read first because recalculate uses the tax mode, rate and
			// rounding spinners. The tax panel shows internal plus external tax.
			readFieldsInto(data);
			data.recalculate();
			sub = data.amountFormat.format(data.subtotal);
			tax = data.amountFormat.format(data.internalTax.add(data.externalTax));
			total = data.amountFormat.format(data.total);
		}
		((TextView)rootView.findViewById(R.id.estimate_total_panel)).setText(sub);
		((TextView)rootView.findViewById(R.id.estimate_tax_panel)).setText(tax);
		((TextView)rootView.findViewById(R.id.estimate_include_tax_panel)).setText(total);
		
	}
	/**
	 * リスト項目のアダプター
	 */
	private class EstimateItemAdapter extends ArrayAdapter<SpecLine>
	{
		/**
		 * Obtained once in the constructor and reused for every row that is not recycled.
		 */
		private LayoutInflater inflater;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			// Recycled rows are reused as they are; every view below is reset for the new item,
			// since old values would otherwise remain.
			if (v == null) {
				v = inflater.inflate(R.layout.estimates_item, null);
			}
			final SpecLine item = getItem(position);
			if (item != null) {
				
				// 選択状態を判断する
		        CheckBox c = v.findViewById(R.id.ei_check);
	        	// The listener is attached before setChecked. A recycled row's old listener
	        	// therefore cannot write this item's state into the previous item, and setChecked
	        	// only writes the item's own value back.
	        	c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        		{
	        		@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            		item.selected = isChecked;
					}
        		});
	        	c.setChecked(item.selected);
	        	c.setVisibility(selectMode ? View.VISIBLE : View.GONE);
				// 項目名称、摘要の表示
				((TextView)v.findViewById(R.id.ei_name))
				.setText(item.productName.trim().length() == 0 ? "(空欄)" : item.productName);
				TextView tv = v.findViewById(R.id.ei_spec);
				tv.setText(item.specification);
				tv.setVisibility(item.specification.trim().length() == 0 ? View.GONE : View.VISIBLE);
				
				// 消費税、数量・単価などの表示
				tv = v.findViewById(R.id.ei_other);
				String text = "";
				
				// 消費税区分の表示
				if (item.taxMode != -1) {
					String tax;
					try {
						tax = DataStore.taxLabels[item.taxMode];
						if (item.taxMode != 0) {
							tax += String.valueOf(item.taxRate) + "%";
						}
					} catch (Exception e) {
						tax = "不明な税区分";
					}
					text = StringHelper.joinNonEmpty("", tax);
				}

				// 数量、単価などの表示
				if (item.quantity.signum() != 0) {
					// Zero quantity or price adds nothing. A single-unit line shows a fixed label
					// instead of its quantity and unit.
					text = StringHelper.joinNonEmpty(text, item.isSingleUnit() ? "調整額" : item.quantity.toPlainString() + item.unit);
				}
				if (item.unitPrice.signum() != 0) {
					text = StringHelper.joinNonEmpty(text, DataStore.currentDocument.amountFormat.format(item.unitPrice));
				}

				// 日付の表示
				text = StringHelper.joinNonEmpty(text, item.date);

				// サブ名称の表示
				text = StringHelper.joinNonEmpty(text, item.description);

				tv.setText(text);

				// 項目選択時の処理をつける
				v.findViewById(R.id.iv_grip)
				.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// A down event on the grip starts a drag for this row's item, and an up
						// event ends it. Returning false lets the event carry on to the list.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// imageViewがタッチされた時、ドラッグ操作を開始
							startDrag(item);
							dragging = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// 指を離した時はドラッグ操作を終了
							dragging = false;
							touchStartY = 0;
							touchY = 0;
							stopDrag();
						} else {
							event.getAction();
						}
						return false;
					}
				});

				// ドラッグ中の項目と非ドラッグ中の項目の背景色を変える
				if (dragItem != null && dragItem.equals(item)) {
					// ドラッグ中の項目はグレーで塗る
					v.setBackgroundColor(Color.parseColor("#66cccccc"));
				} else {
					// 非ドラッグの項目はノーマル色にする
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return v;
		}

	    public EstimateItemAdapter(Context context, int textViewResourceId, List<SpecLine> objects)
		{
			// The resource id 0 is not used for rendering, because getView inflates its own
			// layout.
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}


	/**
	 * ドラッグしたときの処理
	 */
	private void startDrag(SpecLine item) {

		// ドラッグを開始する
		startScrollTask();
		// The polling thread starts before the drag state is set; the notify repaints so that the
		// dragged row turns grey.
		dragPosition = -1;
		dragEnabled = true;
		dragItem = item;

		// 列に色を付けるためにドラッグアイテムを更新する
		adapter.notifyDataSetChanged();
	}

	private void startScrollTask()
	{
		// Stopping first keeps at most one polling thread alive.
		stopScrollTask();
		scrollTask = new ScrollThread();
		scrollTask.setPriority(Thread.NORM_PRIORITY);
		scrollTask.start();
	}
	private void stopDrag()
	{
		stopScrollTask();
		// Resets every piece of drag state; the notify repaints the previously grey row with a
		// normal background.
		dragPosition = -1;
		dragEnabled = false;
		dragItem = null;

		// ドラッグを停止する（色を非選択に戻す)
		adapter.notifyDataSetChanged();
	}

	private void stopScrollTask()
	{
		try{
			if(scrollTask != null) {
				// interrupt ends the thread at its next sleep or loop check. The reference is
				// dropped in finally even if interrupting fails.
				scrollTask.interrupt();
			}
		}catch(Exception e){
			// nothing.
		}finally{
			scrollTask = null;
		}
	}


	
	/** 画面の入力内容をデータに読み込む */
	public void readFieldsInto(Document data)
	{
		// 画面上の各fieldから値を読み込み変数に格納する
		data.title = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_title_edit));
		data.customer1 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_customer1_edit));
		data.customer2 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_customer2_edit));
		data.honorific = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_honorific_edit));
		data.address1 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_addr1_edit));
		data.address2 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_addr2_edit));
		data.tel = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_tel_edit));
		data.date = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_date_edit));
		// A non-numeric rate is passed to StringHelper.parseInt, which decides the stored value.
		data.taxRate = StringHelper.parseInt(DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_tax_edit)));
		data.person = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_person_edit));
		data.number = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_number_edit));
		data.itemLine1 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item1_edit));
		data.itemLine2 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item2_edit));
		data.itemLine3 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item3_edit));
		data.itemLine4 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item4_edit));
		data.itemLine5 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item5_edit));
		data.itemLine6 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item6_edit));
		data.itemLine7 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item7_edit));
		data.itemLine8 = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_item8_edit));
		// Turns a typed backslash-n into a real line break, so multi-line text can be entered in a
		// single-line field.
		data.multiline = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_multiline_edit)).replace("\\n", "\n");
		data.description = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_description_edit));
		data.memo = DialogHelper.getTextOf(rootView.findViewById(R.id.estimate_memo_edit));
		// Spinner positions are stored as plain indices; fillFields restores them the same way.
		data.prefixIndex = ((Spinner)rootView.findViewById(R.id.estimate_state_spinner)).getSelectedItemPosition();
		readFormName(data);
		data.taxMode = ((Spinner)rootView.findViewById(R.id.estimate_tax_spinner)).getSelectedItemPosition();
		data.roundScale = ((Spinner)rootView.findViewById(R.id.estimate_round_scale_spinner)).getSelectedItemPosition();
		data.roundTotal = ((Spinner)rootView.findViewById(R.id.estimate_round_total_spinner)).getSelectedItemPosition();
		data.roundTax = ((Spinner)rootView.findViewById(R.id.estimate_round_tax_spinner)).getSelectedItemPosition();
		data.stamp1 = ((Spinner)rootView.findViewById(R.id.estimate_stamp_person_spinner)).getSelectedItemPosition();
		data.stamp2 = ((Spinner)rootView.findViewById(R.id.estimate_stamp_auth_spinner)).getSelectedItemPosition();
		data.companySeal = ((Spinner)rootView.findViewById(R.id.estimate_stamp_company_spinner)).getSelectedItemPosition();
	}

    
	/** スピンナーの選択位置を反映する */
	public void readFormName(Document data) {
		try {
			Spinner spinner = rootView.findViewById(R.id.estimate_form_spinner);
			// With no selection the position is -1 and getItem throws. The catch then leaves the
			// previous formName unchanged.
			data.formName = (String)spinner.getAdapter().getItem(spinner.getSelectedItemPosition()) + ".efm";
		} catch (Exception e) {
			// nothing.
		}
	}

    
	/** 未保存なら書類を保存する */
	public boolean cleanupDraft() {
		// 書類を保存する
		if (!saved) {
			// Skipped when saved is set. A new document with no content and no file on disk is not
			// written.
			try {
				readFieldsInto(DataStore.currentDocument);
	        	File file = new File(DataStore.getDataDir() + "/" + DataStore.currentDocument.fileName);
	    		if (DataStore.currentDocument.hasContent() || file.exists()) {
	    			// 何かテキストを入力したか、既存のデータが存在する場合
	    			DataStore.saveDocument();
				}
			} catch (Exception e) {
				// Not saved: the next pause tries again.
				e.printStackTrace();
				// Returning false keeps saved clear, so the next pause or destroy tries again.
				return false;
			}
		}
		// Callers mark the document as saved with the result.
		return true;
	}

    
	/** フォーマットを更新する */
	public void loadForm(boolean favorite)
	{
		// Clearing the flag means onResume will not reload again until settings change once more.
		SettingActivity.modified = false;
		// Fresh field settings are built for each load, so nothing from the previously selected
		// form is carried over.
		DialogHelper.formFields = new FormFields();
		int pos = -1;
		Spinner spinner = rootView.findViewById(R.id.estimate_form_spinner);
		if (spinner.getCount() == 0) {
			pos = -1;
		} else {
			pos = spinner.getSelectedItemPosition();
		}
		if (pos >= 0) {
			try {
				String name = (String)spinner.getAdapter().getItem(spinner.getSelectedItemPosition());

				// お気に入りグループに追加する
				if (favorite) {
					DataStore.addFavorite(name);
				}

				String fmt = DataStore.resolveFormPath(name + ".efm");
				// A stamp row counts only when its image exists in the conf directory, so the form
				// cannot enable a stamp that has no image.
				boolean usePersonStamp = new File(DataStore.getConfDir() + "/stamp_person.png").exists();
				boolean useAuthStamp = new File(DataStore.getConfDir() + "/stamp_auth.png").exists();
				boolean useCompanyStamp = new File(DataStore.getConfDir() + "/stamp_company.png").exists();
				
				// 帳票ファイルを対象として、項目の表示・非表示を切り換える
				boolean stampExists = false;
				boolean customerExists = false;
				// Pass 0 reads the form file and pass 1 reads the same-named .eov overlay from the
				// conf directory. A file that does not exist is skipped.
				for (int i = 0; i < 2; i++) {
					File file = new File(fmt);
					if (file.exists()) {
						boolean varExists = false;
						String line;
						// Each pass resets the flags and condition state. Directives are evaluated
						// only in pass 0, so conditionSkip stays false for every overlay line.
						EstimatePdf.selectedFlags.clear();
						EstimatePdf.conditionMatched = false;
						EstimatePdf.conditionSkip = false;
						ArrayList<String> list = FileUtils.readFileLinesSkipComments(fmt, true);
						if (list == null) {
							MessageHelper.showToast("ERROR : 帳票ファイルの読み込みに失敗しました", false, Toast.LENGTH_SHORT);
						} else {
							for (int j = 0; j < list.size(); j++) {
								line = list.get(j).trim();
								// 最初のファイルでは条件指定を評価する
								if (i == 0) {
									EstimatePdf.evaluateDirective(line);
								}
								if (EstimatePdf.conditionSkip) {
									// <-- 項目配置の反映をスキップする
								} else if (line.equals("[variable]")) {
									// 「[variable]」ヘッダーに移る
									varExists = true;
								} else if (StringHelper.left(line, 1).equals("[")) {
									// 他のセクションの始まり
									varExists = false;
								} else if (varExists) {
									// Inside a [variable] section, a line whose value is "true"
									// adds its trimmed name to selectedFlags once, even if
									// repeated; other values are ignored.
									ArrayList<String> array = StringHelper.splitOnce(line, ":");
									if (array.size() == 2) {
										if (array.get(1).equals("true")) {
											String flag = StringHelper.trimFullWidth(array.get(0));
											boolean found = false;
											for (int k = 0; k < EstimatePdf.selectedFlags.size(); k++) {
												if (EstimatePdf.selectedFlags.get(k).equals(flag)) {
													found = true;
													break;
												}
											}
											if (!found) {
												EstimatePdf.selectedFlags.add(flag);
											}
										}
									}
								} else if (line.contains("|")) {
									// A placement line is split on "|": the first part names the
									// field, and later "key:value" parts set disp (label) and menu
									// (default); unknown keys are ignored.
									ArrayList<String> parts = StringHelper.splitByRegex(line, "\\|");
									ArrayList<String> pair;
									String fieldName = StringHelper.trimFullWidth(parts.get(0));
									String menu = "";
									String disp = "";
									for (int k = 1; k < parts.size(); k++) {
										pair = StringHelper.splitOnce(parts.get(k), ":");
										if (pair.size() == 2) {
											String label = StringHelper.unquote(StringHelper.trimFullWidth(pair.get(0)));
											String body = StringHelper.unquote(StringHelper.trimFullWidth(pair.get(1)));
											if (label.equals("disp")) {
												// 表示名の指定（全角空白で4文字に揃える）
												disp = body + StringHelper.left("　　　　", 4 - body.length());
											} else if (label.equals("menu")) {
												// メニュー（既定値）の指定
												menu = body;
											}
										}
									}
									FormField field = null;
									// タイトル
									if (fieldName.equals("title")) { field = DialogHelper.formFields.title; }
									// 宛先
									else if (fieldName.equals("customer1")) { field = DialogHelper.formFields.customerName; customerExists = true; }
									else if (fieldName.equals("customer2")) { field = DialogHelper.formFields.company; customerExists = true; }
									else if (fieldName.equals("addr1")) { field = DialogHelper.formFields.address1; customerExists = true; }
									else if (fieldName.equals("addr2")) { field = DialogHelper.formFields.address2; customerExists = true; }
									else if (fieldName.equals("tel")) { field = DialogHelper.formFields.phone; customerExists = true; }
									// 書類番号
									else if (fieldName.equals("number")) { field = DialogHelper.formFields.documentNumber; }
									// 担当者
									else if (fieldName.equals("person")) { field = DialogHelper.formFields.person; }
									// 但し書き
									else if (fieldName.equals("description")) { field = DialogHelper.formFields.description; }
									// 日付
									else if (fieldName.equals("date") || fieldName.equals("date_y") || fieldName.equals("date_m") || fieldName.equals("date_d")) { field = DialogHelper.formFields.issueDate; }
									// 追加情報
									else if (fieldName.equals("multiline")) { field = DialogHelper.formFields.contactItems; }
									// 担当者印
									else if (usePersonStamp && (fieldName.equals("stamp_person") || fieldName.equals("stamp_single"))) { field = DialogHelper.formFields.unitPrice; stampExists = true; }
									// 承認印
									else if (useAuthStamp &&  fieldName.equals("stamp_auth")) { field = DialogHelper.formFields.quantity; stampExists = true; }
									// 会社印
									else if (useCompanyStamp && fieldName.equals("stamp_company")) { field = DialogHelper.formFields.tax; stampExists = true; }
									// 項目1
									else if (fieldName.equals("item1") || fieldName.equals("item1_y") || fieldName.equals("item1_m") || fieldName.equals("item1_d")) { field = DialogHelper.formFields.item1; }
									// 項目2
									else if (fieldName.equals("item2") || fieldName.equals("item2_y") || fieldName.equals("item2_m") || fieldName.equals("item2_d")) { field = DialogHelper.formFields.item2; }
									// 項目3
									else if (fieldName.equals("item3") || fieldName.equals("item3_y") || fieldName.equals("item3_m") || fieldName.equals("item3_d")) { field = DialogHelper.formFields.item3; }
									// 項目4
									else if (fieldName.equals("item4") || fieldName.equals("item4_y") || fieldName.equals("item4_m") || fieldName.equals("item4_d")) { field = DialogHelper.formFields.item4; }
									// 項目5
									else if (fieldName.equals("item5") || fieldName.equals("item5_y") || fieldName.equals("item5_m") || fieldName.equals("item5_d")) { field = DialogHelper.formFields.item5; }
									// 項目6
									else if (fieldName.equals("item6") || fieldName.equals("item6_y") || fieldName.equals("item6_m") || fieldName.equals("item6_d")) { field = DialogHelper.formFields.item6; }
									// 項目7
									else if (fieldName.equals("item7") || fieldName.equals("item7_y") || fieldName.equals("item7_m") || fieldName.equals("item7_d")) { field = DialogHelper.formFields.item7; }
									// 項目8
									else if (fieldName.equals("item8") || fieldName.equals("item8_y") || fieldName.equals("item8_m") || fieldName.equals("item8_d")) { field = DialogHelper.formFields.item8; }
									// 明細部の専用定義
									else if (fieldName.equals("s_date")) { field = DialogHelper.formFields.calendarDefault; }
									else if (fieldName.equals("s_product")) { field = DialogHelper.formFields.priceDefault; }
									else if (fieldName.equals("s_spec")) { field = DialogHelper.formFields.specDefault; }
									else if (fieldName.equals("s_unit")) { field = DialogHelper.formFields.unitDefault; }
									else if (fieldName.equals("s_quantity")) { field = DialogHelper.formFields.quantityDefault; }
									else if (fieldName.equals("s_price")) { field = DialogHelper.formFields.taxDefault; }
									else if (fieldName.equals("s_description")) { field = DialogHelper.formFields.descriptionDefault; }
									// 合計欄の専用定義
									else {
										// A name that is not a known field is not applied with
										// setFieldLabel; total and tax_include instead enable the
										// tax and rounding rows.
										if (!DialogHelper.formFields.taxRate.enabled) {
											if (fieldName.equals("total") || fieldName.equals("tax_include")) {
												DialogHelper.formFields.taxRate.enabled = true;
											}
										}
										continue;
									}
									setFieldLabel(field, menu, disp);
								}
							}
						}
					}
					// 次は設定ディレクトリの .eov ファイルを対象とする
					fmt = DataStore.getConfDir() + "/" + name + ".eov";
				}

				FormField field;

				// 件名
				field = DialogHelper.formFields.title;
				// Rows are shown or hidden only after both passes are done, so the overlay's
				// enables are included.
				configureRow(R.id.estimate_title_layout,     R.id.estimate_title_separator, R.id.estimate_title_text,    0,                                field.defaultValue, field.label, field.enabled, false);
				// 宛先
				field = DialogHelper.formFields.customerName;
				configureRow(R.id.estimate_customer1_layout, 0,                            R.id.estimate_customer_text, 0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_customer2_layout, 0,                            0,                           0,                                "",                 "",          DialogHelper.formFields.company.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.honorific;
				// The honorific row is enabled when either customer line is enabled.
				configureRow(R.id.estimate_honorific_layout, 0,                            R.id.estimate_honorific_text, 0,                               field.defaultValue, field.label, (DialogHelper.formFields.customerName.enabled || DialogHelper.formFields.company.enabled), DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.address1;
				configureRow(R.id.estimate_addr1_layout,     0,                            R.id.estimate_addr1_text,    0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.address2;
				configureRow(R.id.estimate_addr2_layout,     0,                            R.id.estimate_addr2_text,    0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.phone;
				configureRow(R.id.estimate_tel_layout,       0,                            R.id.estimate_tel_text,      0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				// The separator after the phone row shows when any customer row is enabled.
				configureRow(                             0, R.id.estimate_tel_separator,  0,                           0,                                "",                 "",          (DialogHelper.formFields.customerName.enabled || DialogHelper.formFields.company.enabled || DialogHelper.formFields.address1.enabled || DialogHelper.formFields.address2.enabled || DialogHelper.formFields.phone.enabled), DataStore.settings.config.noPrint);
				// 書類番号、担当者など
				field = DialogHelper.formFields.documentNumber;
				configureRow(R.id.estimate_number_layout,    R.id.estimate_number_separator,R.id.estimate_number_text,   0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.person;
				configureRow(R.id.estimate_person_layout,    R.id.estimate_person_separator,R.id.estimate_person_text,   0,                                field.defaultValue, field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.description;
				configureRow(R.id.estimate_description_layout,R.id.estimate_description_separator,R.id.estimate_description_text,0,                         field.defaultValue, field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.issueDate;
				configureRow(R.id.estimate_date_layout,      R.id.estimate_date_separator,R.id.estimate_date_text,       0,                                "",                 field.label, field.enabled, DataStore.settings.config.noPrint);
				field = DialogHelper.formFields.contactItems;
				configureRow(R.id.estimate_multiline_layout, R.id.estimate_multiline_separator, R.id.estimate_multiline_text,0,                             field.defaultValue, field.label, field.enabled, DataStore.settings.config.noPrint);
				// 印鑑の設定
				configureRow(R.id.estimate_stamp_person_layout, R.id.estimate_stamp_person_separator, R.id.estimate_stamp_person_text, 0,                    "",                 "",          DialogHelper.formFields.unitPrice.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_stamp_auth_layout,   R.id.estimate_stamp_auth_separator,   R.id.estimate_stamp_auth_text,   0,                    "",                 "",          DialogHelper.formFields.quantity.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_stamp_company_layout,R.id.estimate_stamp_company_separator,R.id.estimate_stamp_company_text,0,                     "",                 "",          DialogHelper.formFields.tax.enabled, DataStore.settings.config.noPrint);
				// 自由入力の設定
				field = DialogHelper.formFields.item1;
				// Item rows always pass true, so they disappear when the form leaves them out,
				// whatever noPrint is.
				configureRow(R.id.estimate_item1_layout,     R.id.estimate_item1_separator, R.id.estimate_item1_text,    R.id.estimate_item1_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item2;
				configureRow(R.id.estimate_item2_layout,     R.id.estimate_item2_separator, R.id.estimate_item2_text,    R.id.estimate_item2_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item3;
				configureRow(R.id.estimate_item3_layout,     R.id.estimate_item3_separator, R.id.estimate_item3_text,    R.id.estimate_item3_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item4;
				configureRow(R.id.estimate_item4_layout,     R.id.estimate_item4_separator, R.id.estimate_item4_text,    R.id.estimate_item4_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item5;
				configureRow(R.id.estimate_item5_layout,     R.id.estimate_item5_separator, R.id.estimate_item5_text,    R.id.estimate_item5_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item6;
				configureRow(R.id.estimate_item6_layout,     R.id.estimate_item6_separator, R.id.estimate_item6_text,    R.id.estimate_item6_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item7;
				configureRow(R.id.estimate_item7_layout,     R.id.estimate_item7_separator, R.id.estimate_item7_text,    R.id.estimate_item7_button,       field.defaultValue, field.label, field.enabled, true);
				field = DialogHelper.formFields.item8;
				configureRow(R.id.estimate_item8_layout,     R.id.estimate_item8_separator, R.id.estimate_item8_text,    R.id.estimate_item8_button,       field.defaultValue, field.label, field.enabled, true);

				// 税・端数処理の設定
				configureRow(R.id.estimate_tax_layout,       R.id.estimate_tax_separator, R.id.estimate_tax_text,        0,                                "",                 "",          DialogHelper.formFields.taxRate.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_round_scale_layout,R.id.estimate_round_scale_separator, R.id.estimate_round_scale_text, 0,                       "",                 "",          DialogHelper.formFields.taxRate.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_round_total_layout,R.id.estimate_round_total_separator, R.id.estimate_round_total_text,0,                        "",                 "",          DialogHelper.formFields.taxRate.enabled, DataStore.settings.config.noPrint);
				configureRow(R.id.estimate_round_tax_layout,  R.id.estimate_round_tax_separator, R.id.estimate_round_tax_text,0,                           "",                 "",          DialogHelper.formFields.taxRate.enabled, DataStore.settings.config.noPrint);

				// 各セクション見出しの表示
				rootView.findViewById(R.id.estimate_stamp_main_text).setVisibility(DataStore.settings.config.noPrint && !stampExists ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_stamp_main_separator).setVisibility(DataStore.settings.config.noPrint && !stampExists ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_customer_main_text).setVisibility(DataStore.settings.config.noPrint && !customerExists ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_customer_main_separator).setVisibility(DataStore.settings.config.noPrint && !customerExists ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_currency_main_text).setVisibility(DataStore.settings.config.noPrint && !DialogHelper.formFields.taxRate.enabled ? View.GONE : View.VISIBLE);
				rootView.findViewById(R.id.estimate_currency_main_separator).setVisibility(DataStore.settings.config.noPrint && !DialogHelper.formFields.taxRate.enabled ? View.GONE : View.VISIBLE);

	    		// 選択フラグをクリアする
	    		EstimatePdf.selectedFlags.clear();

			} catch (Exception e) {
				// Any parse failure, including a placement line too short to split, shows this
				// toast and leaves the rows as set before.
				MessageHelper.showToast("ERROR : 帳票ファイルのフォーマットが不正です", false, Toast.LENGTH_SHORT);
			}
		} else {
			// With no form selected, only the form-file error is shown.
			MainActivity.showFormFileError(getActivity());
		}
	}
}
