/*
 * Shows the app's settings screen: onCreate copies DataStore.settings into the form widgets, and
 * onDestroy copies the widget values back and saves them to "setting.json", so every way of
 * leaving the screen, including Back and the toolbar home button, ends in a save. Three stamp
 * images live as PNG files in DataStore.getConfDir(). A shared click listener either starts an
 * image picker with request code 1, 2 or 0, or asks before deleting. onActivityResult scales the
 * picked image and writes the PNG, and showStampImage reloads the view and the delete button from
 * the file. The static modified flag records stamp changes for other code to read.
 */
package com.solteren.estilynx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.solteren.estilynx.app.StringHelper;
import com.solteren.estilynx.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SettingActivity extends AppCompatActivity {

	/**
	 * Set to true in this class only when a picker returns RESULT_OK or a stamp deletion is
	 * confirmed; nothing here resets it to false.
	 */
	public static boolean modified;

	/**
	 * Reloads one stamp view from its PNG file and enables the matching delete button only while
	 * that file exists. Any exception is swallowed, so a failed reload leaves the screen as it
	 * was.
	 */
	private void showStampImage(int imageId, int deleteButtonId) {
		try {
			// Any id other than the person or approver image falls through to the company stamp
			// file.
			String fileName = imageId == R.id.stamp_person_image ? "stamp_person.png" : imageId == R.id.stamp_auth_image ? "stamp_auth.png" : "stamp_company.png";
			boolean exists = true;
			// If the file exists but BitmapFactory cannot decode it, the view gets a null bitmap
			// while the delete button stays enabled, because only existence is checked.
			if (new File(DataStore.getConfDir() + "/" + fileName).exists()) {
				((ImageView) findViewById(imageId)).setImageBitmap(BitmapFactory.decodeFile(DataStore.getConfDir() + "/" + fileName));
			} else {
				((ImageView) findViewById(imageId)).setImageBitmap(null);
				exists = false;
			}
			// The button state follows the file, so a stamp can only be deleted when there is
			// something on disk.
			findViewById(deleteButtonId).setEnabled(exists);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The loop-edit option only has meaning with custom keys on, so its checkbox and label are
	 * greyed together whenever the key-custom box is unchecked.
	 */
	private void setLoopEditEnabled(boolean enabled) {
		findViewById(R.id.setting_loop_edit_check).setEnabled(enabled);
		((TextView) findViewById(R.id.setting_loop_edit_tv)).setTextColor(Color.parseColor(enabled ? "#000000" : "#999999"));
	}

	@Override // android.app.Activity
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// These three are assigned in every branch below before use, so they need no initial
		// value.
		int imageId;
		int deleteButtonId;
		String fileName;
		// A cancelled picker leaves the stamp and the modified flag untouched.
		if (resultCode == RESULT_OK) {
			// The flag is raised before the result is read, so it stays true even if the data is
			// missing or the image cannot be decoded.
			modified = true;
			// Person and approver stamps are limited to 160 pixels; the company stamp, below, gets
			// 320.
			int maxSize = 160;
			// Request code 1: person stamp, 2: approver stamp, otherwise company stamp
			if (requestCode == 1) {
				imageId = R.id.stamp_person_image;
				deleteButtonId = R.id.stamp_person_delete_button;
				fileName = "stamp_person.png";
			} else if (requestCode == 2) {
				imageId = R.id.stamp_auth_image;
				deleteButtonId = R.id.stamp_auth_delete_button;
				fileName = "stamp_auth.png";
			} else {
				imageId = R.id.stamp_company_image;
				deleteButtonId = R.id.stamp_company_delete_button;
				fileName = "stamp_company.png";
				maxSize = 320;
			}
			try {
				// A null intent throws here and ends in the catch below, like a null Uri ends in
				// the early return.
				Uri data = intent.getData();
				if (data == null) {
					return;
				}
				try (InputStream inputStream = getContentResolver().openInputStream(data)) {
					if (inputStream != null) {
						// decodeStream returns null for data that is no image; the getWidth call
						// then throws and nothing is written.
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						float limit = maxSize;
						float scaledHeight = height;
						float scaledWidth = width;
						// Shrink so that the shorter side fits within the limit, keeping the aspect ratio
						if (width > height) {
							if (scaledHeight > limit) {
								scaledWidth *= limit / scaledHeight;
								scaledHeight = limit;
							}
						} else if (scaledWidth > limit) {
							scaledHeight *= limit / scaledWidth;
							scaledWidth = limit;
						}
						// The float sizes are truncated, so 213.3 becomes 213; false selects
						// unfiltered nearest-neighbour scaling.
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, false);
						// PNG is lossless, so the quality argument 100 has no effect on the
						// output. The stamp file is opened only now, so a pick that is no image
						// leaves the old stamp as it was.
						try (FileOutputStream fileOutputStream = new FileOutputStream(new File(DataStore.getConfDir() + "/" + fileName))) {
							scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						}
						// The view is refreshed only after the file is closed, so it shows exactly
						// what was written.
						showStampImage(imageId, deleteButtonId);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Finishing leads to onDestroy, which stores the form, so Back saves rather than discards.
		finish();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_setting);
		// The keyboard does not pop up when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setSupportActionBar(findViewById(R.id.setting_toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("設定");
		}
		DialogHelper.setMargins(findViewById(R.id.setting_scrollView_main), 0, 0, 0, 0);
		DialogHelper.fillFormSpinner(findViewById(R.id.setting_form_spinner), DataStore.settings.config.formFileName, 0);
		// Kept in a local so the same field gets the initial focus at the end of onCreate.
		EditText editText = findViewById(R.id.setting_company_name_edit);
		editText.setText(DataStore.settings.companyJa.name);
		((EditText) findViewById(R.id.setting_company_addr1_edit)).setText(DataStore.settings.companyJa.address1);
		((EditText) findViewById(R.id.setting_company_addr2_edit)).setText(DataStore.settings.companyJa.address2);
		((EditText) findViewById(R.id.setting_company_tel_edit)).setText(DataStore.settings.companyJa.tel);
		((EditText) findViewById(R.id.setting_company_bank_edit)).setText(DataStore.settings.companyJa.bank);
		((EditText) findViewById(R.id.setting_company_bank2_edit)).setText(DataStore.settings.companyJa.bank2);
		((EditText) findViewById(R.id.setting_company_description_edit)).setText(DataStore.settings.companyJa.description);
		((EditText) findViewById(R.id.setting_company_name_en_edit)).setText(DataStore.settings.companyEn.name);
		((EditText) findViewById(R.id.setting_company_addr1_en_edit)).setText(DataStore.settings.companyEn.address1);
		((EditText) findViewById(R.id.setting_company_addr2_en_edit)).setText(DataStore.settings.companyEn.address2);
		((EditText) findViewById(R.id.setting_company_tel_en_edit)).setText(DataStore.settings.companyEn.tel);
		((EditText) findViewById(R.id.setting_company_bank_en_edit)).setText(DataStore.settings.companyEn.bank);
		((EditText) findViewById(R.id.setting_company_bank2_en_edit)).setText(DataStore.settings.companyEn.bank2);
		((EditText) findViewById(R.id.setting_company_description_en_edit)).setText(DataStore.settings.companyEn.description);
		CheckBox checkBox = findViewById(R.id.setting_date_check_check);
		checkBox.setChecked(DataStore.settings.config.dateCheck);
		((CheckBox) findViewById(R.id.setting_line_tax_auto_check)).setChecked(DataStore.settings.config.lineTaxAuto);
		((CheckBox) findViewById(R.id.setting_hide_single_page_check)).setChecked(DataStore.settings.config.hideSinglePage);
		((CheckBox) findViewById(R.id.setting_hide_stamp_check)).setChecked(DataStore.settings.config.hideStamp);
		((CheckBox) findViewById(R.id.setting_ins_font_check)).setChecked(DataStore.settings.config.insertFont);
		((EditText) findViewById(R.id.setting_pdf_pass_edit)).setText(DataStore.settings.config.ownerPass);
		((EditText) findViewById(R.id.setting_tax_edit)).setText(StringHelper.intToString(DataStore.settings.config.taxRate));
		((CheckBox) findViewById(R.id.setting_key_custom_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override // android.widget.CompoundButton.OnCheckedChangeListener
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				setLoopEditEnabled(isChecked);
			}
		});
		((CheckBox) findViewById(R.id.setting_key_custom_check)).setChecked(DataStore.settings.config.keyCustom);
		((CheckBox) findViewById(R.id.setting_loop_edit_check)).setChecked(DataStore.settings.config.loopEdit);
		setLoopEditEnabled(DataStore.settings.config.keyCustom);
		Spinner taxSpinner = findViewById(R.id.setting_tax_spinner);
		DialogHelper.fillSpinner(taxSpinner, DataStore.taxLabels);
		// Each spinner holds a stored index into its label array, and onDestroy writes the
		// selected position back as that index.
		DialogHelper.setSpinnerIfValid(taxSpinner, DataStore.settings.config.taxMode);
		Spinner roundScaleSpinner = findViewById(R.id.setting_round_scale);
		DialogHelper.fillSpinner(roundScaleSpinner, DataStore.decimalLabels);
		DialogHelper.setSpinnerIfValid(roundScaleSpinner, DataStore.settings.config.roundScale);
		Spinner roundTotalSpinner = findViewById(R.id.setting_round_total);
		DialogHelper.fillSpinner(roundTotalSpinner, DataStore.roundingLabels);
		DialogHelper.setSpinnerIfValid(roundTotalSpinner, DataStore.settings.config.roundTotal);
		Spinner roundTaxSpinner = findViewById(R.id.setting_round_tax);
		DialogHelper.fillSpinner(roundTaxSpinner, DataStore.roundingLabels);
		DialogHelper.setSpinnerIfValid(roundTaxSpinner, DataStore.settings.config.roundTax);
		((Spinner) findViewById(R.id.setting_tax_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The positions match the order of DataStore.taxLabels, so reordering those labels
			// changes which tax types hide the rate.
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The tax rate input is hidden for the first and fourth tax types
				boolean showTaxEdit = true;
				if (position == 0 || position == 3) {
					showTaxEdit = false;
				}
				// GONE also removes the space the field and its percent label take up.
				int visibility = showTaxEdit ? View.VISIBLE : View.GONE;
				findViewById(R.id.setting_tax_edit).setVisibility(visibility);
				findViewById(R.id.setting_tax_per).setVisibility(visibility);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// One listener serves all nine stamp views. Image and choose buttons open the picker, and
		// every other id, meaning the delete buttons, opens a confirmation.
		final View.OnClickListener stampClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int requestCode;
				int id = view.getId();
				// Request codes are 1 for the person stamp, 2 for the approver stamp and 0 for the
				// company stamp; onActivityResult treats any code other than 1 or 2 as the company
				// stamp.
				if (id == R.id.stamp_person_button || id == R.id.stamp_auth_button || id == R.id.stamp_company_button || id == R.id.stamp_person_image || id == R.id.stamp_auth_image || id == R.id.stamp_company_image) {
					if (id == R.id.stamp_person_button || id == R.id.stamp_person_image) {
						requestCode = 1;
					} else {
						requestCode = (id == R.id.stamp_auth_button || id == R.id.stamp_auth_image) ? 2 : 0;
					}
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The result comes back to onActivityResult with this request code, which
					// picks the file, view and size limit.
					startActivityForResult(intent, requestCode);
					return;
				}
				// The message names the stamp from the delete button id and falls back to a
				// generic wording for any other id. Cancel has no handler, so it changes neither
				// the files nor the modified flag.
				final AlertDialog dialog = MessageHelper.createAlertBuilder(SettingActivity.this, null, (id == R.id.stamp_person_delete_button ? "担当者印" : id == R.id.stamp_auth_delete_button ? "決裁者印" : id == R.id.stamp_company_delete_button ? "社印" : "この印影") + "を削除しますか？", -1).setNegativeButton(android.R.string.cancel, null).setPositiveButton("削除する", new DialogInterface.OnClickListener() {
					// Only the confirmed choice deletes. An id that is neither the person nor the
					// approver delete button reaches the company branch at the end.
					public void onClick(DialogInterface dialogInterface, int which) {
						modified = true;
						if (id == R.id.stamp_person_delete_button) {
							FileUtils.deletePath(DataStore.getConfDir() + "/stamp_person.png");
							showStampImage(R.id.stamp_person_image, R.id.stamp_person_delete_button);
							return;
						}
						if (id == R.id.stamp_auth_delete_button) {
							FileUtils.deletePath(DataStore.getConfDir() + "/stamp_auth.png");
							showStampImage(R.id.stamp_auth_image, R.id.stamp_auth_delete_button);
							return;
						}
						FileUtils.deletePath(DataStore.getConfDir() + "/stamp_company.png");
						showStampImage(R.id.stamp_company_image, R.id.stamp_company_delete_button);
					}
				}).show();
				// The key listener is attached after show(), and it hands the dialog itself to
				// DialogHelper together with each key event.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						return DialogHelper.handleF2KeyOnDialog(dialog, keyCode, keyEvent);
					}
				});
			}
		};
		findViewById(R.id.stamp_person_button).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_person_image).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_person_delete_button).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_auth_button).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_auth_image).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_auth_delete_button).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_company_button).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_company_image).setOnClickListener(stampClickListener);
		findViewById(R.id.stamp_company_delete_button).setOnClickListener(stampClickListener);
		// Sets each stamp view and its delete button from the files on disk when the screen opens.
		showStampImage(R.id.stamp_person_image, R.id.stamp_person_delete_button);
		showStampImage(R.id.stamp_auth_image, R.id.stamp_auth_delete_button);
		showStampImage(R.id.stamp_company_image, R.id.stamp_company_delete_button);
		// Every view listed in DialogHelper.settingFocusIds shares this key handler, which also
		// receives the first field and the scroll view.
		final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				return DialogHelper.handleNavigationKey(view, keyCode, keyEvent, DialogHelper.settingFocusIds, R.id.setting_company_name_edit, R.id.setting_company_name_edit, R.id.setting_scrollView_main);
			}
		};
		// Records the last focused field in DialogHelper.focusedView, a static that onDestroy
		// clears again.
		final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					DialogHelper.focusedView = view;
				}
			}
		};
		for (int index = 0; index < DialogHelper.settingFocusIds.length; index++) {
			DialogHelper.bindKeyAndFocus(findViewById(DialogHelper.settingFocusIds[index]), onKeyListener, focusChangeListener);
		}
		// Focus starts on the Japanese company name field.
		DialogHelper.requestFocusNow(editText);
	}

	@Override // android.app.Activity
	public void onDestroy() {
		super.onDestroy();
		DataStore.settings.companyJa.name = DialogHelper.getTextOf(findViewById(R.id.setting_company_name_edit));
		DataStore.settings.companyJa.address1 = DialogHelper.getTextOf(findViewById(R.id.setting_company_addr1_edit));
		DataStore.settings.companyJa.address2 = DialogHelper.getTextOf(findViewById(R.id.setting_company_addr2_edit));
		DataStore.settings.companyJa.tel = DialogHelper.getTextOf(findViewById(R.id.setting_company_tel_edit));
		DataStore.settings.companyJa.bank = DialogHelper.getTextOf(findViewById(R.id.setting_company_bank_edit));
		DataStore.settings.companyJa.bank2 = DialogHelper.getTextOf(findViewById(R.id.setting_company_bank2_edit));
		DataStore.settings.companyJa.description = DialogHelper.getTextOf(findViewById(R.id.setting_company_description_edit));
		DataStore.settings.companyEn.name = DialogHelper.getTextOf(findViewById(R.id.setting_company_name_en_edit));
		DataStore.settings.companyEn.address1 = DialogHelper.getTextOf(findViewById(R.id.setting_company_addr1_en_edit));
		DataStore.settings.companyEn.address2 = DialogHelper.getTextOf(findViewById(R.id.setting_company_addr2_en_edit));
		DataStore.settings.companyEn.tel = DialogHelper.getTextOf(findViewById(R.id.setting_company_tel_en_edit));
		DataStore.settings.companyEn.bank = DialogHelper.getTextOf(findViewById(R.id.setting_company_bank_en_edit));
		DataStore.settings.companyEn.bank2 = DialogHelper.getTextOf(findViewById(R.id.setting_company_bank2_en_edit));
		DataStore.settings.companyEn.description = DialogHelper.getTextOf(findViewById(R.id.setting_company_description_en_edit));
		DataStore.settings.config.dateCheck = ((CheckBox) findViewById(R.id.setting_date_check_check)).isChecked();
		DataStore.settings.config.lineTaxAuto = ((CheckBox) findViewById(R.id.setting_line_tax_auto_check)).isChecked();
		DataStore.settings.config.hideSinglePage = ((CheckBox) findViewById(R.id.setting_hide_single_page_check)).isChecked();
		DataStore.settings.config.hideStamp = ((CheckBox) findViewById(R.id.setting_hide_stamp_check)).isChecked();
		DataStore.settings.config.insertFont = ((CheckBox) findViewById(R.id.setting_ins_font_check)).isChecked();
		DataStore.settings.config.ownerPass = DialogHelper.getTextOf(findViewById(R.id.setting_pdf_pass_edit));
		DataStore.settings.config.keyCustom = ((CheckBox) findViewById(R.id.setting_key_custom_check)).isChecked();
		DataStore.settings.config.loopEdit = ((CheckBox) findViewById(R.id.setting_loop_edit_check)).isChecked();
		Spinner spinner = findViewById(R.id.setting_form_spinner);
		try {
			// The spinner shows form names without the extension, so ".efm" is appended back. If
			// this throws, formFileName keeps its old value.
			DataStore.settings.config.formFileName = spinner.getAdapter().getItem(spinner.getSelectedItemPosition()) + ".efm";
		} catch (Exception ignored) {
		}
		// Spinner positions are stored directly as the mode and rounding values, matching the
		// indices set in onCreate.
		DataStore.settings.config.taxMode = ((Spinner) findViewById(R.id.setting_tax_spinner)).getSelectedItemPosition();
		DataStore.settings.config.roundScale = ((Spinner) findViewById(R.id.setting_round_scale)).getSelectedItemPosition();
		DataStore.settings.config.roundTotal = ((Spinner) findViewById(R.id.setting_round_total)).getSelectedItemPosition();
		DataStore.settings.config.roundTax = ((Spinner) findViewById(R.id.setting_round_tax)).getSelectedItemPosition();
		DataStore.settings.config.taxRate = StringHelper.parseInt(DialogHelper.getTextOf(findViewById(R.id.setting_tax_edit)));
		// Written only after every field above is copied, so the file holds the whole form.
		DataStore.saveSettings("setting.json");
		// The focused view of this screen is let go, so the closed activity is not kept.
		DialogHelper.focusedView = null;
		// Focus goes back to the view last clicked before this screen was opened.
		DialogHelper.requestFocusNow(DialogHelper.lastClickedView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(menuItem);
		}
		finish();
		return true;
	}
}
