/*
 * Drives the personal-information screen and the help screen through their real views under
 * Robolectric, then checks what the user store keeps. Each test builds activities, clicks views,
 * answers the wheel or date dialogs and the started intents, and reads the store back through
 * UserDefaults. The helpers depend on Robolectric's shadows: the latest dialog, the latest popup
 * window and the queue of started activities.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UserInfoJobTest {

	private static Intent next(Activity from) {
		// Robolectric takes the intent off its queue, so a second call returns the next one, or
		// null when nothing else was started.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Opens the main screen's "more" popup and clicks one of its rows. */
	private static Intent fromMenu(int row) {
		AndroidHost.startServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_more).performClick();
		// The popup is shown through the main looper, so the looper must be idled before
		// getLatestPopupWindow can find it.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
		return next(main);
	}

	/**
	 * Opens a wheel dialog from its row, turns the wheel to an index and confirms. The index is a
	 * wheel position, not the stored value: the first test expects index 40 to store 70 kg and 120
	 * to store 180.
	 */
	private static void pick(Activity info, int row, int item) {
		info.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.dialog_select_wheel)).setCurrentItem(item);
		dialog.findViewById(R.id.dialog_select_confrim).performClick();
	}

	private static void birthday(Activity info, int year, int month, int day) {
		info.findViewById(R.id.ll_main_3_left_bir).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in Calendar, so Calendar.MAY (4) is stored later as
		// "1985-05-20".
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editsFromTheMenuPersist() {
		Intent open = fromMenu(R.id.personalInformation);
		UserCenterInfo info = Robolectric.buildActivity(UserCenterInfo.class, open).setup().get();
		// With index 1 on the sex wheel, the store's isUserSex is expected to be false.
		pick(info, R.id.ll_main_3_left_sex, 1);
		pick(info, R.id.ll_main_3_left_weight, 40);
		pick(info, R.id.ll_main_3_left_height, 120);
		birthday(info, 1985, Calendar.MAY, 20);
		((EditText) info.findViewById(R.id.tv_main_3_left_name)).setText("Anna");

		// head image: camera, then crop; gallery, then crop
		info.findViewById(R.id.main_3_left_head_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_head_image_camera).performClick();
		Intent capture = next(info);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture answers with no data intent; the screen is expected to go straight on to its
		// crop request.
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = next(info);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		// After the crop result, a head image file is expected to be on disk before anything is
		// saved.
		assertTrue(new File(UserDefaults.getUserDefault().getHeadImageUrl()).isFile());
		info.findViewById(R.id.main_3_left_head_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_head_image_photo).performClick();
		Intent gallery = next(info);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop = next(info);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));

		info.findViewById(R.id.tv_keep).performClick();
		UserDefaults user = UserDefaults.getUserDefault();
		assertFalse(user.isUserSex());
		assertEquals(70, user.getUserWeight());
		assertEquals(180, user.getUserHeight());
		assertEquals("1985-05-20", user.getBirtherDay());
		assertEquals("Anna", user.getNickName());
		assertTrue(new File(user.getHeadImageUrl()).isFile());

		// A new activity built with no intent has to show the saved values, which proves they came
		// from the store and not from the first screen.
		UserCenterInfo again = Robolectric.buildActivity(UserCenterInfo.class).setup().get();
		assertEquals(again.getString(R.string.sex_girl), text(again, R.id.tv_main_3_left_sex_text));
		assertEquals("70" + again.getString(R.string.company_kg), text(again, R.id.tv_main_3_left_weight_text));
		assertEquals("1985-05-20", text(again, R.id.tv_main_3_left_bir_text));
		assertEquals("Anna", text(again, R.id.tv_main_3_left_name));
	}

	@Test
	public void emptyNameFutureBirthdayAndCancelledPicker() {
		UserCenterInfo info = Robolectric.buildActivity(UserCenterInfo.class).setup().get();
		// Nothing has focus, so the tap on the blank area below has to work without a focused
		// view.
		assertNull(info.getCurrentFocus());
		info.findViewById(R.id.ll_main_diss).performClick(); // a tap on the blank area, nothing focused
		((EditText) info.findViewById(R.id.tv_main_3_left_name)).setText("   ");
		// A birthday one year ahead, a blank name and a cancelled height wheel must all leave the
		// store as it was: the asserts expect the app name as nickname, "1990-01-31" and 170.
		birthday(info, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		info.findViewById(R.id.ll_main_3_left_height).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.dialog_select_wheel)).setCurrentItem(0);
		dialog.findViewById(R.id.dialog_select_cancel).performClick();
		info.findViewById(R.id.tv_keep).performClick();
		assertEquals(info.getString(R.string.app_name), UserDefaults.getUserDefault().getNickName());
		assertEquals("1990-01-31", UserDefaults.getUserDefault().getBirtherDay());
		assertEquals(170, UserDefaults.getUserDefault().getUserHeight());
	}

	@Test
	public void eachHelpLinkOpensHelp() {
		// The menu, the scan screen and the pairing screen each have to start HelpActivity; the
		// last route also starts it, so that its back button can be checked.
		assertEquals(HelpActivity.class.getName(), fromMenu(R.id.help).getComponent().getClassName());
		BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class).setup().get();
		scan.findViewById(R.id.gethelp).performClick();
		assertEquals(HelpActivity.class.getName(), next(scan).getComponent().getClassName());
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		pair.findViewById(R.id.tv_gethelp).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next(pair)).setup().get();
		help.findViewById(R.id.rl_back).performClick();
		assertTrue(help.isFinishing());
	}
}
