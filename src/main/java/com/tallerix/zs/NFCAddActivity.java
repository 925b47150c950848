/*
 * Shows an editable form for one NFC record (name, company, address, phone, web and birth date)
 * and saves it to NFCDB. onCreate chooses add or edit mode from an intent extra, loads or builds
 * nfcItem, and sets up one shared input dialog. Tapping a text row tags the dialog's EditText with
 * the row position and preloads the field. The dialog's confirm button reads that tag back to pick
 * the setter, then refreshes the list. The right title button writes nfcItem to NFCDB, updating by
 * index in edit mode or adding it otherwise, and returns RESULT_OK.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.CustomDialog;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.NFCDB;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NFCAddActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listView;
	private List<String> items;
	private LayoutInflater inflater;
	private Adapter adapter;
	private NFCDB nfcDB;
	/**
	 * Record under edit: every row reads from it and every dialog writes into it, but it reaches
	 * NFCDB only when the right title button is pressed.
	 */
	private NFCDB.NFCObject nfcItem;
	private boolean isEdit;
	/**
	 * Set only in edit mode, where it names the record passed to updateNFC.
	 */
	private int index;
	private CustomDialog inputDialog;
	private EditText inputText;
	/**
	 * Birth date shown in row 5, kept in step with nfcItem's date by onCreate and the date picker
	 * callback.
	 */
	private Date birtherDate;
	/**
	 * Reused to build the default date and to seed and receive the date picker's values.
	 */
	private Calendar calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_add);
		final TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.nfc_add_title);
		final ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		backImage.setImageResource(R.drawable.back_white);
		backImage.setOnClickListener(this);
		final ImageView moreImage = (ImageView) findViewById(R.id.title_btn_right);
		moreImage.setImageResource(R.drawable.blue_more);
		moreImage.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.nfc_add_listview);
		inflater = getLayoutInflater();
		items = Arrays.asList(getResources().getStringArray(R.array.nfc_add_list));
		nfcDB = new NFCDB();
		// -99 is the fallback when the extra is absent, and it means a new record is being added.
		index = getIntent().getIntExtra(NFCActivity.REQUEST_KEY_OF_EDIT, -99);
		calendar = Calendar.getInstance();
		// A new record starts from today's date with the year set to 1980 and the month field and
		// day set to 1, so the time of day stays the current one.
		if (index == -99) {
			birtherDate = new Date();
			calendar.setTime(birtherDate);
			calendar.set(Calendar.YEAR, 1980);
			calendar.set(Calendar.MONTH, 1);
			calendar.set(Calendar.DATE, 1);
			birtherDate = calendar.getTime();
			nfcItem = new NFCDB.NFCObject("", "", "", "", "", birtherDate);
		} else {
			isEdit = true;
			nfcItem = nfcDB.getNFC(index);
		}
		// Both branches read birtherDate from the record, so in edit mode the picker opens on the
		// stored date.
		birtherDate = nfcItem.getBirtherDate();
		listView.setAdapter(adapter = new Adapter());
		listView.setOnItemClickListener(this);
		// One dialog is built once and reused for every text row, and its cancel and confirm
		// buttons call back into onClick.
		inputDialog = new CustomDialog(this, 0, 0, R.layout.dialog_input,
				R.style.Theme_dialog, Gravity.CENTER, 0);
		inputText = (EditText) inputDialog.findViewById(R.id.et_dialog_input_edit);
		inputDialog.findViewById(R.id.dialog_input_cancel).setOnClickListener(this);
		inputDialog.findViewById(R.id.dialog_input_confrim)
				.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_input_cancel:
			inputDialog.dismiss();
			break;
		case R.id.dialog_input_confrim:
			// The tag set in onItemClick holds the tapped row position. This local shadows the
			// index field, which is why the save branch uses this.index.
			final int index = (Integer) inputText.getTag();
			switch (index) {
			case 0:
				nfcItem.setName(inputText.getText().toString());
				break;
			case 1:
				nfcItem.setCompany(inputText.getText().toString());
				break;
			case 2:
				nfcItem.setAddress(inputText.getText().toString());
				break;
			case 3:
				nfcItem.setTel(inputText.getText().toString());
				break;
			case 4:
				nfcItem.setWeb(inputText.getText().toString());
				break;
			}
			// Redraws the rows so the new value shows at once, while NFCDB is still unchanged.
			adapter.notifyDataSetChanged();
			inputDialog.dismiss();
			break;
		case R.id.title_btn_left:
			setResult(Activity.RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;
		case R.id.title_btn_right:
			// In-memory edits are written only here; the cancel and back paths drop them.
			if (isEdit)
				nfcDB.updateNFC(this.index, nfcItem);
			else
				// 添加项目
				nfcDB.addNFC(nfcItem);
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows 0 to 4 set an input type for the field, tag the EditText with the position for
		// onClick, preload the current value and show the shared dialog. For example, row 3
		// switches to a phone keypad, and the confirmed text then goes to setTel.
		switch (position) {
		case 0:
			inputText.setInputType(InputType.TYPE_CLASS_TEXT);
			inputText.setTag(position);
			inputText.setText(nfcItem.getName());
			inputDialog.show();
			break;
		case 1:
			inputText.setInputType(InputType.TYPE_CLASS_TEXT);
			inputText.setTag(position);
			inputText.setText(nfcItem.getCompany());
			inputDialog.show();
			break;
		case 2:
			inputText.setInputType(InputType.TYPE_CLASS_TEXT);
			inputText.setTag(position);
			inputText.setText(nfcItem.getAddress());
			inputDialog.show();
			break;
		case 3:
			inputText.setInputType(InputType.TYPE_CLASS_PHONE);
			inputText.setTag(position);
			inputText.setText(nfcItem.getTel());
			inputDialog.show();
			break;
		case 4:
			inputText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			inputText.setTag(position);
			inputText.setText(nfcItem.getWeb());
			inputDialog.show();
			break;
		case 5:
			// Seeds the picker with the current birth date; the callback stores the chosen date in
			// both birtherDate and nfcItem and refreshes the list.
			calendar.setTime(birtherDate);
			new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							calendar.set(Calendar.YEAR, year);
							// DatePicker counts monthOfYear from zero, the same as Calendar.MONTH,
							// so the value is stored unchanged.
							calendar.set(Calendar.MONTH, monthOfYear);
							calendar.set(Calendar.DATE, dayOfMonth);
							birtherDate = calendar.getTime();
							nfcItem.setBirtherDate(birtherDate);
							adapter.notifyDataSetChanged();
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE)).show();
			break;
		}
	}

	/**
	 * Row labels come from the nfc_add_list string array and row values from nfcItem by position,
	 * with row 5 showing formatted birtherDate.
	 */
	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeating
			// the findViewById lookups.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.nfc_add_item, parent,
						false);
				holder = new ViewHolder();
				holder.itemName = (TextView) convertView
						.findViewById(R.id.nfc_add_item_name);
				holder.itemValue = (TextView) convertView
						.findViewById(R.id.nfc_add_item_value);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.itemName.setText(items.get(position));
			switch (position) {
			case 0:
				holder.itemValue.setText(nfcItem.getName());
				break;
			case 1:
				holder.itemValue.setText(nfcItem.getCompany());
				break;
			case 2:
				holder.itemValue.setText(nfcItem.getAddress());
				break;
			case 3:
				holder.itemValue.setText(nfcItem.getTel());
				break;
			case 4:
				holder.itemValue.setText(nfcItem.getWeb());
				break;
			case 5:
				holder.itemValue.setText(SimpleDateUtils
						.getDateString(birtherDate));
				break;
			}
			return convertView;
		}

	}

	private class ViewHolder {
		TextView itemName;
		TextView itemValue;
	}
}
