/*
 * Collects a name, phone, email and organisation, saves them through UserDefaults, and writes the
 * saved values as a vCard NDEF record to NFC tags presented while this activity is in the
 * foreground. initView prepares the adapter, the foreground-dispatch filters and the dialogs.
 * onResume enables dispatch so tags arrive here, and onNewIntent logs any existing payload. Once
 * canWrite is set, onNewIntent builds the vCard and hands it to writeTag. writeTag tries the Ndef
 * technology first, then NdefFormatable, and reports every outcome through the shared showDialog.
 */
package com.tallerix.zs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.utils.L;
import com.tallerix.w05.view.CustomDialog;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.IOException;

public class NFCActivity extends Activity implements View.OnClickListener {
	/**
	 * Makes only the first onResume handle the launching intent, because getIntent keeps returning
	 * that same intent on later resumes.
	 */
	private boolean isFirst = true;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;

	private EditText et_commText;
	private EditText et_nameText;
	private EditText et_telText;
	private EditText et_emailText;
	
	
	private TextView tv_titleText;
	private EditText et_inputText;
	private ImageView iv_typeImage;
	private TextView tv_showText;
	private Dialog showDialog;
	/**
	 * Gates tag writing in onNewIntent. It is set at startup when a stored name exists, and again
	 * after a successful save.
	 */
	private boolean canWrite;
	public static final String REQUEST_KEY_OF_EDIT = "REQUEST_KEY_OF_EDIT";
	
	/**
	 * Built once and reused; on confirm, the tag on its edit text says which field receives the
	 * typed text.
	 */
	private CustomDialog inputDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	private RelativeLayout rl_back;
	private ImageView iv_keep2;

	/**
	 * Also decides whether the activity continues: without an NFC adapter it finishes, and none of
	 * the views or dispatch settings below are set up.
	 */
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		iv_keep2 = (ImageView) findViewById(R.id.iv_keep2);
		iv_keep2.setOnClickListener(this);
		iv_keep2.setVisibility(View.INVISIBLE);

		ImageView iv_leftImage = (ImageView) findViewById(R.id.title_btn_left);
		iv_leftImage.setVisibility(View.GONE);
		iv_leftImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.nfc_title);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null) {
			Toast.makeText(this, getString(R.string.nfc_nonfc), Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, R.anim.activity_finish);
		} else {
			// When NFC is switched off, the system NFC settings screen is opened, but setup still
			// continues so dispatch is ready when the user returns.
			if (nfcAdapter.isEnabled()) {

			} else {
				Toast.makeText(this, getString(R.string.nfc_noopen), Toast.LENGTH_SHORT).show();
				startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 0);
			}

			// Points back at this same activity with SINGLE_TOP, so a tag scanned while it is on
			// top arrives through onNewIntent instead of starting a new instance.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			ndef.addCategory("*/*");
			mFilters = new IntentFilter[] { ndef, };
			// Foreground dispatch treats each inner array as a separate alternative, so a tag
			// exposing any one of these technologies is delivered here.
			mTechLists = new String[][] { new String[] { MifareClassic.class.getName() },
					new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() },
					new String[] { NfcF.class.getName() }, new String[] { NfcV.class.getName() },
					new String[] { MifareClassic.class.getName() } };

			inputDialog = new CustomDialog(this, 0, 0, R.layout.dialog_input, R.style.Theme_dialog,
					Gravity.CENTER, 0);
			et_inputText = (EditText) inputDialog.findViewById(R.id.et_dialog_input_edit);
			inputDialog.findViewById(R.id.dialog_input_cancel).setOnClickListener(this);
			inputDialog.findViewById(R.id.dialog_input_confrim).setOnClickListener(this);

			
			tv_name = (TextView) findViewById(R.id.tv_name);
			tv_name.setOnClickListener(this);
			tv_phone = (TextView) findViewById(R.id.tv_phone);
			tv_phone.setOnClickListener(this);
			tv_email = (TextView) findViewById(R.id.tv_email);
			tv_email.setOnClickListener(this);
			tv_comm = (TextView) findViewById(R.id.tv_comm);
			tv_comm.setOnClickListener(this);
			
			ll_namelayout = (LinearLayout) findViewById(R.id.ll_namelayout);
			ll_namelayout.setOnClickListener(this);
			ll_tellayout = (LinearLayout) findViewById(R.id.ll_tellayout);
			ll_tellayout.setOnClickListener(this);
			ll_emaillayout = (LinearLayout) findViewById(R.id.ll_emaillayout);
			ll_emaillayout.setOnClickListener(this);
			ll_commlayout = (LinearLayout) findViewById(R.id.ll_commlayout);
			ll_commlayout.setOnClickListener(this);
			
			
			
			et_nameText = (EditText) findViewById(R.id.et_nameText);
			et_nameText.setOnClickListener(this);
			et_telText = (EditText) findViewById(R.id.et_telText);
			et_telText.setOnClickListener(this);
			et_emailText = (EditText) findViewById(R.id.et_emailText);
			et_emailText.setOnClickListener(this);
			et_commText = (EditText) findViewById(R.id.et_commText);
			et_commText.setOnClickListener(this);
			
			rl_name = (RelativeLayout) findViewById(R.id.rl_name);
			rl_name.setOnClickListener(this);
			rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
			rl_phone.setOnClickListener(this);
			rl_email = (RelativeLayout) findViewById(R.id.rl_email);
			rl_email.setOnClickListener(this);
			rl_comm = (RelativeLayout) findViewById(R.id.rl_comm);
			rl_comm.setOnClickListener(this);

			// Fields are prefilled from the values stored by an earlier save.
			et_nameText.setText(UserDefaults.getUserDefault().getNfcName());
			et_telText.setText(UserDefaults.getUserDefault().getNfcTel());
			et_emailText.setText(UserDefaults.getUserDefault().getNfcEmail());
			et_commText.setText(UserDefaults.getUserDefault().getNfcComm());

			// Writing is armed at startup only by a non-empty stored name; the other three stored
			// fields are not checked here.
			if (et_nameText.getText().toString() != null && et_nameText.getText().toString().length() > 0) {
				canWrite = true;
			}
			// One dialog serves both the save confirmation and the write results; showDialog swaps
			// its icon and text.
			showDialog = new Dialog(this, R.style.Theme_dialog);
			showDialog.setContentView(R.layout.nfc_notifly);
			tv_showText = (TextView) showDialog.findViewById(R.id.nfc_notifly_text);
			showDialog.findViewById(R.id.nfc_notifly_confrim).setOnClickListener(this);
			iv_typeImage = (ImageView) showDialog.findViewById(R.id.nfc_notifly_image);
		}
	}

	@Override
	public void onBackPressed() {
		// The transition is overridden after super so it replaces the default back animation.
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Enabled on every resume, so tags scanned while this screen is visible come here rather
		// than to other apps.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
		if (isFirst) {
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
				String result = processIntent(getIntent());
				L.i("NFCActivity result:" + result);

			}
			isFirst = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The tag's current payload is only logged; it does not change what gets written.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			String result = processIntent(intent);
			L.i("NFCActivity result:" + result);
		}

		// The vCard is built from the stored values, not from the edit texts, so edits are written
		// only after a save.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && canWrite) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			NdefMessage ndefMessage = getNoteAsContact(UserDefaults.getUserDefault().getNfcName(),
					UserDefaults.getUserDefault().getNfcTel(), UserDefaults.getUserDefault().getNfcEmail(),
					UserDefaults.getUserDefault().getNfcComm());
			if (ndefMessage != null) {
				writeTag(ndefMessage, tag);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Tapping any field row, its layout or its edit text only reveals the save button. Saving runs
	 * on iv_keep2 or title_btn_right_text.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_name:
		case R.id.ll_namelayout:
		case R.id.et_nameText:
			iv_keep2.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_phone:
		case R.id.ll_tellayout:
		case R.id.et_telText:
			iv_keep2.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_email:
		case R.id.ll_emaillayout:
		case R.id.et_emailText:
			iv_keep2.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_comm:
		case R.id.ll_commlayout:
		case R.id.et_commText:
			iv_keep2.setVisibility(View.VISIBLE);
			break;
			
		case R.id.iv_keep2: {
			// Checks run in the order name, phone, email, organisation. The first empty or invalid
			// one shows its toast and returns, and nothing is stored.
			String name = et_nameText.getText().toString().trim();
			if (name == null || name.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_noname), Toast.LENGTH_SHORT).show();
				return;
			}
			String tel = et_telText.getText().toString().trim();
			if (tel == null || tel.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_notel), Toast.LENGTH_SHORT).show();
				return;
			}
			String email = et_emailText.getText().toString().trim();
			if (email == null || email.length() == 0 || !email.matches(EMAIL_REG)) {
				Toast.makeText(this, getString(R.string.nfc_noemail), Toast.LENGTH_SHORT).show();
				return;
			}
			String comm = et_commText.getText().toString().trim();
			if (comm == null || comm.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_nocomm), Toast.LENGTH_SHORT).show();
				return;
			}
			// All four values are stored only after every check passes, and canWrite is then set
			// so the next tag scanned receives them.
			UserDefaults.getUserDefault().setNfcName(name);
			UserDefaults.getUserDefault().setNfcTel(tel);
			UserDefaults.getUserDefault().setNfcEmail(email);
			UserDefaults.getUserDefault().setNfcComm(comm);
			iv_typeImage.setImageResource(R.drawable.nfc_notiflly_to_1);
			tv_showText.setText(R.string.nfc_notifly_to);
			showDialog.show();
			canWrite = true;
		}
			break;
		case R.id.dialog_input_cancel:
			inputDialog.dismiss();
			break;
		case R.id.dialog_input_confrim: {
			inputDialog.dismiss();
			// The tag must hold an Integer naming one of the four edit-text ids; any other id
			// copies nothing.
			int type = (Integer) et_inputText.getTag();
			switch (type) {
			case R.id.et_nameText:
				et_nameText.setText(et_inputText.getText());
				break;
			case R.id.et_telText:
				et_telText.setText(et_inputText.getText());
				break;
			case R.id.et_emailText:
				et_emailText.setText(et_inputText.getText());
				break;
			case R.id.et_commText:
				et_commText.setText(et_inputText.getText());
				break;
			}
		}
			break;
		case R.id.nfc_notifly_confrim:
			showDialog.dismiss();
			break;
		// Same validation and save path as iv_keep2.
		case R.id.title_btn_right_text: {
			String name = et_nameText.getText().toString().trim();
			if (name == null || name.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_noname), Toast.LENGTH_SHORT).show();
				return;
			}
			String tel = et_telText.getText().toString().trim();
			if (tel == null || tel.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_notel), Toast.LENGTH_SHORT).show();
				return;
			}
			String email = et_emailText.getText().toString().trim();
			if (email == null || email.length() == 0 || !email.matches(EMAIL_REG)) {
				Toast.makeText(this, getString(R.string.nfc_noemail), Toast.LENGTH_SHORT).show();
				return;
			}
			String comm = et_commText.getText().toString().trim();
			if (comm == null || comm.length() == 0) {
				Toast.makeText(this, getString(R.string.nfc_nocomm), Toast.LENGTH_SHORT).show();
				return;
			}
			UserDefaults.getUserDefault().setNfcName(name);
			UserDefaults.getUserDefault().setNfcTel(tel);
			UserDefaults.getUserDefault().setNfcEmail(email);
			UserDefaults.getUserDefault().setNfcComm(comm);
			iv_typeImage.setImageResource(R.drawable.nfc_notiflly_to_1);
			tv_showText.setText(R.string.nfc_notifly_to);
			showDialog.show();
			canWrite = true;
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the first record's payload from the first NDEF message, decoded with the platform
	 * default charset. It returns null when the intent carries no NDEF messages. For an NFC Forum
	 * text record, that payload starts with the status byte and language code.
	 */
	private String processIntent(Intent intent) {
		Parcelable[] rawmsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawmsgs == null) {
			return null;
		}
		String txt = null;
		NdefMessage msg = (NdefMessage) rawmsgs[0];
		NdefRecord records[] = msg.getRecords();
		txt = new String(records[0].getPayload());
		return txt;
	}

	/**
	 * An empty note yields null. Otherwise the note's bytes become the payload of a MIME-media
	 * record whose type field holds the smart-poster RTD bytes.
	 */
	private NdefMessage getNoteAsNdef(String noteStr) {
		if (noteStr.equals("")) {
			return null;
		}

		byte[] textBytes = noteStr.getBytes();
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, NdefRecord.RTD_SMART_POSTER, new byte[0],
				textBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });

	}

	/**
	 * Produces vCard 3.0 text joined with newlines. For example, name "Ana" and comm "Lab" give
	 * "BEGIN:VCARD\nVERSION:3.0\nFN:Ana\nORG:Lab\nTEL:…\nEMAIL:…\nEND:VCARD". This text is stored
	 * as one text/vcard MIME record with an empty id.
	 */
	private NdefMessage getNoteAsContact(String name, String tel, String email, String comm) {

		StringBuilder contactBuilder = new StringBuilder("BEGIN:VCARD\n" + "VERSION:3.0\n");
		contactBuilder.append("FN:").append(name).append("\n");
		contactBuilder.append("ORG:").append(comm).append("\n");
		contactBuilder.append("TEL:").append(tel).append("\n");
		contactBuilder.append("EMAIL:").append(email).append("\n");
		contactBuilder.append("END:VCARD");
		byte[] contactBytes = contactBuilder.toString().getBytes();

		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/vcard".getBytes(), new byte[0],
				contactBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	/**
	 * Wraps a ready-made vCard string in the same single text/vcard record.
	 */
	private NdefMessage getNoteAsContact(String contactString) {
		byte[] contactBytes = contactString.toString().getBytes();

		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/vcard".getBytes(), new byte[0],
				contactBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	@SuppressLint("DefaultLocale")
	private NdefMessage getNoteAsWeb(String webString) {
		String modifiedURLString = webString.toLowerCase();

		if (!modifiedURLString.startsWith("http://")) {
			modifiedURLString = "http://" + modifiedURLString;
		}
		NdefRecord textRecord = NdefRecord.createUri(modifiedURLString);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	/**
	 * Returns true only after a successful write or format. Every path, success or failure,
	 * updates the shared result dialog. The outer catch turns connect or write errors from the
	 * Ndef branch into the generic failure message and returns false.
	 */
	boolean writeTag(NdefMessage message, Tag tag) {
		int size = message.toByteArray().length;

		try {

			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();

				if (!ndef.isWritable()) {
					showDialog(getString(R.string.nfc_no_write), false);
					return false;
				}

				// Capacity is compared with the whole serialized message; for example, a 120-byte
				// message on a tag whose max size is 96 is rejected before writing.
				if (ndef.getMaxSize() < size) {
					showDialog(getString(R.string.nfc_tag_big), false);
					return false;
				}

				ndef.writeNdefMessage(message);
				showDialog(getString(R.string.nfc_write_succee), true);
				return true;
			} else {
				// A tag not yet NDEF-formatted is formatted and given the message in one step.
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(message);
						showDialog(getString(R.string.nfc_write_succee), true);
						return true;
					} catch (IOException e) {
						showDialog(getString(R.string.nfc_write_error2), false);
						return false;
					}
				} else {
					showDialog(getString(R.string.nfc_write_error4), false);
					return false;
				}
			}
		} catch (Exception e) {
			showDialog(getString(R.string.nfc_write_fail), false);
		}
		return false;
	}

	private LinearLayout ll_commlayout;
	private LinearLayout ll_emaillayout;
	private LinearLayout ll_tellayout;
	private RelativeLayout rl_comm;
	private RelativeLayout rl_email;
	private RelativeLayout rl_phone;
	private RelativeLayout rl_name;
	private LinearLayout ll_namelayout;
	private TextView tv_comm;
	private TextView tv_email;
	private TextView tv_phone;
	private TextView tv_name;

	/**
	 * If the dialog is already open, for example from the save confirmation, its icon and text are
	 * updated in place rather than shown again.
	 */
	private void showDialog(String text, boolean isYes) {
		iv_typeImage.setImageResource(isYes ? R.drawable.nfc_notifly_yes : R.drawable.nfc_notifly_no);
		tv_showText.setText(text);
		if (!showDialog.isShowing()) {
			showDialog.show();
		}

	}

	/**
	 * Used by both save branches through String.matches, so the pattern must cover the entire
	 * address.
	 */
	private final String EMAIL_REG = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

}
