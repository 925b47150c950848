/*
 * Drives the NFC card screens. Cards are typed row by row into the add screen, stored, edited and
 * deleted through NFCDB, and the stored vCard text is checked. The NFC screen is then given tags
 * backed by a reflective INfcTag proxy, which puts the message passed to ndefWrite into the
 * written field. This lets the test read the exact NDEF record and the result dialog. A card with
 * no name is refused; a named card is written as a text/vcard MIME record, to a plain NDEF tag and
 * to a blank formatable one.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.NFCDB;
import com.tallerix.w05.utils.SimpleDateUtils;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** NFC contact cards (job A14): the card list store, and writing a card to a tag. */
@RunWith(RobolectricTestRunner.class)
public class NfcJobTest {
	/**
	 * Holds the last message the proxy got in ndefWrite; null means nothing was written. The proxy
	 * only overwrites it, so the test clears it between taps.
	 */
	private NdefMessage written;

	/** A writable tag of the given technology (6 NDEF, 7 blank NDEF-formatable); what the app writes to it lands in {@link #written}. */
	private Tag tag(int tech) {
		// The proxy answers by method name: ndefWrite keeps args[1] and returns 0, the NDEF and
		// presence checks return true, and any other method returns 0 if its return type is int
		// and null otherwise.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "ndefWrite":
							written = (NdefMessage) args[1];
							return 0;
						case "isNdef":
						case "isTagUpToDate":
						case "isPresent":
							return true;
						default:
							return method.getReturnType() == int.class ? 0 : null;
					}
				});
		// Extras for the single technology entry: a 1024-byte, read-write, type 2 NDEF area; the
		// bundle array lines up with the technology array, one bundle per entry.
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Tag tag = new Tag(new byte[] { 1, 2, 3, 4 }, new int[] { tech }, new Bundle[] { ndef }, 1, 0, service);
		// Robolectric's connect() only flags the technology object; the real one also marks the tag
		tag.setConnectedTechnology(tech);
		return tag;
	}

	private static NFCAddActivity cardScreen(Integer index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NFCAddActivity.class);
		// With no index the screen opens empty for a new card; with one it opens the stored card
		// at that position for editing.
		if (index != null) intent.putExtra(NFCActivity.REQUEST_KEY_OF_EDIT, index.intValue());
		return Robolectric.buildActivity(NFCAddActivity.class, intent).setup().get();
	}

	/** Taps a row of the card screen and types the value into the input dialog. */
	private static void type(NFCAddActivity screen, int row, String value) {
		ListView list = (ListView) screen.findViewById(R.id.nfc_add_listview);
		// getView builds the row view passed as the clicked view; position and id are both the row
		// number.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_dialog_input_edit)).setText(value);
		input.findViewById(R.id.dialog_input_confrim).performClick();
	}

	@Test
	public void cardsAreAddedEditedDeletedAndOneIsWrittenToATag() {
		NFCAddActivity add = cardScreen(null);
		type(add, 0, "Ann Lee");
		type(add, 1, "Acme");
		type(add, 2, "1 Main St");
		type(add, 3, "5550001");
		type(add, 4, "acme.example");
		ListView rows = (ListView) add.findViewById(R.id.nfc_add_listview);
		// Row 5 opens a date picker instead of the text input dialog.
		rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
		DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so 4 is May; the same GregorianCalendar(1990, 4, 6)
		// builds the expected BDAY below.
		birth.updateDate(1990, 4, 6);
		birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the date callback posted before the card is saved.
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.title_btn_right).performClick();

		// a card with only a name is stored with empty fields
		add = cardScreen(null);
		type(add, 0, "Bob");
		add.findViewById(R.id.title_btn_right).performClick();
		List<NFCDB.NFCObject> cards = new NFCDB().getNfcList();
		// Cards come back in save order: Ann Lee at 0, Bob at 1.
		assertEquals(2, cards.size());
		assertEquals("Bob", cards.get(1).getName());
		// Fields never typed come back as empty strings, not null.
		assertEquals("", cards.get(1).getTel());

		NFCAddActivity edit = cardScreen(0);
		rows = (ListView) edit.findViewById(R.id.nfc_add_listview);
		assertEquals("5550001", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.nfc_add_item_value)).getText().toString());
		type(edit, 3, "5550009");
		edit.findViewById(R.id.title_btn_right).performClick();
		// Deletes by list position, so this removes Bob directly in the store.
		new NFCDB().deleteNFC(1);

		cards = new NFCDB().getNfcList();
		assertEquals(1, cards.size());
		// The street goes in the third component of ADR, and BDAY uses SimpleDateUtils' format of
		// the picked date.
		assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nORG:Acme\nADR:;;1 Main St;;;;;\nTEL:5550009\nURL:acme.example\nBDAY:"
				+ SimpleDateUtils.getDateString(new java.util.GregorianCalendar(1990, 4, 6).getTime()) + "\nEND:VCARD",
				cards.get(0).getNfcString());

		// the NFC screen: a card saved with an empty name is refused and nothing is written
		AndroidHost.nfcOn();
		ActivityController<NFCActivity> nfc = Robolectric.buildActivity(NFCActivity.class).setup();
		NFCActivity screen = nfc.get();
		screen.findViewById(R.id.iv_keep2).performClick();
		assertEquals(screen.getString(R.string.nfc_noname), ShadowToast.getTextOfLatestToast());
		// One tap intent carrying the NDEF tag is reused for the refused write and the successful
		// one.
		Intent tap = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(6));
		nfc.newIntent(tap);
		// With the empty-name card refused, the tag delivered afterwards gets no write.
		assertNull(written);

		((EditText) screen.findViewById(R.id.et_nameText)).setText("Ann Lee");
		((EditText) screen.findViewById(R.id.et_telText)).setText("5550009");
		((EditText) screen.findViewById(R.id.et_emailText)).setText("ann@acme.example");
		((EditText) screen.findViewById(R.id.et_commText)).setText("Acme");
		screen.findViewById(R.id.iv_keep2).performClick();
		nfc.newIntent(tap);
		// This card is built from the four edit fields, so it has EMAIL and no address, URL or
		// birthday, unlike the stored card.
		NdefRecord record = written.getRecords()[0];
		assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
		assertEquals("text/vcard", new String(record.getType()));
		assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nORG:Acme\nTEL:5550009\nEMAIL:ann@acme.example\nEND:VCARD",
				new String(record.getPayload()));
		assertEquals(screen.getString(R.string.nfc_write_succee),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nfc_notifly_text)).getText().toString());

		// a blank tag is formatted with the card in one step: that is a success too
		written = null;
		// written was cleared first, so this check proves the blank tag's tap wrote its own
		// message.
		nfc.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(7)));
		assertEquals("text/vcard", new String(written.getRecords()[0].getType()));
		assertEquals(screen.getString(R.string.nfc_write_succee),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nfc_notifly_text)).getText().toString());
	}
}
