/*
 * Builds the app's modal dialogs and moves focus between their views from the keyboard. The
 * dialogs are template lists, a four-function calculator, a date picker, number-format and
 * PDF-save prompts, a line-item editor, and the product and customer masters. After show(), each
 * dialog writes its button ids into a static focus-order array. It then gives all its views one
 * key listener that sends F1 to a field helper, F2 to button cycling and other keys to
 * handleNavigationKey. Static fields carry shared state: focusedView hands focus back on close,
 * the calc* fields hold the single calculator, and mode flags record list versus edit view.
 */
package com.solteren.estilynx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solteren.estilynx.DataStore.Customer;
import com.solteren.estilynx.DataStore.Product;
import com.solteren.estilynx.DataStore.SpecLine;
import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DialogHelper {

	/**
	 * List adapter that draws customers in the shared mast_item row layout: company name on the
	 * first line, department on the second, memo on the third.
	 */
	public static class CustomerListAdapter extends ArrayAdapter<Customer> {
		private final LayoutInflater inflater;
		/**
		 * ArrayAdapter keeps the given list as its backing store, so add, remove and sort done
		 * through this adapter change that same list object.
		 */
		public CustomerListAdapter(final Context context, final int viewId, final List<Customer> list) {
			super(context, viewId, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Customer customer = getItem(position);

			// A recycled row is reused when the list offers one, and mast_item is inflated only
			// when convertView is null.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mast_item, null);
			}
			TextView textView = convertView.findViewById(R.id.mast_name1);
			textView.setText(customer.companyName);
			textView = convertView.findViewById(R.id.mast_name2);
			textView.setText(customer.departmentName);
			// The department line is set to GONE when it is blank after trimming, so a customer
			// with only a company name takes a two-line row.
			textView.setVisibility(customer.departmentName.trim().length() == 0 ? View.GONE : View.VISIBLE);
			textView = convertView.findViewById(R.id.mast_memo);
			textView.setText(customer.memo);

			return convertView;
		}
	}
	/**
	 * Callback for a customer picked in showCustomerMaster. The implementation copies the customer
	 * into its caller's fields and returns the view that should get focus once the master closes.
	 */
	public interface CustomerViewFactory { View createView(Customer c); }

	/**
	 * Same contract as CustomerViewFactory, for a product picked in showProductMaster.
	 */
	public interface ProductViewFactory { View createView(Product p); }
	/**
	 * Draws products in the same mast_item layout and backs the product master list, so the
	 * master's edits land in the list passed to the constructor.
	 */
	public static class ProductListAdapter extends ArrayAdapter<Product> {
		private final LayoutInflater inflater;
		ProductListAdapter(final Context context, final int viewId, final List<Product> list){
			super(context, viewId, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Product product = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mast_item, null);
			}
			TextView textView = convertView.findViewById(R.id.mast_name1);
			textView.setText(product.productName);
			textView = convertView.findViewById(R.id.mast_name2);
			textView.setText(product.specification);
			// The specification line disappears when it is blank after trimming, like the
			// department line for customers.
			textView.setVisibility(product.specification.trim().length() == 0 ? View.GONE : View.VISIBLE);

			// The memo line joins the formatted price, included only when the price text is
			// non-blank, with the description. A product with neither shows an empty memo line.
			String memo = "";
			if (product.price.trim().length() != 0) {
				// The price is stored as text, parsed to a decimal and formatted with the current
				// document's amount format. DataStore.currentDocument must therefore be set
				// whenever this list is drawn.
				memo = StringHelper.joinNonEmpty(memo, DataStore.currentDocument.amountFormat.format(DataStore.parseDecimal(product.price)));
			}
			memo = StringHelper.joinNonEmpty(memo, product.description);
			textView = convertView.findViewById(R.id.mast_memo);
			textView.setText(memo);

			return convertView;
		}
	}
	/**
	 * Receives the edited line from the line-item dialog, its index in the document, and whether
	 * it was entered as a new line.
	 */
	public interface ProductSaveListener { void onProductSave(SpecLine specLine, int index, Boolean isNewProduct); }
	/**
	 * Spinner adapter whose dropdown rows show a grey highlight on the selected row and a
	 * separator under the last favourite row. favoriteCount is the number of rows at the top that
	 * form the favourites block; 0 means no separator.
	 */
	public static class HighlightSpinnerAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;
		private final Spinner spinner;
		/**
		 * Not final because fillFormSpinner overwrites it with the number of favourite rows
		 * actually inserted, which can be fewer than requested.
		 */
		int favoriteCount;
		HighlightSpinnerAdapter(final Context context, final Spinner spinner, final int favoriteCount){
			super(context, R.layout.spinner_item);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.spinner = spinner;
			this.favoriteCount = favoriteCount;
		}

		/** dpをピクセルに変換 */
		private int dpToPx(final float dp) {
			// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 6 dp is
			// 12.0 + 0.5 = 12.5, which truncates to 12.
			final float scale = AppActivity.getInstance().getResources().getDisplayMetrics().density;
			return (int) (dp * scale + 0.5f);
		}

		/**
		 * Builds one dropdown row. For a negative position the row comes back with neither text
		 * nor styling.
		 */
		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			if (v == null) v = inflater.inflate(R.layout.spinner_dropdown_item, null);
			final TextView textView = v.findViewById(android.R.id.text1);
			if (position >= 0) {
				textView.setText(getItem(position));
				try {
					// The background is rebuilt on every call because a recycled row can carry
					// another row's highlight. Exceptions from drawable setup are swallowed, so a
					// failed styling still leaves a row with text and padding.
					final GradientDrawable selectedBackground = new GradientDrawable();
					// The check is against the spinner's live selection rather than a stored
					// index, so the grey mark follows the selection without the adapter being
					// told.
					if (spinner.getSelectedItemPosition() == position) {
						selectedBackground.setColor(0xffd5d5d5);
					} else {
						selectedBackground.setColor(Color.TRANSPARENT);
					}
					final LayerDrawable background = new LayerDrawable(new Drawable[] { selectedBackground });
					// favoriteCount - 1 is the index of the last favourite row: with 3 favourites
					// the separator goes under row 2. With 0 the test compares against -1 and
					// never matches a real row.
					if (favoriteCount - 1 == position) {
						selectedBackground.setStroke(2, Color.BLACK);
						// Negative insets of 2 on left, top and right push those sides of the
						// 2-pixel stroke just outside the row's bounds. Only the bottom edge stays
						// visible, as a line under the row.
						background.setLayerInset(0, -2, -2, -2, 0);
					}
					textView.setBackground(background);
				} catch (final Exception ex) {}
				textView.setPadding(dpToPx(6), dpToPx(8), 0, dpToPx(8));
			}
			// The TextView itself is returned and comes back later as convertView. findViewById on
			// it then finds text1 only when text1 is the root of spinner_dropdown_item.
			return textView;
		}
	}
	/**
	 * Adapter for the template list in openSelectDialog. The row at selectedIndex is painted grey
	 * so the user can see which entry matches the value already in the target box.
	 */
	public static class SelectListAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;
		/**
		 * Set from getPosition on the box's text; -1, meaning no entry matches, highlights
		 * nothing.
		 */
		int selectedIndex = 0;
		SelectListAdapter(final Context context, final ListView listView){
			super(context, R.layout.select_item);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Dropdown rows come from getView, so both presentations share the selected-row highlight.
		 */
		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			if (v == null) v = inflater.inflate(R.layout.select_item, null);
			final TextView textView = v.findViewById(android.R.id.text1);
			textView.setText(getItem(position));
			textView.setBackgroundColor(selectedIndex == position ? 0xffd5d5d5 : Color.TRANSPARENT);
			return textView;
		}
	}
	/**
	 * The main Enter key and the numeric-keypad Enter are treated alike everywhere in this class.
	 */
	private static boolean isEnterKey(final int keyCode) {
		return ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER));
	}

	/**
	 * Key codes whose ACTION_DOWN was consumed by handleNavigationKey. The matching ACTION_UP is
	 * consumed and the code removed, so the release of a key that moved focus is not handled again
	 * by the view that now has focus.
	 */
	private static ArrayList<Integer> pressedKeys = new ArrayList<>();
	/**
	 * Static copy of the position passed to the most recent openProductDialog call, including -1
	 * for a new line.
	 */
	static int productIndex;
	/**
	 * The most recently focused view. Every dialog's focus listener and requestFocusDelayed update
	 * it. Dialogs read it when they open so Cancel or Back can hand focus back, and refocusTask
	 * focuses whatever it holds when it runs.
	 */
	static View focusedView = null;
	static View lastClickedView = null;
	static long startTime = System.currentTimeMillis();
	/**
	 * Focus orders in the shape handleNavigationKey takes as focusIds. Navigation walks an array
	 * from index to index, so the order of ids here is the order of Tab, Enter and arrow movement.
	 */
	static int[] situationFocusIds = { R.id.bt_situation_edit, R.id.bt_situation_send, R.id.bt_situation_contract, R.id.bt_situation_other, R.id.tasklist_listView, R.id.bt_select_select, R.id.bt_select_move, R.id.bt_select_delete,};
	static int[] estimateFocusIds = { R.id.estimate_esti_button2, R.id.estimate_specification_button2,
			R.id.estimate_specification_add_button, R.id.estimate_listView, R.id.estimate_select_select,
			R.id.estimate_select_delete, R.id.estimate_esti_button1, R.id.estimate_specification_button1,
			R.id.estimate_title_edit, R.id.estimate_state_spinner, R.id.estimate_form_spinner,
			R.id.estimate_no_print_switch, R.id.estimate_customer1_edit, R.id.estimate_customer2_edit,
			R.id.estimate_honorific_edit, R.id.estimate_addr1_edit, R.id.estimate_addr2_edit, R.id.estimate_tel_edit,
			R.id.estimate_date_edit, R.id.estimate_person_edit, R.id.estimate_number_edit, R.id.estimate_item1_edit,
			R.id.estimate_item2_edit, R.id.estimate_item3_edit, R.id.estimate_item4_edit, R.id.estimate_item5_edit,
			R.id.estimate_item6_edit, R.id.estimate_item7_edit, R.id.estimate_item8_edit, R.id.estimate_multiline_edit,
			R.id.estimate_description_edit, R.id.estimate_memo_edit, R.id.estimate_tax_spinner, R.id.estimate_tax_edit,
			R.id.estimate_round_scale_spinner, R.id.estimate_round_total_spinner, R.id.estimate_round_tax_spinner,
			R.id.estimate_stamp_person_spinner, R.id.estimate_stamp_auth_spinner, R.id.estimate_stamp_company_spinner };
	static int[] settingFocusIds = { R.id.setting_company_name_edit, R.id.setting_company_addr1_edit, R.id.setting_company_addr2_edit,
			R.id.setting_company_tel_edit, R.id.setting_company_bank_edit, R.id.setting_company_bank2_edit,
			R.id.setting_company_description_edit, R.id.setting_company_name_en_edit,
			R.id.setting_company_addr1_en_edit, R.id.setting_company_addr2_en_edit, R.id.setting_company_tel_en_edit,
			R.id.setting_company_bank_en_edit, R.id.setting_company_bank2_en_edit,
			R.id.setting_company_description_en_edit, R.id.setting_date_check_check, R.id.setting_line_tax_auto_check,
			R.id.setting_hide_single_page_check, R.id.setting_hide_stamp_check, R.id.setting_ins_font_check, R.id.setting_pdf_pass_edit,
			R.id.setting_tax_spinner, R.id.setting_tax_edit, R.id.setting_round_scale, R.id.setting_round_total,
			R.id.setting_round_tax, R.id.setting_form_spinner, R.id.stamp_person_button,
			R.id.stamp_person_delete_button, R.id.stamp_auth_button, R.id.stamp_auth_delete_button,
			R.id.stamp_company_button, R.id.stamp_company_delete_button, R.id.setting_key_custom_check,
			R.id.setting_loop_edit_check };
	static int[] formFocusIds = { R.id.form_spinner, R.id.form_page1_x, R.id.form_page1_y, R.id.form_page2_x, R.id.form_page2_y,
			R.id.form_brank_price, R.id.form_brank_zero, R.id.form_next_page, R.id.form_next_page_text,
			R.id.form_margin_below, R.id.form_margin_below_text };

	/**
	 * Removes one occurrence of keyCode and reports whether it was there. rememberKey never adds a
	 * code twice, so one removal empties that key's entry.
	 */
	private static boolean removePressedKey(final int keyCode) {
		for (int i = 0; i < pressedKeys.size(); i++) {
			if (pressedKeys.get(i) == keyCode) {
				pressedKeys.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Current local time as hours, minutes and seconds joined by separator. Each part gets "00"
	 * prepended and keeps its last two characters, so hour 9 becomes "009" and then "09".
	 */
	public static String timestampString(final String separator) {
		final Calendar c = Calendar.getInstance();
		final int h = c.get(Calendar.HOUR_OF_DAY);
		final int n = c.get(Calendar.MINUTE);
		final int s = c.get(Calendar.SECOND);
		return StringHelper.right("00" + Integer.toString(h), 2) + separator + StringHelper.right("00" + Integer.toString(n), 2) + separator + StringHelper.right("00" + Integer.toString(s), 2);
	}

	/**
	 * Serves both the honorific button's click and the F1 key in the customer master. F1 passes
	 * the focused view's id, which is why the edit box id sits beside the button id. Any other id
	 * returns false, with nothing opened.
	 */
	private static boolean handleHonorificButton(final Dialog dialog, final int viewId){
		switch(viewId) {
		case R.id.mc_honorific_button:
		case R.id.mc_honorific_edit:
			openSelectDialog(AppActivity.getInstance(), formFields.honorific.defaultValue, dialog.findViewById(R.id.mc_honorific_edit));
			return true;
		default:
			return false;
		}
	}
	/**
	 * Maps a product-master button, or its edit box when reached through F1, to a helper. Spec,
	 * unit and description open template lists, and price opens the calculator on the price box.
	 */
	private static boolean handleMasterProductButton(final Dialog dialog, final int viewId){
		switch(viewId) {
			case R.id.mp_spec_button:
			case R.id.mp_spec_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.specDefault.defaultValue, dialog.findViewById(R.id.mp_spec_edit));
				break;
			case R.id.mp_unit_button:
			case R.id.mp_unit_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.unitDefault.defaultValue, dialog.findViewById(R.id.mp_unit_edit));
				break;
			case R.id.mp_description_button:
			case R.id.mp_description_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.descriptionDefault.defaultValue, dialog.findViewById(R.id.mp_description_edit));
				break;
			case R.id.mp_price_button:
			case R.id.mp_price_edit:
				openCalculator(AppActivity.getInstance(), dialog.findViewById(R.id.mp_price_edit));
				break;
			default:
				return false;
		}
		return true;
	}
	/**
	 * Line-item counterpart of the handlers above. Name opens the product master, and spec, unit
	 * and description open template lists. Price and quantity open the calculator. Date opens
	 * whatever its template name selects, which is the date picker when that name is "calendar".
	 */
	private static boolean handleProductButton(final Dialog dialog, final int viewId){
		switch (viewId) {
			case R.id.p_name_button:
			case R.id.p_name_edit: {
				// The current field values become the prefill for the master's Add form, so a line
				// typed here can be added to the master. The price text is normalised before being
				// stored.
				final Product product = new Product();
				product.productName = ((EditText)dialog.findViewById(R.id.p_name_edit)).getText().toString();
				product.specification = ((EditText)dialog.findViewById(R.id.p_spec_edit)).getText().toString();
				product.price = StringHelper.normalizeDecimal(((EditText)dialog.findViewById(R.id.p_price_edit)).getText().toString());
				product.unit = ((EditText)dialog.findViewById(R.id.p_unit_edit)).getText().toString();
				product.description = ((EditText)dialog.findViewById(R.id.p_description_edit)).getText().toString();
				// DataStore.loadProducts() supplies the list, and the master edits that list in
				// place through its adapter.
				showProductMaster(
					AppActivity.getInstance(),
					product,
					DataStore.loadProducts(),
					new ProductViewFactory() {
						// Copies the chosen product over name, spec, price, unit and description.
						// Quantity is set to 1 only when empty, so a quantity already typed
						// survives a product change. Returning the name box makes
						// closeDialogAndFocus put focus back there.
						@Override
						public View createView(final Product p) {
							((EditText)dialog.findViewById(R.id.p_name_edit)).setText(p.productName);
							((EditText)dialog.findViewById(R.id.p_spec_edit)).setText(p.specification);
							((EditText)dialog.findViewById(R.id.p_price_edit)).setText(p.price);
							((EditText)dialog.findViewById(R.id.p_unit_edit)).setText(p.unit);
							((EditText)dialog.findViewById(R.id.p_description_edit)).setText(p.description);
							final EditText quantity = dialog.findViewById(R.id.p_quantity_edit);
							if (quantity.getText().toString().equals("")) quantity.setText("1");
							return dialog.findViewById(R.id.p_name_edit);
						}
					}
				);
			} break;
			case R.id.p_spec_button:
			case R.id.p_spec_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.specDefault.defaultValue, dialog.findViewById(R.id.p_spec_edit));
				break;
			case R.id.p_unit_button:
			case R.id.p_unit_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.unitDefault.defaultValue, dialog.findViewById(R.id.p_unit_edit));
				break;
			case R.id.p_description_button:
			case R.id.p_description_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.descriptionDefault.defaultValue, dialog.findViewById(R.id.p_description_edit));
				break;
			case R.id.p_price_button:
			case R.id.p_price_edit:
				// Returns true directly, the same result the break paths reach through the final
				// return.
				openCalculator(AppActivity.getInstance(), dialog.findViewById(R.id.p_price_edit));
				return true;
			case R.id.p_quantity_button:
			case R.id.p_quantity_edit:
				openCalculator(AppActivity.getInstance(), dialog.findViewById(R.id.p_quantity_edit));
				return true;
			case R.id.p_date_button:
			case R.id.p_date_edit:
				openSelectDialog(AppActivity.getInstance(), formFields.calendarDefault.defaultValue, dialog.findViewById(R.id.p_date_edit));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Formats calculator results without digit grouping and with up to eighteen fraction digits.
	 * The whole result is thus written out before its length is checked in applyCalcOperator.
	 */
	private static final DecimalFormat priceFormat = DataStore.createDecimalFormat("0.##################", Locale.JAPAN);
	/**
	 * 0: the first number is being typed. 1: an operator is pending and calcOperand holds the
	 * second number, which stays empty until its first key.
	 */
	private static int calcState; // 0 = 入力待ち, 1 = 演算子入力後
	private static TextView calcMainText;
	private static TextView calcSubText;
	/**
	 * calcInput is the first number and, after each evaluation, the running result. calcOperand is
	 * the second number. pendingOperator holds one of the full-width symbols ＋ － × ÷, or is empty.
	 */
	private static String calcInput;
	private static String calcOperand;
	private static String pendingOperator;
	/**
	 * Applies an operator key. In state 0 it only records the operator and waits for the second
	 * number. In state 1 with a second number typed, it first evaluates calcInput, pendingOperator
	 * and calcOperand into calcInput. Keys thus chain left to right: 2 ＋ 3 × yields 5 with ×
	 * pending, and then 4 ＝ yields 20.
	 */
	private static void applyCalcOperator(final String pOperator){
		if (calcState == 0) {
			//状態指標が入力待ちなら演算中に変更して演算子を記録。
			calcOperand = "";
			if (!pOperator.equals("=")) {
				pendingOperator = pOperator;
				calcState = 1;
			} else {
				pendingOperator = "";
			}
		} else {  //状態指標が演算中かデータ入力中の場合。
			// With no second number typed, another operator only replaces the pending one: 2 ＋ ×
			// leaves × pending and computes nothing.
			if (calcOperand.length() != 0) {
				//データ入力中の場合の演算処理。
				final BigDecimal n1 = DataStore.parseDecimal(calcInput);
				final BigDecimal n2 = DataStore.parseDecimal(calcOperand);
				try {
					BigDecimal res;
					if (pendingOperator.equals("＋")) {
						res = n1.add(n2);
					} else if (pendingOperator.equals("－")) {
						res = n1.subtract(n2);
					} else if (pendingOperator.equals("×")) {
						res = n1.multiply(n2);
					} else if (pendingOperator.equals("÷")) {
						// Division keeps four decimal places and truncates toward zero: 10 ÷ 3
						// gives 3.3333, and -10 ÷ 3 gives -3.3333.
						res = n1.divide(n2, 4, BigDecimal.ROUND_DOWN);
					} else {
						// An unrecognised pending operator leaves the state and the display
						// exactly as they were.
						return;
					}
					calcInput = priceFormat.format(res);
					// The formatted result may be at most 17 characters, sign and decimal point
					// included. A longer one resets the calculator to its opening state, and the
					// message stays on screen until the next key redraws it.
					if (calcInput.length() > 17){
						calcInput = "";
						calcOperand = "";
						calcState = 0;
						pendingOperator = "";
						calcMainText.setText("範囲を超えています.");
						return;
					}
				} catch (final ArithmeticException e) {
					//0で割った場合。
					calcOperand = "";
					// BigDecimal.divide throws ArithmeticException for a zero divisor. Only the
					// divisor is cleared, and state 1 with its operator is kept, so typing a new
					// divisor continues the same calculation.
					calcMainText.setText("0 では割れません.");
					return;
				} catch (final Exception e) {
					// Any other failure resets everything as AC does, but leaves an error message
					// on the display instead of a blank.
					calcInput = "";
					calcOperand = "";
					calcState = 0;
					pendingOperator = "";
					calcMainText.setText("計算できません.");
					return;
				}
			}
			// Reached after a successful evaluation, or when no second number was typed. ＝ ends in
			// state 0 with the result as the new first number; any other operator stays pending in
			// state 1.
			calcOperand = "";
			if (!pOperator.equals("＝")) {
				calcState = 1;
				pendingOperator = pOperator;
			} else {
				calcState = 0;
				pendingOperator = "";
			}
		}
		// The error paths return before this line, so their messages remain visible. Every normal
		// path redraws from the state fields.
		updateCalcDisplay();
	}
	/**
	 * Handles one calculator key, recognised by the button's label text rather than its id. The
	 * shared OK button is relabelled "＝" while a second number is being typed, so the same press
	 * acts as ＝ then and as OK otherwise.
	 */
	private static void handleCalcButton(final View vClicked, final AlertDialog dialog, final Button buttonOK, final EditText targetEdt){
		final String clickCalc = (String) ((Button) vClicked).getText();
		String entry;
		if ("AC".equals(clickCalc)) {
			//ＡＣボタン押下時。
			calcInput = "";
			calcOperand = "";
			pendingOperator = "";
			calcState = 0;
			updateCalcDisplay();
		} else if ("DEL".equals(clickCalc)) {
			//ＤＥＬボタン押下時。
			if (calcState != 0) {
				// In state 1, DEL first removes digits of the second number. Once that is empty, a
				// further DEL drops the pending operator and returns to editing the first number.
				if (calcOperand.length() > 0) {
					calcOperand = StringHelper.left(calcOperand, calcOperand.length() - 1);
				} else {
					pendingOperator = "";
					calcState = 0;
				}
			} else {
				if (calcInput.length() > 0) {
					calcInput = StringHelper.left(calcInput, calcInput.length() - 1);
				}
			}
			updateCalcDisplay();
		} else if (".".equals(clickCalc)) {
			//小数点ボタン押下時。
			if (calcState != 0) {
				//現在の状態が演算中かデータ入力中なら。
				if ("".equals(calcOperand)) calcOperand = "0.";
				// A point typed on an empty entry has already become "0."; this check then allows
				// at most one decimal point per number.
				if (!calcOperand.contains(".")) calcOperand += clickCalc;
			} else {
				// 最初の数値を入力中の場合。
				if ("".equals(calcInput)) calcInput = "0.";
				if (!calcInput.contains(".")) calcInput += clickCalc;
			}
			updateCalcDisplay();
		} else if ("+/-".equals(clickCalc)) {
			//状態指標が演算中かデータ入力中の場合。
			if (calcState != 0) {
				// +/- on an empty entry leaves a lone "-", so the next digit starts a negative
				// number. Otherwise it strips a leading minus or adds one.
				if (calcOperand.length() == 0) {
					calcOperand = "-";
				} else {
					if (calcOperand.charAt(0) == '-') {
						calcOperand = StringHelper.substringFrom(calcOperand, 2);
					} else {
						calcOperand = "-" + calcOperand;
					}
				}
			} else {
				if (calcInput.length() == 0) {
					calcInput = "-";
				} else {
					if (calcInput.charAt(0) == '-') {
						calcInput = StringHelper.substringFrom(calcInput, 2);
					} else {
						calcInput = "-" + calcInput;
					}
				}
			}
			updateCalcDisplay();
		} else {
			if ("＋".equals(clickCalc) || "－".equals(clickCalc) || "×".equals(clickCalc) || "÷".equals(clickCalc) || "＝".equals(clickCalc)) {
				//外部から演算子が押された時の加工処理。
				applyCalcOperator(clickCalc);
			} else {
				// The label reads OK only when no second number is being typed, so the display
				// shows the first number or the running result. That value is written to the
				// target with all its text selected, and the dialog closes with focus returned to
				// the target.
				if ("OK".equals(clickCalc)) {
					setTextAndSelectAll(targetEdt, StringHelper.decimalToString(DataStore.parseScaledDecimal(calcMainText.getText().toString())));
					closeDialogAndFocus(dialog, targetEdt);
				} else {
					// Digits go to the second number while an operator is pending, and to the
					// first number otherwise.
					entry = calcState == 1 ? calcOperand : calcInput;
					// Zero keys never build leading zeros. An entry of "0" or "-0" stays as it is.
					// An empty or bare "-" entry gets a single "0", even for "00". Any other entry
					// gets the key appended, so "5" then "00" gives "500".
					if (clickCalc.equals("0") || clickCalc.equals("00")) {
						if (entry.equals("0") || entry.equals("-0")) {
							// 不変
						} else if (entry.length() == 0 || entry.equals("-")) {
							entry += "0";
						} else {
							entry += clickCalc;
						}
					} else {
						// A lone leading zero is replaced rather than extended: "0" then 7 gives
						// "7", and "-0" then 7 gives "-7".
						if (entry.equals("0")) {
							entry = clickCalc;
						} else if (entry.equals("-0")) {
							entry = "-" + clickCalc;
						} else {
							entry = entry + clickCalc;
						}
					}
					if (calcState != 0) {
						calcOperand = entry;
					} else {
						calcInput = entry;
					}
					updateCalcDisplay();
				}
			}
		}
		//第２オペランドの入力中は＝、それ以外はＯＫを表示する。
		if (calcState == 0 || calcOperand.length() == 0) {
			// The shared button shows OK unless a second number is being typed, when it shows ＝.
			// Because keys are dispatched by label, this line decides what the button's next press
			// does.
			buttonOK.setText(android.R.string.ok);
		} else {
			buttonOK.setText("＝");
		}
	}
	/**
	 * Turns a hardware key into the symbol the calculator's key listener looks up, or "" for
	 * non-printing and unmapped keys. With Shift, 8 and the apostrophe key become "*", = and ;
	 * become "+", and minus becomes "=". These keys are first remapped to keypad codes.
	 */
	private static String keyToCalcSymbol(int keyCode, final KeyEvent event){
		if (event.isPrintingKey()) {
			if (event.isShiftPressed()) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_8: keyCode = KeyEvent.KEYCODE_NUMPAD_MULTIPLY; break;
					case KeyEvent.KEYCODE_MINUS: keyCode = KeyEvent.KEYCODE_NUMPAD_EQUALS; break;
					case KeyEvent.KEYCODE_EQUALS:
					case KeyEvent.KEYCODE_SEMICOLON: keyCode = KeyEvent.KEYCODE_NUMPAD_ADD; break;
					case KeyEvent.KEYCODE_APOSTROPHE: keyCode = KeyEvent.KEYCODE_NUMPAD_MULTIPLY; break;
				}
			}
			// Each digit or symbol that has both a main-row key and a keypad key maps both to the
			// same string.
			switch (keyCode) {
				case KeyEvent.KEYCODE_NUMPAD_0:
				case KeyEvent.KEYCODE_0: return "0";
				case KeyEvent.KEYCODE_NUMPAD_1:
				case KeyEvent.KEYCODE_1: return "1";
				case KeyEvent.KEYCODE_NUMPAD_2:
				case KeyEvent.KEYCODE_2: return "2";
				case KeyEvent.KEYCODE_NUMPAD_3:
				case KeyEvent.KEYCODE_3: return "3";
				case KeyEvent.KEYCODE_NUMPAD_4:
				case KeyEvent.KEYCODE_4: return "4";
				case KeyEvent.KEYCODE_NUMPAD_5:
				case KeyEvent.KEYCODE_5: return "5";
				case KeyEvent.KEYCODE_NUMPAD_6:
				case KeyEvent.KEYCODE_6: return "6";
				case KeyEvent.KEYCODE_NUMPAD_7:
				case KeyEvent.KEYCODE_7: return "7";
				case KeyEvent.KEYCODE_NUMPAD_8:
				case KeyEvent.KEYCODE_8: return "8";
				case KeyEvent.KEYCODE_NUMPAD_9:
				case KeyEvent.KEYCODE_9: return "9";
				case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
				case KeyEvent.KEYCODE_SLASH: return "/";
				case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				case KeyEvent.KEYCODE_STAR: return "*";
				case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				case KeyEvent.KEYCODE_MINUS: return "-";
				case KeyEvent.KEYCODE_NUMPAD_ADD:
				case KeyEvent.KEYCODE_PLUS: return "+";
				case KeyEvent.KEYCODE_NUMPAD_DOT:
				case KeyEvent.KEYCODE_PERIOD: return ".";
				case KeyEvent.KEYCODE_NUMPAD_EQUALS:
				case KeyEvent.KEYCODE_EQUALS: return "=";
			}
		}
		return "";
	}

	/**
	 * フォーカス有効かチェックする
	 *
	 * @param v View
	 * @param viewId ビューID
	 * @param keyCode キーコード
	 * @return true/false
	 */
	private static boolean isFocusableTarget(final View v, final int viewId, final int keyCode) {
		// Navigation may stop on viewId only if the view is shown and enabled, and a ListView only
		// if it has rows. For Enter only a single-line EditText qualifies, so Enter skips buttons,
		// spinners, lists and multi-line boxes.
		final View view = v.findViewById(viewId);
		if (!view.isShown()) return false;
		if (!view.isEnabled()) return false;
		if (view instanceof ListView && ((ListView) view).getCount() == 0) return false;
		if (isEnterKey(keyCode)) {
			// Enterキーでは単一行のEditTextにだけ移動する
			return view instanceof EditText && (((EditText) view).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) <= 0;
		}
		return true;
	}
	/**
	 * Role names for the dialog buttons: cancel is the right-hand button, add or edit the
	 * left-hand one, and OK the positive one.
	 */
	private static Button getCancelButton(final AlertDialog dialog) {
		return getRightDialogButton(dialog);
	}

	/**
	 * Cuts at the last dot only: "a.b.pdf" gives "a.b", and a name with no dot comes back
	 * unchanged.
	 */
	static String stripExtension(final String filename) {
		final int p = filename.lastIndexOf('.');
		return p >= 0 ? filename.substring(0, p) : filename;
	}
	private static Button getOkButton(final AlertDialog dialog) {
		return getPositiveButton(dialog);
	}
	/**
	 * Uses NEGATIVE below Lollipop and NEUTRAL from Lollipop on, while getRightDialogButton does
	 * the reverse, so callers can ask for the left or right button on any SDK level. A lookup that
	 * throws yields null.
	 */
	private static Button getLeftDialogButton(final AlertDialog dialog) {
		try {
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
				return dialog.getButton( DialogInterface.BUTTON_NEGATIVE );
			} else {
				return dialog.getButton( DialogInterface.BUTTON_NEUTRAL );
			}
		} catch (final Exception ex) {
			return null;
		}
	}
	private static Button getRightDialogButton(final AlertDialog dialog) {
		try {
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
				return dialog.getButton( DialogInterface.BUTTON_NEUTRAL );
			} else {
				return dialog.getButton( DialogInterface.BUTTON_NEGATIVE );
			}
		} catch (final Exception ex) {
			return null;
		}
	}
	private static Button getAddButton(final AlertDialog dialog) {
		return getLeftDialogButton(dialog);
	}
	/**
	 * Like the left and right lookups, it is called after show(), since AlertDialog creates its
	 * buttons only once the dialog is shown.
	 */
	private static Button getPositiveButton(final AlertDialog dialog) {
		try {
			return dialog.getButton( DialogInterface.BUTTON_POSITIVE );
		} catch (final Exception ex) {
			return null;
		}
	}
	/**
	 * F2 cycles focus through the three dialog buttons in the order add, cancel, OK and back to
	 * add, skipping hidden or disabled ones. When none of the three has focus, it starts from add.
	 * Exceptions are swallowed and leave focus where it is.
	 */
	private static void moveDialogFocus(final AlertDialog dialog){
		try {
			final Button cancelButton = getRightDialogButton(dialog);
			final Button okButton = getPositiveButton(dialog);
			final Button addButton = getLeftDialogButton(dialog);
			if (addButton != null && addButton.isFocused()) {
				if(cancelButton != null && cancelButton.isShown() && cancelButton.isEnabled() ) {
					cancelButton.requestFocusFromTouch();
				} else if (okButton != null && okButton.isShown() && okButton.isEnabled() ) {
					okButton.requestFocusFromTouch();
				} else if (addButton.isShown() && addButton.isEnabled() ) {
					addButton.requestFocusFromTouch();
				}
			} else if (cancelButton != null && cancelButton.isFocused()) {
				if (okButton != null && okButton.isShown() && okButton.isEnabled() ) {
					okButton.requestFocusFromTouch();
				} else if (addButton != null && addButton.isShown() && addButton.isEnabled() ) {
					addButton.requestFocusFromTouch();
				} else if (cancelButton.isShown() && cancelButton.isEnabled() ) {
					cancelButton.requestFocusFromTouch();
				}
			} else {
				if (addButton != null && addButton.isShown() && addButton.isEnabled() ) {
					addButton.requestFocusFromTouch();
				} else if (cancelButton != null && cancelButton.isShown() && cancelButton.isEnabled()) {
					cancelButton.requestFocusFromTouch();
				} else if (okButton != null && okButton.isShown() && okButton.isEnabled()) {
					okButton.requestFocusFromTouch();
				}
			}
		} catch (final Exception ex) {
		}
	}
	/**
	 * Moves the selection only for an index within 0 to count - 1; any other value, -1 included,
	 * is ignored.
	 */
	static void selectIfInRange(final AdapterView listView, int i){
		try {
			if (i >= 0) {
				if (i < listView.getCount()) {
					listView.setSelection(i);
				}
			}
		} catch (final Exception ex) {}
	}
	/**
	 * Tells handleNavigationKey whether a key may move focus, or must be left to the view. In an
	 * EditText, left and right pass only with no selection, no Shift, and the caret at the start
	 * (left) or end (right). Shift with up or down is left to the box. In a multi-line box Enter
	 * never passes, and up or down pass only with the caret at the very start or end. Outside
	 * EditText, everything except Enter passes.
	 */
	private static boolean canMoveCursor(final View v, final int viewId, final int keyCodeEx, final boolean isShift) {
		final View view = v.findViewById(viewId);
		if (view instanceof EditText) {
			if (keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT || keyCodeEx == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (((EditText) view).getSelectionStart() != ((EditText) view).getSelectionEnd()) return false;
				if (isShift) return false;
				final int p = ((EditText) view).getSelectionStart();
				if (keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (p != 0) return false;
				} else {
					if (p != ((EditText) view).length()) return false;
				}
			} else if (keyCodeEx == KeyEvent.KEYCODE_DPAD_UP || keyCodeEx == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (isShift) return false;
			}
			if ((((EditText) view).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
				if (isEnterKey(keyCodeEx)) return false;
				if (keyCodeEx == KeyEvent.KEYCODE_DPAD_UP) {
					if (((EditText) view).getSelectionStart() != 0) return false;
				}
				if (keyCodeEx == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (((EditText) view).getSelectionStart() != ((EditText) view).length()) return false;
				}
			}
		} else {
			if (isEnterKey(keyCodeEx)) return false;
		}
		return true;
	}
	/**
	 * Casts without checking, so the view passed in must be an EditText.
	 */
	static String getTextOf(final View view) {
		return((EditText) view).getText().toString();
	}
	/**
	 * Does nothing when the activity has no focused view.
	 */
	public static void hideKeyboard(final Activity activity) {
		final View view = activity.getCurrentFocus();
		hideSoftKeyboard(view);
	}
	/**
	 * Shared by every dialog, so a key accepted in one dialog also delays the next accepted key in
	 * any other.
	 */
	private static long lastKeyTime = System.currentTimeMillis();
	/**
	 * Debounce used before a key fires an action: true only when more than 200 ms have passed
	 * since the previous call. The time is stored on every call, accepted or not, so presses
	 * arriving every 150 ms keep being rejected.
	 */
	static boolean acceptKeyPress() {
		boolean accepted = System.currentTimeMillis() - lastKeyTime > 200L;
		lastKeyTime = System.currentTimeMillis();
		return accepted;
	}
	/**
	 * Uses the app activity's input method service, and ignores any failure.
	 */
	private static void hideSoftKeyboard(final View v) {
		if (v != null) {
			try {
				final InputMethodManager manager = (InputMethodManager) AppActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (final Exception ex) {}
		}
	}
	/**
	 * Same range guard as selectIfInRange, applied to spinners.
	 */
	static void setSpinnerIfValid(final Spinner spinner, final int i) {
		try {
			if (i >= 0) {
				if (i < spinner.getCount()) {
					spinner.setSelection(i);
				}
			}
		} catch (final Exception ex) {}
	}
	public static boolean isBackKey(final int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}
	/**
	 * One configurable document field. enabled decides visibility and label colour in the
	 * line-item dialog. A new field starts disabled, with an empty label and menu name.
	 */
	static class FormField {
		boolean enabled;
		String label;
		String defaultValue; // テンプレートメニュー名
		FormField() {
			enabled = false; label = ""; defaultValue = "";
		}
	}
	/**
	 * One FormField per document field, plus the *Default entries read by the line-item and
	 * product dialogs. The constructor sets only labels and menu names, so every enabled flag is
	 * false as constructed.
	 */
	public static class FormFields {
		public FormField title;
		FormField customerName;
		FormField company;
		FormField honorific;
		FormField address1;
		FormField address2;
		FormField phone;
		public FormField documentNumber;
		public FormField person;
		public FormField description;
		public FormField issueDate;
		FormField contactItems;
		public FormField unitPrice;
		public FormField quantity;
		public FormField tax;
		FormField taxRate;
		public FormField item1;
		public FormField item2;
		public FormField item3;
		public FormField item4;
		FormField item5;
		FormField item6;
		FormField item7;
		public FormField item8;
		public FormField priceDefault;
		public FormField specDefault;
		public FormField unitDefault;
		public FormField quantityDefault;
		public FormField taxDefault;
		FormField descriptionDefault;
		FormField calendarDefault;

		FormFields() {
			title = new FormField();
			customerName = new FormField();
			company = new FormField();
			honorific = new FormField();
			address1 = new FormField();
			address2 = new FormField();
			phone = new FormField();
			documentNumber = new FormField();
			person = new FormField();
			description = new FormField();
			issueDate = new FormField();
			contactItems = new FormField();
			unitPrice = new FormField();
			quantity = new FormField();
			tax = new FormField();
			taxRate = new FormField();
			item1 = new FormField();
			item2 = new FormField();
			item3 = new FormField();
			item4 = new FormField();
			item5 = new FormField();
			item6 = new FormField();
			item7 = new FormField();
			item8 = new FormField();

			priceDefault = new FormField();
			specDefault = new FormField();
			unitDefault = new FormField();
			quantityDefault = new FormField();
			taxDefault = new FormField();
			descriptionDefault = new FormField();
			calendarDefault = new FormField();
			// defaultValue ties a field to its template menu. The name "calendar" makes
			// openSelectDialog show a date picker instead.
			title.defaultValue = "default_title";
			honorific.defaultValue = "default_honorific";
			person.defaultValue = "default_person";
			description.defaultValue = "default_description";
			contactItems.defaultValue = "default_multiline";
			specDefault.defaultValue = "default_s_spec";
			unitDefault.defaultValue = "default_s_unit";
			descriptionDefault.defaultValue = "default_s_description";
			calendarDefault.defaultValue = "calendar";

			// Each label is padded with full-width spaces to four characters.
			title.label = "件名　　";
			customerName.label = "得意先名";
			honorific.label = "敬称　　";
			address1.label = "住所１　";
			address2.label = "住所２　";
			phone.label = "電話番号";
			documentNumber.label = "書類番号";
			person.label = "担当者　";
			description.label = "備考　　";
			issueDate.label = "発行日　";
			contactItems.label = "連絡事項";
			item1.label = "項目１　";
			item2.label = "項目２　";
			item3.label = "項目３　";
			item4.label = "項目４　";
			item5.label = "項目５　";
			item6.label = "項目６　";
			item7.label = "項目７　";
			item8.label = "項目８　";
		}

	}
	/** F2キーでダイアログのボタン間のフォーカスを移動する */
	static boolean handleF2KeyOnDialog(final AlertDialog dialog, final int keyCodeEx, final KeyEvent event){
		// F2 is consumed on every action. The focus move happens only on the first key-up that
		// passes the debounce, so holding F2 moves focus once. Any other key returns false for the
		// caller to handle.
		if(keyCodeEx == KeyEvent.KEYCODE_F2) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (event.getRepeatCount() == 0) {
					if (acceptKeyPress()) moveDialogFocus(dialog);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Keyboard navigation over focusIds, active only with the key-customisation setting. Enter,
	 * Tab, Down and Right move forward; Up, Left and Shift+Tab move back, skipping views that
	 * isFocusableTarget rejects. mastId1, mastId2 and mainViewId let the caller scroll a form to
	 * its top when focus reaches its first field; 0 for mainViewId turns that off. Returns true
	 * when the key was consumed.
	 */
	static boolean handleNavigationKey(final View srcView, int keyCodeEx, final KeyEvent event, final int[] focusIds, final int mastId1, final int mastId2, final int mainViewId) {
		if (!DataStore.settings.config.keyCustom) return false;
		// A WebView keeps all of its own keys.
		if (srcView instanceof WebView) return false;

		if (isEnterKey(keyCodeEx) || keyCodeEx == KeyEvent.KEYCODE_TAB || keyCodeEx == KeyEvent.KEYCODE_DPAD_DOWN || keyCodeEx == KeyEvent.KEYCODE_DPAD_UP
			|| keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT || keyCodeEx == KeyEvent.KEYCODE_DPAD_RIGHT) {
			final View v = srcView.getRootView();
			boolean isShift = (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
			boolean loopEdit = DataStore.settings.config.loopEdit;
			// Tab always wraps regardless of the loop setting. Shift+Tab becomes the negated Tab
			// code so the backward branch takes it, and isShift is cleared so canMoveCursor does
			// not read it as a Shift selection.
			if (keyCodeEx == KeyEvent.KEYCODE_TAB) {
				// Shift+Tabは -KEYCODE_TAB として逆方向に移動する
				if (isShift) {
					keyCodeEx = -KeyEvent.KEYCODE_TAB;
					isShift = false;
				}
				loopEdit = true;
			}
			final int focusedId = srcView.getId();
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				//対象がリストだったらコマンドを実装
				if (srcView instanceof ListView) {
					// In a non-empty list, Up and Down move between rows and leave the list only
					// at the first or last row, and only on the initial press, so a held key stops
					// at the edge. Left and Right jump to the first or last row and never leave
					// the list.
					final ListView listView = (ListView) srcView;
					if (listView.getCount() > 0) {
						final int position = listView.getSelectedItemPosition();
						if (keyCodeEx == KeyEvent.KEYCODE_DPAD_UP) {
							if (position != 0) return false;
							if (event.getRepeatCount() != 0) return true;
						} else if (keyCodeEx == KeyEvent.KEYCODE_DPAD_DOWN) {
							if (position < listView.getCount() - 1) return false;
							if (event.getRepeatCount() != 0) return true;
						} else if (keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT) {
							if (position > 0 && listView.getCount() > 0) {
								listView.setSelection(0);
							}
							return true;
						} else if (keyCodeEx == KeyEvent.KEYCODE_DPAD_RIGHT) {
							if (position < listView.getCount() - 1) {
								listView.setSelection(listView.getCount() - 1);
							}
							return true;
						}
					}
				}
				// カーソルキー移動のチェック
				if (!canMoveCursor(v, focusedId, keyCodeEx, isShift)) return false;

				// next stays -1 when the focused view is not in focusIds. The fallback loop then
				// picks the last focusable entry going back, or the first going forward.
				int next = -1;
				if (keyCodeEx == KeyEvent.KEYCODE_DPAD_UP || keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT || keyCodeEx == -KeyEvent.KEYCODE_TAB) {
					// Left reaches here in an EditText only with the caret already at the start.
					// The key is recorded and swallowed: focus stays put and the caret does not
					// move.
					if (keyCodeEx == KeyEvent.KEYCODE_DPAD_LEFT && srcView instanceof EditText) {
						rememberKey(keyCodeEx);
						return true; //カーソル移動
					}
					for (int i = 0; i < focusIds.length; i++) {
						if (focusedId == focusIds[i]) {
							int nCount = 0;
							do {
								i--;
								if (i < 0) {
									// Running off the front ends the walk and consumes the key in
									// three cases: looping is off, this is the second wrap (every
									// entry was rejected), or the key is auto-repeating, which
									// stops a held key at the edge. Without looping, the soft
									// keyboard is also hidden.
									if (!loopEdit || ++nCount >= 2 || event.getRepeatCount() != 0) {
										if (!loopEdit) hideSoftKeyboard(srcView);
										rememberKey(keyCodeEx);
										return true;
									}
									i = focusIds.length - 1; // 末尾から歩く
								}
							} while (!isFocusableTarget(v, focusIds[i], keyCodeEx));
							next = focusIds[i];
							// Moving back onto mastId1 scrolls the form view to the top.
							if (mainViewId != 0) {
								if (next == mastId1) v.findViewById(mainViewId).scrollTo(0, 0);
							}
							break;
						}
					}
					if (next < 0) {
						for (int i = focusIds.length - 1; i >= 0; i--) {
							if (isFocusableTarget(v, focusIds[i], keyCodeEx)) {
								next = focusIds[i];
								break;
							}
						}
						if (next < 0) return false;
					}
				} else {
					if (keyCodeEx == KeyEvent.KEYCODE_DPAD_RIGHT && srcView instanceof EditText) {
						rememberKey(keyCodeEx);
						return true; //カーソル移動
					}
					for (int i = 0; i < focusIds.length; i++) {
						if (focusedId == focusIds[i]) {
							int nCount = 0;
							do {
								// Example: focusIds {A, B, C}, C focused, looping on. Down steps i
								// to 3, wraps to 0 and lands on A if A qualifies; if nothing
								// qualifies, the second wrap stops the walk.
								i++;
								if (i >= focusIds.length) {
									if (!loopEdit || ++nCount >= 2 || event.getRepeatCount() != 0) {
										if (!loopEdit) hideSoftKeyboard(srcView);
										rememberKey(keyCodeEx);
										return true;
									}
									i = 0;
								}
							} while (!isFocusableTarget(v, focusIds[i], keyCodeEx));
							next = focusIds[i];
							if (mainViewId != 0) {
								// Enter landing on mastId2, or any forward key landing on mastId1,
								// scrolls mainViewId to the top. Wrapping from the buttons back to
								// the first field thus shows the start of the form.
								if ((isEnterKey(keyCodeEx) && next == mastId2) || next == mastId1) {
									View view = v.findViewById(mainViewId);
									view.scrollTo(0, 0);
								}
							}
							break;
						}
					}
					if (next < 0) {
						for (int i = 0; i < focusIds.length; i++) {
							if (isFocusableTarget(v, focusIds[i], keyCodeEx)) {
								next = focusIds[i];
								break;
							}
						}
						if (next < 0) return false;
					}
				}

				// The key is recorded so that its release is consumed as well.
				final View vNext = v.findViewById(next);
				requestFocusNow(vNext);
				rememberKey(keyCodeEx);
				return true;
			} else {
				// On release, the key is swallowed if its press moved focus, or if it would pass
				// canMoveCursor here. Otherwise the view receives the release.
				if (removePressedKey(keyCodeEx) || canMoveCursor(v, focusedId, keyCodeEx, isShift)) return true;
			}
		}
		return false;
	}
	/**
	 * Adds keyCode only if absent, so repeated presses before release leave a single entry.
	 */
	private static void rememberKey(final int keyCode) {
		for (int i = 0; i < pressedKeys.size(); i++) {
			final int code = pressedKeys.get(i);
			if (code == keyCode) return;
		}
		pressedKeys.add(keyCode);
	}

	/** フォーカス要求を遅らせて再実行する */
	private static Handler refocusHandler = new Handler();
	/**
	 * Focuses whatever focusedView holds when it runs, which may be a view focused after the post.
	 * It requests with no delay, so it never posts itself again.
	 */
	private static Runnable refocusTask = new Runnable() {
		@Override
		public void run() {
			DialogHelper.requestFocusNow(focusedView);
		}
	};
	/**
	 * Immediate focus request with no delayed second attempt.
	 */
	public static void requestFocusNow(final View v) {
		requestFocusDelayed(v, 0);
	}
	/**
	 * Records v as focusedView and requests focus at once. When ms > 0, a second attempt is posted
	 * ms milliseconds later, which takes focus again if something moved it in the meantime.
	 */
	public static void requestFocusDelayed(final View v, final int ms) {
		if (v != null) {
			try {
				focusedView = v;
				// A ListView gets plain requestFocus. Other views use requestFocusFromTouch, which
				// can take focus while the window is in touch mode.
				if (v instanceof ListView) {
					v.requestFocus();
				} else {
					v.requestFocusFromTouch();
				}
				if (ms > 0) refocusHandler.postDelayed(refocusTask, ms);
			} catch (final Exception ex) {}
		}
	}

	/**
	 * Lines of the form-list asset, read once and shared by every form spinner until
	 * clearFormCache drops them.
	 */
	private static ArrayList<String> formLines = null;
	/**
	 * Drops the cached form list so the next fillFormSpinner reads the asset again.
	 */
	static void clearFormCache(){
		if (formLines != null) {
			try {formLines.clear();} catch (final Exception ex){}
			formLines = null;
		}
	}
	/**
	 * A plain spinner with no favourites block, since favoriteCount is 0. The spinner itself is
	 * returned as an AdapterView.
	 */
	static AdapterView fillSpinner(final Spinner spinner, final String[] items) {
		final ArrayAdapter<String> adapter = new HighlightSpinnerAdapter(AppActivity.getInstance(), spinner, 0);
		for (int i = 0; i < items.length; i++) {
			adapter.add(items[i]);
		}
		spinner.setAdapter(adapter);
		return spinner;
	}
	/**
	 * Fills a form spinner from the cached asset list and selects formName. When favoriteCount >
	 * 0, the current form and the recent forms are placed on top as a favourites block. Names
	 * missing from the asset list are left out of the block, and the real block size replaces
	 * favoriteCount so the separator falls under its last row.
	 */
	static void fillFormSpinner(final Spinner spinner, final String formName, final int favoriteCount) {
		try {
			final HighlightSpinnerAdapter adapter = new HighlightSpinnerAdapter(AppActivity.getInstance(), spinner, favoriteCount);
			final String selectName = stripExtension(formName);
			int position = 0;
			if (formLines == null) {
				formLines = FileUtils.readAssetLines("system/form.txt", true);
				if (formLines == null) {
					MessageHelper.showToast("ERROR : 帳票リストの読み込みに失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
				}
			}
			for (int i = 0; i < formLines.size(); i++) {
				adapter.add(formLines.get(i));
			}
			if (favoriteCount > 0) {
				// 最近使った帳票と現在の帳票を先頭に追加する
				int count = 0;
				final ArrayList<String> recentForms = DataStore.settings.favorites;
				if (recentForms != null && recentForms.size() > 0) {
					// Walking the favourites from last to first and inserting each at index 0
					// leaves them in stored order: favourites X, Y appear on top as X, Y.
					for (int i = DataStore.settings.favorites.size() - 1; i >= 0; i--) {
						final String name = DataStore.settings.favorites.get(i);
						if (formLines.indexOf(name) >= 0) {
							adapter.insert(name, 0);
							count++;
						}
					}
				}
				final String currentName = stripExtension(DataStore.settings.config.formFileName);
				if (formLines.indexOf(currentName) >= 0) {
					// The current form is inserted last, so it lands above the favourites. With
					// current Z and favourites X, Y the list starts Z, X, Y, continues with the
					// full asset list, and favoriteCount becomes 3.
					adapter.insert(currentName, 0);
					count++;
				}
				adapter.favoriteCount = count;
			}
			spinner.setAdapter(adapter);
			if (adapter.getCount() > 0) {
				// getPosition returns the first match, so a form that also sits in the favourites
				// block is selected there. Without any match the selection stays at 0.
				final int p = adapter.getPosition(selectName);
				if (p >= 0) position = p;
			}
			setSpinnerIfValid(spinner, position);
		} catch (final Exception ex) {}
	}
	/**
	 * Dismisses the dialog, then requests focus on vfocus with a second attempt 100 ms later, so
	 * focus lands on the target after the dialog's window has gone. A null vfocus only dismisses.
	 */
	static void closeDialogAndFocus(final AlertDialog dialog, final View vfocus){
		dialog.dismiss();
		if (vfocus != null) {
			focusedView = vfocus;
			requestFocusDelayed(vfocus, 100);
		}
	}

	/**
	 * The three text helpers differ only in caret placement: start, end, or all text selected. A
	 * null text keeps the box's contents, so callers can use them just to focus a box.
	 */
	public static void setTextAndFocus(final EditText textbox, final String text)  {
		try {
			if (text != null) textbox.setText(text);
			requestFocusNow(textbox);
			textbox.setSelection(0);
		} catch (final Exception ex) {}
	}
	public static void setTextAndFocusEnd(final EditText textbox, final String text) {
		try {
			if (text != null) textbox.setText(text);
			requestFocusNow(textbox);
			textbox.setSelection(textbox.length());
		} catch (final Exception ex) {}
	}

	public static void setTextAndSelectAll(final EditText textbox, final String text) {
		try {
			if (text != null) textbox.setText(text);
			requestFocusNow(textbox);
			textbox.selectAll();
		} catch (final Exception ex) {}
	}
	/**
	 * Shown when building or showing a dialog throws.
	 */
	private static void showDialogError() {
		MessageHelper.showToast("ERROR : ダイアログの表示に失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
	}
	/**
	 * テンプレート選択ダイアログを表示する
	 *
	 * @param act アクティビティ
	 * @param settingName テンプレートメニュー名
	 * @param textbox 選択結果を入れるテキストボックス
	 */
	public static void openSelectDialog(final Activity act, final String settingName, final EditText textbox) {
		// The menu name "calendar" opens the date picker instead of a list.
		if (settingName.equals("calendar")) {
			openDatePicker(act, textbox);
			return;
		}
		hideKeyboard(act);

		// Captured before the dialog takes focus, so Cancel in list mode can return focus to the
		// view that was active when the list opened.
		final View vfocus = DialogHelper.focusedView;
		String sItems[];
		// An empty settingName opens nothing at all.
		if (settingName.length() != 0) {
			final File file = new File(DataStore.getConfDir() + "/" + settingName + ".menu");
			// A user menu file named settingName plus ".menu" in the config directory takes
			// priority. The built-in list asset is read only when that file does not exist.
			if (!file.exists()) {
				boolean isMatch = false;
				final ArrayList<String> arItems = new ArrayList<>();
				// The built-in asset is read once into DataStore.extraNames. On failure an empty
				// list is cached, so the error shows once and every menu then shows the
				// placeholder.
				if (DataStore.extraNames == null) {
					DataStore.extraNames = FileUtils.readAssetLines("system/menu.txt", true);
					if (DataStore.extraNames == null) {
						MessageHelper.showToast("ERROR : テンプレートリストの読み込みに失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
						DataStore.extraNames = new ArrayList<>();
					}
				}
				// The asset holds sections headed "$[name]". Lines count only after the header
				// matching settingName, up to the next "$[" header, and blank lines or lines
				// starting with # or / are skipped. The untrimmed line is stored, so leading
				// spaces stay in the item.
				for (int i = 0; i < DataStore.extraNames.size(); i++) {
					final String line = DataStore.extraNames.get(i).trim();
					if (line.equals("$[" + settingName + "]")) {
						isMatch = true;
						continue;
					}
					// 該当セクション外・空行・コメント行は読み飛ばす
					if (!isMatch || line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '/') continue;
					// 次のセクションに達したら終了
					if (StringHelper.left(line, 2).equals("$[")) break;
					arItems.add(DataStore.extraNames.get(i));
				}
				// A missing or empty section yields the single placeholder item. Item clicks
				// ignore it, and Edit treats it as empty text.
				if (isMatch && arItems.size() != 0) {
					sItems = new String[arItems.size()];
					for (int i = 0; i < arItems.size(); i++) sItems[i] = arItems.get(i);
				} else {
					sItems = new String[]{"テンプレートが登録されていません"};
				}
			} else {
				final ArrayList<String> arItems = FileUtils.readFileLines(DataStore.getConfDir() + "/" + settingName + ".menu");
				if (arItems == null) MessageHelper.showToast("ERROR : テンプレートファイルの読み込みに失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
				sItems = DataStore.toStringArray(arItems);
			}
			final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.select_dialog, null);
			final ListView listView = view.findViewById(R.id.select_listview);
			final EditText editText = view.findViewById(R.id.select_edit);
			final SelectListAdapter adapter = new SelectListAdapter(AppActivity.getInstance(), listView);

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance() );
				builder.setView(view);
				// リスナ登録
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {}
				});
				// The dialog opens in list mode: list shown, editor hidden, selectEditing false.
				setVisible(listView, true);
				editText.setVisibility(View.GONE);
				selectEditing = false;
				for (int i = 0; i < sItems.length; i++) {
					adapter.add(sItems[i]);
				}
				listView.setAdapter(adapter);
				try {
					// Highlights and scrolls to the entry equal to the box's current text.
					// Failures in that step are caught, leaving the list unselected.
					if (adapter.getCount() > 0 ) {
						final int index = adapter.getPosition(textbox.getText().toString());
						listView.setSelection(adapter.selectedIndex = index);
					}
				} catch (final Exception ex){}
				// The single-space labels make each button non-empty, so AlertDialog creates all
				// three. Real labels and listeners are set after show(). Because those listeners
				// are set on the Button views themselves, a press does not close the dialog
				// automatically.
				builder.setNeutralButton(" ", null);
				builder.setNegativeButton(" ", null);
				builder.setPositiveButton(" ", null);
				final AlertDialog dialog = builder.create();
				dialog.show();
				final Button buttonEdit = getAddButton(dialog);
				final Button buttonCancel = getCancelButton(dialog);
				final Button buttonOK = getOkButton(dialog);

				buttonEdit.setText("編集");
				buttonCancel.setText(android.R.string.cancel);
				buttonOK.setText(android.R.string.ok);
				// OK is visible only in edit mode, where it saves the editor's text.
				buttonOK.setVisibility(View.GONE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
						final String selectedItem = adapter.getItem(position);
						if (selectedItem.equals("テンプレートが登録されていません")) return;
						// Items store line breaks as a backslash followed by n; these become real
						// newlines in the target box.
						setTextAndFocusEnd(textbox, selectedItem.replace("\\n", "\n"));
						closeDialogAndFocus(dialog, textbox);
					}
				});
				// The last three slots of the static selectFocusIds receive the button ids, which
				// exist only after show(). Each opening overwrites the ids left by the previous
				// one.
				selectFocusIds[selectFocusIds.length - 3] = buttonEdit.getId();
				selectFocusIds[selectFocusIds.length - 2] = buttonCancel.getId();
				selectFocusIds[selectFocusIds.length - 1] = buttonOK.getId();
				final View.OnKeyListener keyListener = new View.OnKeyListener() {
					@Override
					public boolean onKey(final View v, final int kc, final KeyEvent event) {
						// With key customisation, Back acts like Cancel, so in edit mode it first
						// returns to the list.
						if (kc == KeyEvent.KEYCODE_F2) return handleF2KeyOnDialog(dialog, kc, event);
						if (DataStore.settings.config.keyCustom && isBackKey(kc)) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (event.getRepeatCount() == 0) {
									if (acceptKeyPress()) buttonCancel.callOnClick();
								}
							}
							return true;
						}
						return handleNavigationKey(v, kc, event, selectFocusIds,0,0,0);
					}
				};
				final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(final View view, final boolean hasFocus) {
						if (hasFocus) focusedView = view;
					}
				};
				for (int i = 0; i < selectFocusIds.length; i++) {
					final View v = dialog.findViewById(selectFocusIds[i]);
					bindKeyAndFocus(v, keyListener, focusListener);
				}
				final View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View buttonClickedView) {
						// Drives the two modes. Edit copies every item into the editor, one per
						// line. OK saves the editor's text if it changed and reloads the list.
						// Cancel leaves edit mode or, in list mode, closes the dialog.
						// bEndEditText requests a mode switch, whose direction comes from
						// selectEditing.
						Boolean bEndEditText = false;
						if (buttonClickedView.equals(buttonEdit)) {
							menuText = "";
							for (int i = 0; i < adapter.getCount(); i++) {
								menuText = menuText.concat(i == 0 ? adapter.getItem(i) : "\n" + adapter.getItem(i));
							}
							if (menuText.equals("テンプレートが登録されていません")) menuText = "";
							editText.setText(menuText);
							bEndEditText = true;
						} else if (buttonClickedView.equals(buttonOK)) {
							// Unchanged text skips the save and only switches back to the list.
							if (!menuText.equals(editText.getText().toString())) {
								String[] menuLines = null;
								if (settingName.length() != 0){
									menuLines = StringHelper.splitLines(editText.getText().toString(), true);
									final File file = new File(DataStore.getConfDir() + "/" + settingName + ".menu");
									// The menu file is deleted before writing. If no lines remain
									// it stays deleted, so the built-in section is used the next
									// time this menu opens.
									file.delete();
									if (menuLines != null && menuLines.length > 0) {
										try {
											FileOutputStream fs = null;
											OutputStreamWriter osw = null;
											BufferedWriter bw = null;
											try {
												// Opened for appending, but the file was just
												// deleted, so it ends up holding exactly these lines
												// in UTF-8, each followed by a newline. Write errors
												// are swallowed.
												fs = new FileOutputStream(file, true);
												osw = new OutputStreamWriter(fs, "UTF-8");
												bw = new BufferedWriter(osw);
												for (int j = 0; j < menuLines.length; j++) {
													bw.write(menuLines[j] + "\n");
												}
												bw.flush();
											} finally {
												if(bw != null){
													try {bw.close();} catch (Exception e) {}
												}
												if(osw != null){
													try {osw.close();} catch (Exception e) {}
												}
												if(fs != null) {
													try {fs.close();} catch (Exception e) {}
												}
											}
										} catch (final Exception ex) {}
									}
								}
								// The list is refilled from what was typed, whether or not the
								// file write succeeded.
								adapter.clear();
								if (menuLines != null) {
									for (int i = 0; i < menuLines.length; i++) adapter.add(menuLines[i]);
								}
								adapter.notifyDataSetChanged();
							}
							bEndEditText = true;
						} else if (buttonClickedView.equals(buttonCancel)) {
							if (selectEditing) {
								bEndEditText = true;
							} else {
								closeDialogAndFocus(dialog, vfocus);
							}
						}
						if (bEndEditText) {
							// selectEditing still holds the mode being left. When true, the dialog
							// returns to the list and becomes cancellable again. When false, it
							// enters the editor, stops being cancellable, and puts the caret at
							// the end of the text.
							if (selectEditing) {
								hideSoftKeyboard(editText);
								setVisible(listView, true);
								editText.setVisibility(View.GONE);
								buttonEdit.setVisibility(View.VISIBLE);
								buttonOK.setVisibility(View.GONE);
								dialog.setCancelable(true);
								requestFocusNow(listView);
							} else {
								setVisible(listView, false);
								editText.setVisibility(View.VISIBLE);
								buttonEdit.setVisibility(View.GONE);
								buttonOK.setVisibility(View.VISIBLE);
								dialog.setCancelable(false);
								DialogHelper.requestFocusNow(editText);
								editText.setSelection(editText.length());
							}
							selectEditing = !selectEditing;
						}
					}
				};
				buttonEdit.setOnClickListener(clickListener);
				buttonCancel.setOnClickListener(clickListener);
				buttonOK.setOnClickListener(clickListener);
			} catch (final Exception ex) {
				showDialogError();
			}
		}
	}
	/**
	 * Mode of the open template dialog. Being static, only one such dialog is tracked at a time.
	 */
	static private boolean selectEditing;
	/**
	 * The editor text as filled in by Edit; on OK, a difference from it means the menu must be
	 * saved.
	 */
	private static String menuText;
	/**
	 * Focus order of the template dialog; the three -1 slots are replaced with button ids each
	 * time it opens.
	 */
	private static int[] selectFocusIds = { R.id.select_listview, R.id.select_edit, -1, -1, -1 };
	/**
	 * true shows the group; false sets it to GONE, so it takes no space in the layout. Failures,
	 * such as a null view, are ignored.
	 */
	static void setVisible(final ViewGroup vg, final boolean isVisible) {
		int visibility = isVisible ? ViewGroup.VISIBLE : ViewGroup.GONE;
		try { vg.setVisibility(visibility); } catch (final Exception ex){}
	}
	/**
	 * Opens the calculator for targetEdt. The box's value becomes the first number, and a zero
	 * value starts as a blank entry rather than "0". All other calculator state is reset. Buttons
	 * and keys then go through handleCalcButton until OK writes the result back.
	 */
	private static void openCalculator(final Activity activity, final EditText targetEdt) {
		hideKeyboard(activity);
		final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = inflater.inflate(R.layout.calc_panel, null);

		final BigDecimal decInput = DataStore.parseDecimal(targetEdt.getText().toString().trim());
		if (decInput.signum() == 0) {
			calcInput = "";
		} else {
			// toPlainString avoids exponent notation, so a value of 1E+3 is entered as "1000".
			calcInput = decInput.toPlainString();
		}
		calcOperand = "";
		pendingOperator = "";
		calcState = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance());
		builder.setCancelable(true);
		builder.setView(view);
		// リスナ登録
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// btn_equ is the shared OK / ＝ button. Its label starts as OK because no second number
		// exists yet.
		final Button OKButton = view.findViewById(R.id.btn_equ);
		OKButton.setText(android.R.string.ok);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
				// Only key-down events are translated; all other actions return false to the
				// dialog.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					View vClicked;
					String clickKey = keyToCalcSymbol(keyCode, event);
					if (clickKey.equals("0")) {
						vClicked = view.findViewById(R.id.btn_0);
					}
					else if (clickKey.equals("1")) {
						vClicked = view.findViewById(R.id.btn_1);
					}
					else if (clickKey.equals("2")) {
						vClicked = view.findViewById(R.id.btn_2);
					}
					else if (clickKey.equals("3")) {
						vClicked = view.findViewById(R.id.btn_3);
					}
					else if (clickKey.equals("4")) {
						vClicked = view.findViewById(R.id.btn_4);
					}
					else if (clickKey.equals("5")) {
						vClicked = view.findViewById(R.id.btn_5);
					}
					else if (clickKey.equals("6")) {
						vClicked = view.findViewById(R.id.btn_6);
					}
					else if (clickKey.equals("7")) {
						vClicked = view.findViewById(R.id.btn_7);
					}
					else if (clickKey.equals("8")) {
						vClicked = view.findViewById(R.id.btn_8);
					}
					else if (clickKey.equals("9")) {
						vClicked = view.findViewById(R.id.btn_9);
					}
					else if (clickKey.equals("/")) {
						vClicked = view.findViewById(R.id.btn_div);
					}
					else if (clickKey.equals("*")) {
						vClicked = view.findViewById(R.id.btn_multi);
					}
					else if (clickKey.equals("-")) {
						vClicked = view.findViewById(R.id.btn_minus);
					}
					else if (clickKey.equals("+")) {
						vClicked = view.findViewById(R.id.btn_plus);
					}
					else if (clickKey.equals(".")) {
						vClicked = view.findViewById(R.id.btn_dot);
					} else if (clickKey.equals("=")) {
						// "=" presses the shared button directly, so it follows whatever that
						// button's label currently is.
						vClicked = OKButton;
						handleCalcButton(vClicked, dialog, OKButton, targetEdt);
						return true;
					} else {
						// Keys without a symbol: Backspace deletes, Forward Delete clears all, F1
						// toggles the sign, and Up, Down, Left and Right pick ×, ÷, − and +.
						if (keyCode == KeyEvent.KEYCODE_DEL) {
							vClicked = view.findViewById(R.id.btn_del);
						}
						else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
							vClicked = view.findViewById(R.id.btn_ac);
						}
						else if (keyCode == KeyEvent.KEYCODE_F1) {
							vClicked = view.findViewById(R.id.btn_pm);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							vClicked = view.findViewById(R.id.btn_multi);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							vClicked = view.findViewById(R.id.btn_div);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							vClicked = view.findViewById(R.id.btn_minus);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							vClicked = view.findViewById(R.id.btn_plus);
						} else {
							// Enter presses the shared button, subject to the debounce. Every
							// other unmapped key goes to the dialog as usual.
							if (isEnterKey(keyCode)) {
								if (acceptKeyPress()) {
									vClicked = OKButton;
									handleCalcButton(vClicked, dialog, OKButton, targetEdt);
								}
								return true;
							} else {
								return false;
							}
						}
					}
					handleCalcButton(vClicked, dialog, OKButton, targetEdt);
					return true;
				} else {
					return false;
				}
			}
		});
		try {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View vClicked) {
					handleCalcButton(vClicked, dialog, OKButton, targetEdt);
				}
			};
			view.findViewById(R.id.btn_0).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_00).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_1).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_2).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_3).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_4).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_5).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_6).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_7).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_8).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_9).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_ac).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_del).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_div).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_dot).setOnClickListener(clickListener);
			OKButton.setOnClickListener(clickListener);
			view.findViewById(R.id.btn_minus).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_plus).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_multi).setOnClickListener(clickListener);
			view.findViewById(R.id.btn_pm).setOnClickListener(clickListener);
			// The display fields are static and point at this panel, so only the most recently
			// opened calculator is updated.
			calcMainText = view.findViewById(R.id.panel_calc);
			calcSubText = view.findViewById(R.id.panel_mid);
			updateCalcDisplay();
		} catch (final Exception ex) {
			showDialogError();
		}
	}
	/**
	 * The main display shows the second number once typing has started, and the first number or
	 * result otherwise. The small display shows the pending operator only while the second
	 * number's first key is awaited.
	 */
	private static void updateCalcDisplay() {
		String mainText;
		if (calcState == 1 && calcOperand.length() != 0) {
			mainText = calcOperand;
		} else {
			mainText = calcInput;
		}
		calcMainText.setText(mainText);
		String subText;
		if (calcState == 1 && calcOperand.length() == 0) {
			subText = pendingOperator;
		} else {
			subText = "";
		}
		calcSubText.setText(subText);
	}
	/**
	 * Increments the digits after the last non-digit character while keeping their width and any
	 * prefix. When nothing follows that character, "00" is used. An all-digit code is incremented
	 * as a whole, and a result that wraps to all zeros becomes 1 at the same width, so "99" gives
	 * "01". Errors return the input unchanged.
	 */
	public static String incrementCode(String sNo) {
		try {
			if (sNo.length() > 0) {
				for (int i = sNo.length(); i > 0; i--) {
					if (!"0123456789".contains(StringHelper.mid(sNo, i, 1))) {
						String digits = StringHelper.substringFrom(sNo, i + 1);
						if (digits.length() == 0) digits = "00";
						sNo = StringHelper.left(sNo, i);
						// Prepending fifteen zeros and keeping the last digits.length() characters
						// preserves the width: "009" plus one is "...010", which is cut back to
						// "010".
						String incremented = "000000000000000" + Integer.toString(StringHelper.parseInt(digits) + 1);
						incremented = StringHelper.right(incremented, digits.length());
						sNo += StringHelper.parseInt(incremented) == 0 ? StringHelper.right("000000000000001", incremented.length()) : incremented;
						return sNo;
					}
				}
				String incremented = "000000000000000" + Integer.toString(StringHelper.parseInt(sNo) + 1);
				incremented = StringHelper.right(incremented, sNo.length());
				sNo = StringHelper.parseInt(incremented) == 0 ? StringHelper.right("000000000000001", incremented.length()) : incremented;
			}
		} catch (final Exception ex) {}
		return sNo;
	}
	public static String formatDate(final int pYear, final int pMonth, final int pDay) {
		return formatDateWithSeparator(pYear, pMonth, pDay, "/");
	}
	/**
	 * The month follows Calendar's zero-based numbering and is printed plus one, zero-padded. All
	 * three arguments zero means today. Year 0 prints only month and day, and day 0 prints only
	 * year and month. Month index 2 prints as "03" and day 7 as "07".
	 */
	public static String formatDateWithSeparator(final int pYear, final int pMonth, final int pDay, final String separator){
		int currentYear = pYear;
		int currentMonth = pMonth;
		int currentDate = pDay;
		String sResult;
		if (currentYear == 0 && currentMonth == 0 && currentDate == 0) {
			final Calendar c = Calendar.getInstance();
			currentYear = c.get(Calendar.YEAR);
			currentMonth = c.get(Calendar.MONTH);
			currentDate = c.get(Calendar.DATE);
			sResult = Integer.toString(currentYear) + separator + StringHelper.right("00" + Integer.toString(currentMonth + 1), 2) + separator + StringHelper.right("00" + Integer.toString(currentDate), 2);
		}
		else {
			if (currentYear == 0) sResult = StringHelper.right("00" + Integer.toString(currentMonth + 1), 2) + separator + StringHelper.right("00" + Integer.toString(currentDate), 2);
			else if (currentDate == 0) sResult = Integer.toString(currentYear) + separator + StringHelper.right("00" + Integer.toString(currentMonth + 1), 2);
			else sResult = Integer.toString(currentYear) + separator + StringHelper.right("00" + Integer.toString(currentMonth + 1), 2) + separator + StringHelper.right("00" + Integer.toString(currentDate), 2);
		}
		return sResult;
	}
	/**
	 * Text with at least three "/"-separated parts sets the picker's start as year, month and day;
	 * the month is one-based in the text and made zero-based here. Otherwise the picker starts at
	 * today. The chosen date goes back into the box in the same slash form, with the caret at the
	 * end.
	 */
	public static void openDatePicker(final Activity activity, final EditText calendarEdt) {
		hideKeyboard(activity);
		try {
			final Calendar c = Calendar.getInstance();
			int currentYear = c.get(Calendar.YEAR);
			int currentMonth = c.get(Calendar.MONTH);
			int currentDate = c.get(Calendar.DATE);
			String sText = calendarEdt.getText().toString().trim();
			if (sText.contains("/")) {
				final ArrayList<String> arTerms = StringHelper.splitByRegex(sText, "/");
				if (arTerms.size() >= 3){
					currentYear = StringHelper.parseInt(arTerms.get(0));
					currentMonth = StringHelper.parseInt(arTerms.get(1)) - 1;
					currentDate = StringHelper.parseInt(arTerms.get(2));
				}
			}
			final DatePickerDialog dialog = new DatePickerDialog(AppActivity.getInstance(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(final DatePicker view, final int pYear, final int pMonth, final int pDay) {
					setTextAndFocusEnd(calendarEdt, formatDate(pYear, pMonth, pDay));
				}
			}, currentYear, currentMonth, currentDate);
			dialog.show();
			final Button buttonOK = getOkButton(dialog);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
					final View vFocused = dialog.getCurrentFocus();
					if (keyCode == KeyEvent.KEYCODE_F2){
						return handleF2KeyOnDialog(dialog, keyCode, event);
					} else if (DataStore.settings.config.keyCustom && isEnterKey(keyCode)) {
						// With key customisation, Enter on anything but a button presses OK on
						// release, subject to the debounce, so Enter in the picker's fields
						// accepts the date. On a button, Enter is left to the button.
						if (!(vFocused instanceof Button) && !(vFocused instanceof ImageButton)) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (event.getRepeatCount() == 0) {
									if (acceptKeyPress()) buttonOK.callOnClick();
								}
							}
							return true;
						}
					}
					return false;
				}
			});
		} catch (final Exception ex) {
			showDialogError();
		}
	}
	/**
	 * Focus order of the number dialog: the edit box, then two slots replaced by the cancel and OK
	 * ids each time it opens.
	 */
	private static int[] numberFocusIds = { R.id.number_dialog_edit, -1, -1 };
	/**
	 * Edits the number-format text. OK stores it in DataStore.settings.config.numberFormat and
	 * copies it into numberEdt; Cancel changes nothing.
	 */
	public static void openNumberDialog(final Activity activity, final String title, final String numText, final EditText numberEdt) {
		hideKeyboard(activity);

		try {
			final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			final View view = inflater.inflate(R.layout.number_dialog, null);
			final EditText textbox = view.findViewById(R.id.number_dialog_edit);
			setTextAndFocusEnd(textbox, numText);
			AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance()).setTitle(title).setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					DataStore.settings.config.numberFormat = textbox.getText().toString();
					setTextAndFocusEnd(numberEdt, DataStore.settings.config.numberFormat);
				}
			});
			builder.setNegativeButton(AppActivity.getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
			final Button buttonCancel = getCancelButton(dialog);
			final Button buttonOK = getOkButton(dialog);
			numberFocusIds[numberFocusIds.length - 2] = buttonCancel.getId();
			numberFocusIds[numberFocusIds.length - 1] = buttonOK.getId();

			final View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
					// With key customisation, Enter presses OK on key-down and Back presses Cancel
					// on key-up. Each fires once per press, subject to the debounce, and both keys
					// are consumed on every action.
					if (DataStore.settings.config.keyCustom) {
						if (isEnterKey(keyCode)) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (event.getRepeatCount() == 0) {
									if (acceptKeyPress()) buttonOK.callOnClick();
								}
							}
							return true;
						}
						if (isBackKey(keyCode)) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (event.getRepeatCount() == 0) {
									if (acceptKeyPress()) buttonCancel.callOnClick();
								}
							}
							return true;
						}
					}
					if (keyCode == KeyEvent.KEYCODE_F2) return handleF2KeyOnDialog(dialog, keyCode, event);
					return handleNavigationKey(v, keyCode, event, numberFocusIds, 0,0,0);
				}
			};
			final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					if (hasFocus) DialogHelper.focusedView = view;
				}
			};
			for (int i = 0; i < numberFocusIds.length; i++) {
				final View v = dialog.findViewById(numberFocusIds[i]);
				bindKeyAndFocus(v, keyListener, focusListener);
			}
		} catch (final Exception ex) {
			showDialogError();
		}
	}
	public interface PdfSaveListener { void save(String sFilename, String sPassword, boolean pdfOpen); }
	/**
	 * Asks for a PDF file name prefilled with fileNameWOE, a password, and whether to open the
	 * file afterwards. OK stores the open flag in the settings when it changed, then passes all
	 * three values to listener. Cancel does nothing.
	 */
	public static void openSavePdfDialog(final Activity activity, final String fileNameWOE, final PdfSaveListener listener){
		hideKeyboard(activity);
		try {
			final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.save_pdf_dialog, null);
			final EditText filenameEdt = view.findViewById(R.id.save_pdf_dialog_edit);
			final EditText passwordEdt = view.findViewById(R.id.save_pdf_dialog_password);
			final CheckBox checkBox = view.findViewById(R.id.save_pdf_dialog_checkbox);
			checkBox.setChecked(DataStore.settings.config.pdfOpen);

			setTextAndFocusEnd(filenameEdt, fileNameWOE);
			final AlertDialog dialog = new AlertDialog.Builder(AppActivity.getInstance())
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						if (checkBox.isChecked() != DataStore.settings.config.pdfOpen) {
							DataStore.settings.config.pdfOpen = checkBox.isChecked();
						}
						listener.save(filenameEdt.getText().toString(), passwordEdt.getText().toString(), checkBox.isChecked());
					}
				})
				.setNegativeButton(AppActivity.getResourceString(android.R.string.cancel), null)
				.create();
			dialog.show();
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
					// Only F2 is handled here; all other keys reach the dialog as usual.
					return handleF2KeyOnDialog(dialog, keyCode, event);
				}
			});
		} catch (final Exception ex){
			showDialogError();
		}
	}
	/**
	 * Focus order of the line-item dialog. The last three slots receive the back, forward and OK
	 * button ids each time it opens.
	 */
	private static final int[] productFocusIds = { R.id.p_name_edit, R.id.p_spec_edit, R.id.p_quantity_edit, R.id.p_unit_edit, R.id.p_price_edit, R.id.p_description_edit, R.id.p_tax_spinner, R.id.p_tax_edit, R.id.p_date_edit, -1, -1, -1 };
	/**
	 * Trimmed name of the line last loaded by fillProductFields; empty for a new line.
	 */
	static String lastProductName = "";
	/**
	 * Opens the line-item editor over DataStore.currentDocument.specs. A new line starts blank,
	 * with a save-and-next button and a cancel button. An existing line gets previous and next
	 * buttons, enabled by its place in the list. Clicks on all three buttons go to
	 * ProductSaveClickListener, which is given the buttons, the dialog, the prior focus and
	 * saveListener.
	 */
	public static void openProductDialog(final Activity activity, final int position, final Boolean isNewProduct, final ProductSaveListener saveListener) {
		hideKeyboard(activity);
		final View vFocused = DialogHelper.focusedView;

		final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View dialogView = inflater.inflate(R.layout.product_dialog, null);
		final View mainView = dialogView.findViewById(R.id.product_scrollView_main);
		// Zero margins on the main scroll view.
		setMargins(mainView,0,0,0,0);
		// The date row appears only when the calendar field is enabled. The following lines colour
		// each label black when its field's flag is set and grey otherwise.
		dialogView.findViewById(R.id.p_date_layout).setVisibility(formFields.calendarDefault.enabled ? View.VISIBLE : View.GONE);
		dialogView.findViewById(R.id.p_date_view).setVisibility(formFields.calendarDefault.enabled ? View.VISIBLE : View.GONE);
		((TextView)dialogView.findViewById(R.id.p_name_text)).setTextColor(Color.parseColor(formFields.priceDefault.enabled ? "#000000": "#999999"));
		((TextView)dialogView.findViewById(R.id.p_spec_text)).setTextColor(Color.parseColor(formFields.specDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_quantity_text)).setTextColor(Color.parseColor(formFields.quantityDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_unit_text)).setTextColor(Color.parseColor(formFields.unitDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_price_text)).setTextColor(Color.parseColor(formFields.taxDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_description_text)).setTextColor(Color.parseColor(formFields.descriptionDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_description_text)).setTextColor(Color.parseColor(formFields.descriptionDefault.enabled ? "#000000" : "#999999"));
		((TextView)dialogView.findViewById(R.id.p_tax_text)).setTextColor(Color.parseColor(formFields.taxRate.enabled ? "#000000": "#999999"));
		((TextView)dialogView.findViewById(R.id.p_date_text)).setTextColor(Color.parseColor(!formFields.calendarDefault.enabled ? "#999999" : "#000000"));

		((Spinner)dialogView.findViewById(R.id.p_tax_spinner)).setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> adapterView, final View view, final int selectedItemPosition, final long selectedItemId) {
					// The first two tax choices hide the per-line rate box; any other choice shows
					// it.
					if (selectedItemPosition == 0 || selectedItemPosition == 1) {dialogView.findViewById(R.id.p_tax_layout).setVisibility(View.GONE);}
					else {dialogView.findViewById(R.id.p_tax_layout).setVisibility(View.VISIBLE);}
				}
				@Override
				public void onNothingSelected(final AdapterView<?> adapterView){}
			}
		);
		String sTaxTitle;
		try {
			// Entry 0 of the tax choices is relabelled with the document's own tax mode, with the
			// rate added for modes 1 and 2. An index that fails yields the unknown-mode label. The
			// array is static, so the new label remains after this dialog closes.
			sTaxTitle = DataStore.taxLabels[DataStore.currentDocument.taxMode];
			if (DataStore.currentDocument.taxMode == 1 || DataStore.currentDocument.taxMode == 2) {
				sTaxTitle += String.valueOf(DataStore.currentDocument.taxRate) + "%";
			}
		}catch (Exception ex){
			sTaxTitle = "不明な税区分";
		}
		DataStore.taxModeLabels[0] = "設定値 (" + sTaxTitle + ")";
		fillSpinner(dialogView.findViewById(R.id.p_tax_spinner), DataStore.taxModeLabels);

		// When isNewProduct is true, the position is ignored and the fields start blank.
		if (isNewProduct || position < 0) {
			fillProductFields(dialogView, -1);
		} else {
			fillProductFields(dialogView, position);
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance());
			// Not cancellable, so outside touches do not close it, and neither does Back unless
			// the key listener handles it.
			builder.setCancelable(false);
			builder.setView(dialogView);
			builder.setNeutralButton(" ", null);
			builder.setNegativeButton(" ", null);
			builder.setPositiveButton(" ", null);
			final AlertDialog dialog = builder.create();
			dialog.show();

			final Button backButton = getLeftDialogButton(dialog);
			final Button forwardButton = getRightDialogButton(dialog);
			final Button buttonOK = getPositiveButton(dialog);

			if (isNewProduct) {
				backButton.setText("保存して次");
				forwardButton.setText(android.R.string.cancel);
			} else {
				backButton.setText("前 ＜");
				forwardButton.setText("＞ 次");
				// Both buttons start disabled and are enabled further down according to the
				// position.
				backButton.setEnabled(false);
				forwardButton.setEnabled(false);
			}
			buttonOK.setText(android.R.string.ok);
			productFocusIds[productFocusIds.length - 3] = backButton.getId();
			productFocusIds[productFocusIds.length - 2] = forwardButton.getId();
			productFocusIds[productFocusIds.length - 1] = buttonOK.getId();
			View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
					// F1 opens the helper for the focused field; the field's id is looked up in
					// handleProductButton.
					if (keyCode == KeyEvent.KEYCODE_F1) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								if (acceptKeyPress()) handleProductButton(dialog, v.getId());
							}
						}
						return true;
					} else if (DataStore.settings.config.keyCustom && isBackKey(keyCode)) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								// Back closes without saving and returns focus to the view that
								// was focused before the dialog opened.
								if (acceptKeyPress()) closeDialogAndFocus(dialog, vFocused);
							}
						}
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_F2) {
						return handleF2KeyOnDialog(dialog, keyCode, event);
					}
					return handleNavigationKey(v, keyCode, event, productFocusIds, R.id.p_name_edit, R.id.p_name_edit, R.id.product_scrollView_main);
				}
			};
			final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					if (hasFocus) DialogHelper.focusedView = view;
				}
			};
			for (int i = 0; i < productFocusIds.length; i++) {
				final View v = dialog.findViewById(productFocusIds[i]);
				bindKeyAndFocus(v, keyListener, focusListener);
			}
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View buttonClickedView) {
					handleProductButton(dialog, buttonClickedView.getId());
				}
			};
			dialogView.findViewById(R.id.p_date_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_name_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_spec_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_unit_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_description_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_price_button).setOnClickListener(clickListener);
			dialogView.findViewById(R.id.p_quantity_button).setOnClickListener(clickListener);
			// With five lines, position 0 leaves previous off and next on, and position 4 the
			// reverse.
			if (!isNewProduct && position >= 0) {
				backButton.setEnabled(position > 0);
				forwardButton.setEnabled(position < DataStore.currentDocument.specs.size() - 1);
			}
			// Static copy of the position being edited, including -1 for a new line.
			productIndex = position;
			ProductSaveClickListener saveClickListener = new ProductSaveClickListener(isNewProduct, forwardButton, dialog, vFocused, dialogView, backButton, buttonOK, saveListener);
			backButton.setOnClickListener(saveClickListener);
			buttonOK.setOnClickListener(saveClickListener);
			forwardButton.setOnClickListener(saveClickListener);
			return;
		} catch (final Exception ex) {
			showDialogError();
		}
	}

	/**
	 * Loads the line at position into the dialog's fields, or clears them for -1. When clearing,
	 * the tax rate box takes the document's rate and the tax choice goes to 0. Either way focus
	 * ends on the name box with the caret at the start.
	 */
	static void fillProductFields(View dialogView, int position) {
		if (position >= 0) {
			final SpecLine product = DataStore.currentDocument.specs.get(position);
			((EditText) dialogView.findViewById(R.id.p_name_edit)).setText(product.productName);
			((EditText) dialogView.findViewById(R.id.p_spec_edit)).setText(product.specification);
			((EditText) dialogView.findViewById(R.id.p_price_edit)).setText(StringHelper.decimalToString(product.unitPrice));
			((EditText) dialogView.findViewById(R.id.p_quantity_edit)).setText(StringHelper.decimalToString(product.quantity));
			((EditText) dialogView.findViewById(R.id.p_tax_edit)).setText(StringHelper.intToString(product.taxRate));
			// The spinner position is taxMode + 1 because position 0 is the document-setting
			// entry; taxMode 0 therefore shows at position 1.
			setSpinnerIfValid(dialogView.findViewById(R.id.p_tax_spinner), (product.taxMode + 1));
			((EditText) dialogView.findViewById(R.id.p_unit_edit)).setText(product.unit);
			((EditText) dialogView.findViewById(R.id.p_description_edit)).setText(product.description);
			((EditText) dialogView.findViewById(R.id.p_date_edit)).setText(product.date);
			lastProductName = product.productName.trim();
		} else {
			((EditText) dialogView.findViewById(R.id.p_name_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_spec_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_price_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_quantity_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_tax_edit)).setText(StringHelper.intToString(DataStore.currentDocument.taxRate));
			setSpinnerIfValid(dialogView.findViewById(R.id.p_tax_spinner), 0);
			((EditText) dialogView.findViewById(R.id.p_unit_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_description_edit)).setText("");
			((EditText) dialogView.findViewById(R.id.p_date_edit)).setText("");
			lastProductName = "";
		}
		setTextAndFocus(dialogView.findViewById(R.id.p_name_edit), null);
	}

	/**
	 * Focus order of the product master. The last three slots receive the add, cancel and OK ids
	 * each time it opens.
	 */
	private static final int[] masterProductFocusIds = { R.id.mp_name_edit, R.id.mp_spec_edit, R.id.mp_unit_edit, R.id.mp_price_edit, R.id.mp_description_edit, R.id.mp_dialog_listView, -1, -1, -1 };
	/**
	 * Product master over pArList. In list mode a tap hands the product to factory and closes. Add
	 * opens a form prefilled from product, and long-press offers edit or delete. OK in the form
	 * checks the name and the name-plus-spec pair, adds or updates the row, re-sorts, and sets
	 * DataStore.productsDirty.
	 */
	private static void showProductMaster(final Activity activity, final Product product, final List<Product> pArList, final ProductViewFactory factory){
		hideKeyboard(activity);
		final View vFocused = DialogHelper.focusedView;

		final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = inflater.inflate(R.layout.mast_product_dialog, null);
		final ListView listView = view.findViewById(R.id.mp_dialog_listView);
		// Edits change pArList itself, since the adapter keeps it as its backing list.
		final ProductListAdapter adapter = new ProductListAdapter(AppActivity.getInstance(), 0, pArList);
		listView.setAdapter(adapter);
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance() );
			builder.setView(view);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {}
			});
			final ScrollView scrollView = view.findViewById(R.id.mp_scrollView_main);
			final EditText nameEdit = view.findViewById(R.id.mp_name_edit);
			final EditText specificationEdit = view.findViewById(R.id.mp_spec_edit);
			final EditText priceEdit = view.findViewById(R.id.mp_price_edit);
			final EditText unitEdit = view.findViewById(R.id.mp_unit_edit);
			final EditText descriptionEdit = view.findViewById(R.id.mp_description_edit);
			setVisible(listView, true);
			setVisible(scrollView, false);
			// Reset at every opening, because the flags are static and may still hold a previous
			// dialog's state.
			productEditing = false;
			masterProductIndex = -1;
			builder.setNeutralButton(" ", null);
			builder.setNegativeButton(" ", null);
			builder.setPositiveButton(" ", null);
			final AlertDialog dialog = builder.create();
			dialog.show();
			final Button buttonAdd = getAddButton(dialog);
			final Button buttonCancel = getCancelButton(dialog);
			final Button buttonOK = getOkButton(dialog);
			buttonAdd.setText("追加");
			buttonCancel.setText(android.R.string.cancel);
			buttonOK.setText(android.R.string.ok);
			buttonOK.setVisibility(View.GONE);
			masterProductFocusIds[masterProductFocusIds.length - 3] = buttonAdd.getId();
			masterProductFocusIds[masterProductFocusIds.length - 2] = buttonCancel.getId();
			masterProductFocusIds[masterProductFocusIds.length - 1] = buttonOK.getId();
			final View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
					// F1 opens the helper for the focused field. Back behaves like Cancel, so in
					// the form it returns to the list rather than closing.
					if (keyCode == KeyEvent.KEYCODE_F1) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								if (acceptKeyPress()) handleMasterProductButton(dialog, v.getId());
							}
						}
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_F2) {
						return handleF2KeyOnDialog(dialog, keyCode, event);
					} else  if (DataStore.settings.config.keyCustom && isBackKey(keyCode)) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								if (acceptKeyPress()) buttonCancel.callOnClick();
							}
						}
						return true;
					} else {
						return handleNavigationKey(v, keyCode, event, masterProductFocusIds, R.id.mp_name_edit, R.id.mp_name_edit, R.id.mp_scrollView_main);
					}
				}
			};
			final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					if (hasFocus) DialogHelper.focusedView = view;
				}
			};
			for (int i = 0; i < masterProductFocusIds.length; i++) {
				final View v = dialog.findViewById(masterProductFocusIds[i]);
				bindKeyAndFocus(v, keyListener, focusListener);
			}
			final View.OnClickListener dialogClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View buttonClickedView) {
					handleMasterProductButton(dialog, buttonClickedView.getId());
				}
			};
			view.findViewById(R.id.mp_spec_button).setOnClickListener(dialogClickListener);
			view.findViewById(R.id.mp_price_button).setOnClickListener(dialogClickListener);
			view.findViewById(R.id.mp_unit_button).setOnClickListener(dialogClickListener);
			view.findViewById(R.id.mp_description_button).setOnClickListener(dialogClickListener);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> adView, final View view, final int position, final long id) {
					PopupMenu popup = new PopupMenu(AppActivity.getInstance(), view);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.cust_product_dialog, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							switch (item.getItemId()) {
								// Edit switches straight to the form without the toggle below,
								// setting productEditing and the row index itself. The next OK or
								// Cancel then returns to the list.
								case R.id.menu_dialog_edit:
									setVisible(scrollView, true);
									scrollView.scrollTo(0, 0);
									setVisible(listView, false);
									buttonAdd.setVisibility(View.GONE);
									buttonOK.setVisibility(View.VISIBLE);
									dialog.setCancelable(false);
									Product product = adapter.getItem(position);
									nameEdit.setText(product.productName);
									specificationEdit.setText(product.specification);
									priceEdit.setText(product.price);
									unitEdit.setText(product.unit);
									descriptionEdit.setText(product.description);
									productEditing = true;
									masterProductIndex = position;
									return true;
								case R.id.menu_dialog_delete:
									// Delete takes effect at once, without confirmation, and marks
									// the products as changed.
									adapter.remove(adapter.getItem(position));
									adapter.notifyDataSetChanged();
									DataStore.productsDirty = true;
									return true;
							}
							return true;
						}
					});

					return true;
				}
			});

			final View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View buttonClickedView) {
					Boolean bEndEditText = false;
					if (buttonClickedView.equals(buttonAdd)) {
						// Add prefills the form from the product passed in, such as the values
						// typed into the line-item dialog.
						nameEdit.setText(product.productName);
						specificationEdit.setText(product.specification);
						priceEdit.setText(product.price);
						unitEdit.setText(product.unit);
						descriptionEdit.setText(product.description);
						bEndEditText = true;
					} else if (buttonClickedView.equals(buttonOK)) {
						// Full-width spaces are stripped before the emptiness check, so a name
						// made only of them is rejected.
						if (StringHelper.trimFullWidth(nameEdit.getText().toString()).trim().length() != 0) {
							final String sName = nameEdit.getText().toString();
							final String sSpec = specificationEdit.getText().toString();
							boolean bUnique = true;
							for (int i = 0; i < adapter.getCount(); i++) {
								Product p = adapter.getItem(i);
								// The row being edited is skipped, so saving it unchanged is not a
								// duplicate. masterProductIndex is -1 when adding.
								if (i == masterProductIndex) continue;
								// A duplicate is an exact, case-sensitive match of both name and
								// spec.
								if (p.productName.equals(sName) && p.specification.equals(sSpec)) {
									MessageHelper.showToast("品名と仕様が重複するデータが存在します", Boolean.TRUE, Toast.LENGTH_SHORT);
									bUnique = false;
									break;
								}
							}
							if (bUnique ) {
								Product pt;
								if (masterProductIndex < 0) {
									pt = new Product();
								} else {
									// An edit updates the existing object in place, so the
									// adapter's list keeps the same element.
									pt = adapter.getItem(masterProductIndex);
								}
								pt.productName = sName;
								pt.specification = sSpec;
								// The typed price is parsed as a decimal and stored as the text
								// decimalToString produces from it.
								pt.price = StringHelper.decimalToString(DataStore.parseScaledDecimal(priceEdit.getText().toString()));
								pt.unit = unitEdit.getText().toString();
								pt.description = descriptionEdit.getText().toString();
								if (masterProductIndex < 0) adapter.add(pt);
								// Sorted by name, a space, then spec, compared as plain strings,
								// so "Bolt M10" comes before "Bolt M8" because '1' precedes '8'.
								adapter.sort(new Comparator<Product>() {
									@Override
									public int compare(final Product pt1, final Product pt2) {
										return pt1.productName.concat(" " + pt1.specification).compareTo(pt2.productName.concat(" " + pt2.specification));
									}
								});
								try {
									if (adapter.getCount() > 0) {
										// After sorting, the list scrolls to the saved product's
										// new position.
										listView.setSelection(adapter.getPosition(pt));
									}
								} catch (final Exception ex) {}
								DataStore.productsDirty = true;
							}
							// A duplicate keeps the form open so the user can change the name or
							// spec.
							bEndEditText = bUnique;
						} else {
							MessageHelper.showToast("品名が未入力です", Boolean.TRUE, Toast.LENGTH_SHORT);
						}
					} else if (buttonClickedView.equals(buttonCancel)) {
						if (productEditing) {
							bEndEditText = true;
						} else {
							closeDialogAndFocus(dialog, vFocused);
						}
					}
					if (bEndEditText) {
						// productEditing is still the mode being left. masterProductIndex is reset so
						// the next OK from a fresh form adds a new row.
						if (productEditing) {
							hideSoftKeyboard(nameEdit);
							setVisible(scrollView, false);
							setVisible(listView, true);
							buttonAdd.setVisibility(View.VISIBLE);
							buttonOK.setVisibility(View.GONE);
							dialog.setCancelable(true);
							requestFocusNow(listView);
						} else {
							setVisible(scrollView, true);
							scrollView.scrollTo(0, 0);
							setVisible(listView, false);
							buttonAdd.setVisibility(View.GONE);
							buttonOK.setVisibility(View.VISIBLE);
							dialog.setCancelable(false);
							setTextAndFocus(nameEdit, null);
						}
						productEditing = !productEditing;
						masterProductIndex = -1;
					}
				}
			};
			buttonAdd.setOnClickListener(clickListener);
			buttonCancel.setOnClickListener(clickListener);
			buttonOK.setOnClickListener(clickListener);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
					final Product p = adapter.getItem(position);
					// The factory copies the product into its caller and returns the view to focus
					// once the master has closed.
					final View v = factory.createView(p);
					closeDialogAndFocus(dialog, v);
				}
			});
		} catch (final Exception ex) {
			showDialogError();
		}
	}
	/**
	 * productEditing and customerEditing are true while the matching master shows its form.
	 * customerIndex and masterProductIndex hold the row being edited, or -1 when adding.
	 */
	static private boolean productEditing = false;
	static private boolean customerEditing = false;
	static private int customerIndex = -1;
	private static int masterProductIndex = -1;

	/**
	 * Focus order of the customer master. The last three slots receive the add, cancel and OK ids
	 * each time it opens.
	 */
	private static final int[] masterCustomerFocusIds = { R.id.mc_customer1_edit, R.id.mc_customer2_edit, R.id.mc_honorific_edit, R.id.mc_addr1_edit, R.id.mc_addr2_edit, R.id.mc_tel_edit, R.id.mc_memo_edit, R.id.mc_dialog_listView, -1, -1, -1 };

	/**
	 * Attaches a dialog's shared key and focus listeners to one view from its focus list.
	 */
	static void bindKeyAndFocus(final View v, final View.OnKeyListener keyListener, final View.OnFocusChangeListener focusListener) {
		try {v.setOnKeyListener(keyListener);} catch (final Exception ex) {v.setOnKeyListener(null);}
		try {v.setOnFocusChangeListener(focusListener);} catch (final Exception ex ) {v.setOnFocusChangeListener(null);}
	}

	/**
	 * A negative argument keeps that side's current margin: setMargins(v, 0, -1, 0, -1) zeroes
	 * left and right and keeps top and bottom. Views whose layout params are not margin params are
	 * left unchanged.
	 */
	static void setMargins (final View v, final int l, final int t, final int r, final int b) {
		try {
			final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (l >= 0) p.leftMargin = l;
			if (r >= 0) p.rightMargin = r;
			if (t >= 0) p.topMargin = t;
			if (b >= 0) p.bottomMargin = b;
			p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin);
			v.setLayoutParams(p);
		} catch (final Exception ex) {
		}
	}
	/**
	 * Customer master with the same structure as showProductMaster: a list with tap-to-pick,
	 * long-press edit or delete, and an Add form. The unique key is company name plus department
	 * name, and any change sets DataStore.customersDirty.
	 */
	public static void showCustomerMaster(final Activity activity, final Customer customer, final List<Customer> csArList, final CustomerViewFactory factory){
		hideKeyboard(activity);
		final View vFocused = DialogHelper.focusedView;

		final LayoutInflater inflater = (LayoutInflater) AppActivity.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = inflater.inflate(R.layout.mast_customer_dialog, null);
		final ListView listView = view.findViewById(R.id.mc_dialog_listView);
		final CustomerListAdapter adapter = new CustomerListAdapter(AppActivity.getInstance(), 0, csArList);
		listView.setAdapter(adapter);
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getInstance() );
			builder.setView(view);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {}
			});
			final ScrollView scrollView = view.findViewById(R.id.mc_scrollView_main);
			final EditText companyEdit = view.findViewById(R.id.mc_customer1_edit);
			final EditText departmentEdit = view.findViewById(R.id.mc_customer2_edit);
			final EditText honorificEdit = view.findViewById(R.id.mc_honorific_edit);
			final EditText address1Edit = view.findViewById(R.id.mc_addr1_edit);
			final EditText address2Edit = view.findViewById(R.id.mc_addr2_edit);
			final EditText telEdit = view.findViewById(R.id.mc_tel_edit);
			final EditText memoEdit = view.findViewById(R.id.mc_memo_edit);
			setVisible(listView, true);
			setVisible(scrollView, false);
			customerEditing = false;
			customerIndex = -1;
			builder.setNeutralButton(" ", null);
			builder.setNegativeButton(" ", null);
			builder.setPositiveButton(" ", null);
			final AlertDialog dialog = builder.create();
			dialog.show();
			final Button buttonAdd = getAddButton(dialog);
			final Button buttonCancel = getCancelButton(dialog);
			final Button buttonOK = getOkButton(dialog);
			buttonAdd.setText("追加");
			buttonCancel.setText(android.R.string.cancel);
			buttonOK.setText(android.R.string.ok);
			buttonOK.setVisibility(View.GONE);
			masterCustomerFocusIds[masterCustomerFocusIds.length - 3] = buttonAdd.getId();
			masterCustomerFocusIds[masterCustomerFocusIds.length - 2] = buttonCancel.getId();
			masterCustomerFocusIds[masterCustomerFocusIds.length - 1] = buttonOK.getId();
			final View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int kc, final KeyEvent event) {
					// F1 opens the honorific list only from the honorific box; in other fields it
					// does nothing.
					if (kc == KeyEvent.KEYCODE_F1) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								if (acceptKeyPress()) handleHonorificButton(dialog, v.getId());
							}
						}
						return true;
					} else if (kc == KeyEvent.KEYCODE_F2) {
						return handleF2KeyOnDialog(dialog, kc, event);
					} else if (DataStore.settings.config.keyCustom && isBackKey(kc)) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								if (acceptKeyPress()) buttonCancel.callOnClick();
							}
						}
						return true;
					} else {
						return handleNavigationKey(v, kc, event, masterCustomerFocusIds, R.id.mc_customer1_edit, R.id.mc_customer1_edit, R.id.mc_scrollView_main);
					}
				}
			};
			final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					if (hasFocus) DialogHelper.focusedView = view;
				}
			};
			for (int i = 0; i < masterCustomerFocusIds.length; i++) {
				final View v = dialog.findViewById(masterCustomerFocusIds[i]);
				bindKeyAndFocus(v, keyListener, focusListener);
			}
			final View.OnClickListener dialogClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View buttonClickedView) {
					handleHonorificButton(dialog, buttonClickedView.getId());
				}
			};
			view.findViewById(R.id.mc_honorific_button).setOnClickListener(dialogClickListener);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> adView, final View view, final int position, final long id) {
					PopupMenu popup = new PopupMenu(AppActivity.getInstance(), view);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.cust_product_dialog, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							switch (item.getItemId()) {
								case R.id.menu_dialog_edit:
									setVisible(scrollView, true);
									scrollView.scrollTo(0, 0);
									setVisible(listView, false);
									buttonAdd.setVisibility(View.GONE);
									buttonOK.setVisibility(View.VISIBLE);
									dialog.setCancelable(false);
									Customer selected = adapter.getItem(position);
									companyEdit.setText(selected.companyName);
									departmentEdit.setText(selected.departmentName);
									honorificEdit.setText(selected.honorific);
									address1Edit.setText(selected.address1);
									address2Edit.setText(selected.address2);
									telEdit.setText(selected.tel);
									memoEdit.setText(selected.memo);
									customerEditing = true;
									customerIndex = position;
									return true;
								case R.id.menu_dialog_delete:
									adapter.remove(adapter.getItem(position));
									adapter.notifyDataSetChanged();
									DataStore.customersDirty = true;
									return true;
							}
							return true;
						}
					});
					return true;
				}
			});
			final View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View buttonClickedView) {
					Boolean bEndEditText = false;
					if (buttonClickedView.equals(buttonAdd)) {

						// Add prefills the form from customer unless a row with the same company
						// and department already exists. In that case the form starts blank, since
						// saving the prefill unchanged would be rejected as a duplicate. The memo
						// always starts blank.
						int nIndex = -1;
						for (int i = 0; i < adapter.getCount(); i++) {
							Customer c = adapter.getItem(i);
							if (c.companyName.equals(customer.companyName) && c.departmentName.equals(customer.departmentName)) {
								nIndex = i;
								break;
							}
						}
						if (nIndex != -1 ) {
							companyEdit.setText("");
							departmentEdit.setText("");
							honorificEdit.setText("");
							address1Edit.setText("");
							address2Edit.setText("");
							telEdit.setText("");
						} else {
							companyEdit.setText(customer.companyName);
							departmentEdit.setText(customer.departmentName);
							honorificEdit.setText(customer.honorific);
							address1Edit.setText(customer.address1);
							address2Edit.setText(customer.address2);
							telEdit.setText(customer.tel);
						}
						memoEdit.setText("");
						bEndEditText = true;
					} else if (buttonClickedView.equals(buttonOK)) {
						// Only a company name that is empty after trim() is rejected here.
						// Full-width spaces count as content, unlike in the product master.
						if (companyEdit.getText().toString().trim().length() != 0) {
							final String companyName = companyEdit.getText().toString();
							final String departmentName = departmentEdit.getText().toString();
							boolean bUnique = true;
							for (int i = 0; i < adapter.getCount(); i++) {
								Customer c = adapter.getItem(i);
								// The row being edited is skipped, so saving it without changing
								// its key is not a duplicate.
								if (i == customerIndex) continue;
								if (c.companyName.equals(companyName) && c.departmentName.equals(departmentName)) {
									MessageHelper.showToast("名称１＋名称２が重複するデータが存在します", Boolean.TRUE, Toast.LENGTH_SHORT);
									bUnique = false;
									break;
								}
							}
							if (bUnique) {
								Customer cs;
								if (customerIndex < 0) {
									cs = new Customer();
								} else {
									cs = adapter.getItem(customerIndex);
								}
								cs.companyName = companyName;
								cs.departmentName = departmentName;
								cs.honorific = honorificEdit.getText().toString();
								cs.address1 = address1Edit.getText().toString();
								cs.address2 = address2Edit.getText().toString();
								cs.tel = telEdit.getText().toString();
								cs.memo = memoEdit.getText().toString();
								if (customerIndex < 0) adapter.add(cs);
								// Sorted by company, a space, then department, as plain strings,
								// as in the product master.
								adapter.sort(new Comparator<Customer>() {
									@Override
									public int compare(final Customer cs1, final Customer cs2) {
										return cs1.companyName.concat(" " + cs1.departmentName).compareTo(cs2.companyName.concat(" " + cs2.departmentName));
									}
								});
								try {
									if (adapter.getCount() > 0) {
										listView.setSelection(adapter.getPosition(cs));
									}
								} catch (final Exception ex) {}
								DataStore.customersDirty = true;
							}
							bEndEditText = bUnique;
						} else {
							MessageHelper.showToast("名称が未入力です", Boolean.TRUE, Toast.LENGTH_SHORT);
						}
					} else if (buttonClickedView.equals(buttonCancel)) {
						if (customerEditing) {
							bEndEditText = true;
						} else {
							closeDialogAndFocus(dialog, vFocused);
						}
					}
					// customerEditing still holds the mode being left. customerIndex is cleared so
					// that the next OK from a fresh form adds a row.
					if (bEndEditText) {
						if (customerEditing) {
							hideSoftKeyboard(companyEdit);
							setVisible(scrollView, false);
							setVisible(listView, true);
							buttonAdd.setVisibility(View.VISIBLE);
							buttonOK.setVisibility(View.GONE);
							dialog.setCancelable(true);
							requestFocusNow(listView);
						} else {
							setVisible(scrollView, true);
							scrollView.scrollTo(0, 0);
							setVisible(listView, false);
							buttonAdd.setVisibility(View.GONE);
							buttonOK.setVisibility(View.VISIBLE);
							dialog.setCancelable(false);
							setTextAndFocus(companyEdit, null);
						}
						customerEditing = !customerEditing;
						customerIndex = -1;
					}
				}
			};
			buttonAdd.setOnClickListener(clickListener);
			buttonCancel.setOnClickListener(clickListener);
			buttonOK.setOnClickListener(clickListener);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
					final Customer customer = adapter.getItem(position);
					final View v = factory.createView(customer);
					closeDialogAndFocus(dialog, v);
				}
			});
		} catch (final Exception ex) {
			showDialogError();
		}
	}

	/**
	 * Read by the field helpers and the line-item dialog but never assigned here, so it must be
	 * set before any of them runs.
	 */
	static FormFields formFields;
}
