/*
 * Shows the stored user profile (avatar, nickname, sex, birthday, height, weight) and lets the
 * user edit it, keeping edits in fields until Save writes them back to UserDefaults. initView
 * loads the stored values into fields and views, and every later edit changes only those fields
 * and the labels. Taps on rows, dialog buttons and the Save button all go to onClick, because this
 * activity is registered as each one's listener. Sex, height and weight share one wheel dialog,
 * and selectTypeBack records which field its confirm button updates. The avatar is changed by a
 * camera or gallery pick, then a crop activity, then setImageToView, which stores the result's
 * saved location straight away rather than on Save.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.utils.FileUtil;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.CustomDialog;
import com.tallerix.w05.view.RoundImageView;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.w05.wheel.adapters.ArrayWheelAdapter;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserCenterInfo extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_keep;

	// 头像
	private RoundImageView headImageView;
	private Uri headImageUri;
	private String headlImagePath;
	
	// 原始内容
	private String nickname;
	private String name;
	private boolean isBoy;
	/** 生日 */
	private String birDateString;
	/** 体重 */
	private int userWeight;
	/** 身高 */
	private int userHeight;
	/** 性别 */
	private TextView tv_main_3_left_sex_text;
	/** 生日 */
	private TextView tv_main_3_left_bir_text;
	/** 体重 */
	private TextView tv_main_3_left_weight_text;
	/** 身高 */
	private TextView tv_main_3_left_height_text;
	/** 性别 */
	private TextView tv_main_3_left_sex_left;
	/** 生日 */
	private TextView tv_main_3_left_bir_left;
	/** 体重 */
	private TextView tv_main_3_left_weight_left;
	/** 身高 */
	private TextView tv_main_3_left_height_left;

	/**
	 * Labels from R.array.user_info_edit; indices 2 to 5 are the sex, birthday, weight and height
	 * titles, so the array needs at least six entries.
	 */
	private String[] strings;

	/** 生日 */
	private Date birDate;
	private Date birtherDate;

	// 可输入框
	private TextView tv_nickname;

	private LinearLayout ll_main_3_left_sex;
	private LinearLayout ll_main_3_left_bir;
	private LinearLayout ll_main_3_left_weight;
	private LinearLayout ll_main_3_left_height;

	private EditText tv_main_3_left_name;

	// 枚举
	public enum SelectType {
		SEX, WEIGHT, HEIGHT
	}

	/**
	 * Set by showSelectDialog before the wheel dialog opens; the confirm branch of onClick reads
	 * it to decide whether the wheel index means sex, weight or height.
	 */
	private SelectType selectTypeBack;

	// 头像
	private CustomDialog photoDialog;
	// 选择控件
	private CustomDialog selectDialog;
	/**常见城市对话框*/
	private CustomDialog cityDialog;
	/**姓名对话框*/
	private CustomDialog nameDialog;
	/**
	 * Wheel of the most recently built select dialog; its current index is read only when that
	 * dialog's confirm button is pressed.
	 */
	private WheelView wheelView;
	private int selectIndex;
	private boolean isFirst;
	/**
	 * Values in the current wheel, in wheel order, so pickerList.get(wheelView.getCurrentItem())
	 * returns the chosen value as text.
	 */
	private List<String> pickerList;
	//昵称
	private EditText et_nameEdit;
	
	/** 生日控件 */
	private DatePickerDialog datePicker;
	private static UserDefaults userDefaultInstance;
	private Bitmap bitmaps;;
	private Context context;
	private TextView stateView;
	/**
	 * Message codes for the handler below, which turns them into the connected or not-connected
	 * text on stateView.
	 */
	private final int BLE_CONN_SUCCEE = 0x9e;
	private final int BLE_CONN_FAIL = 0x9f;
	private final int REQUEST_CAMERA_IMG = 200;
	private final int REQUEST_CAMERA = 145;
	private final int REQUEST_CODE_OF_PHOTO = 123; // 请求的requestCode
    /**
     * Request code for the camera capture; onActivityResult matches camera results by this value.
     */
    public static final int PHOTO_CAPTURE = 1;
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private Adapter adapter;
	private ListView lv_editListView;
	/**
	 * Shared by the birthday dialog: it sets the dialog's starting date and is overwritten by each
	 * pick, so reopening the dialog starts from the last accepted date.
	 */
	private Calendar calendar = Calendar.getInstance();
	private List<String> arrays = new ArrayList<String>();
	private List<String> sourceList = new ArrayList<String>();
	private List<String> commList = new ArrayList<String>();
	private LayoutInflater inflater;
	/**
	 * The camera's output file, kept so the crop result branch can delete it after the cropped
	 * image is applied.
	 */
	private File tempFile = null;
	private LinearLayout ll_main_diss;
	/**
	 * Stored avatar location read in initView; null means the default head icon is shown.
	 */
	private String path;;

	/**
	 * The camera writes to this name in the external storage root, and the capture result rebuilds
	 * the same path to find the photo, so both places must agree.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";// 头像文件名称
	private static final int CAMERA_REQUEST_CODE = 1;// 请求码相机
	/**
	 * Request code for the gallery pick, checked in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;// 请求码相册
	/**
	 * Request code for the crop activity; its result carries the cropped bitmap in the extras.
	 */
	private static final int RESULT_REQUEST_CODE = 2;// 裁剪结果码
	private ImageView iv_main_3_left_sex_image;
	private ImageView iv_main_3_left_sex_image2;
	private ImageView iv_main_3_left_height_image;
	private ImageView iv_main_3_left_bir_image;
	private ImageView iv_main_3_left_weight_image;

	// 蓝牙连接状态显示
	private Handler handler = new Handler(new Handler.Callback() {
		// Runs on the thread whose Looper the handler was created with, so stateView can be
		// updated here.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BLE_CONN_SUCCEE:
				stateView.setText(R.string.ble_conn_succee);
				break;
			case BLE_CONN_FAIL:
				stateView.setText(R.string.ble_no_conn);
				break;
			default:
				break;
			}
			// Returning false lets the Handler go on to its own handleMessage, which does nothing
			// by default.
			return false;
		}
	});

	/**
	 * Builds the whole screen through initView before the first frame.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenterinfo);
		// Makes the status bar translucent so the layout can draw beneath it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
		context = this;
	}
	
	/**拍照*/
	private String photoPath = null; 
	/** 初始化 */
	private void initView() {
		// 头部
		ImageView iv_leftImage = (ImageView) findViewById(R.id.title_btn_left);
		// initView binds every view, reads the stored profile once into fields, and fills the
		// labels; the edit handlers later change only these fields until Save.
		iv_leftImage.setVisibility(View.GONE);
		iv_leftImage.setOnClickListener(this);
		
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.user_info_title);
		
		// 头部返回
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		// 保存 按钮
		tv_keep = (TextView) findViewById(R.id.tv_keep);
		tv_keep.setOnClickListener(this);
		// Save stays hidden until a row is tapped; each edit handler shows it again.
		tv_keep.setVisibility(View.GONE);
		// 点击空白处隐藏键盘
		ll_main_diss = (LinearLayout) findViewById(R.id.ll_main_diss);
		// Tapping the blank background goes to onClick, which hides the soft keyboard.
		ll_main_diss.setOnClickListener(this);
		// 头像
		headImageView = (RoundImageView) findViewById(R.id.main_3_left_head_image);
		headImageView.setOnClickListener(this);
		
		//性别
		ll_main_3_left_sex = (LinearLayout) findViewById(R.id.ll_main_3_left_sex);
		ll_main_3_left_sex.setOnClickListener(this);
		//生日
		ll_main_3_left_bir = (LinearLayout) findViewById(R.id.ll_main_3_left_bir);
		ll_main_3_left_bir.setOnClickListener(this);
		//身高
		ll_main_3_left_height = (LinearLayout) findViewById(R.id.ll_main_3_left_height);
		ll_main_3_left_height.setOnClickListener(this);
		//体重
		ll_main_3_left_weight = (LinearLayout) findViewById(R.id.ll_main_3_left_weight);
		ll_main_3_left_weight.setOnClickListener(this);
		//姓名
		tv_main_3_left_name = (EditText) findViewById(R.id.tv_main_3_left_name);
		tv_main_3_left_name.clearFocus();
		tv_main_3_left_name.setCursorVisible(false); 
		tv_main_3_left_name.setOnClickListener(this); 
		// The nickname box accepts at most 11 characters.
		tv_main_3_left_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		
		// 变化文字
		tv_main_3_left_sex_text = (TextView) findViewById(R.id.tv_main_3_left_sex_text);
		tv_main_3_left_bir_text = (TextView) findViewById(R.id.tv_main_3_left_bir_text);
		tv_main_3_left_height_text = (TextView) findViewById(R.id.tv_main_3_left_height_text);
		tv_main_3_left_weight_text = (TextView) findViewById(R.id.tv_main_3_left_weight_text);
		
		// 固定文字
		tv_main_3_left_sex_left = (TextView) findViewById(R.id.tv_main_3_left_sex_left);
		tv_main_3_left_bir_left = (TextView) findViewById(R.id.tv_main_3_left_bir_left);
		tv_main_3_left_height_left = (TextView) findViewById(R.id.tv_main_3_left_height_left);
		tv_main_3_left_weight_left = (TextView) findViewById(R.id.tv_main_3_left_weight_left);
		
		//判断头像路径，显示头像
		path = UserDefaults.getUserDefault().getHeadImageUrl();
		// A stored location is parsed as a URI and shown; with none, the built-in head icon is
		// used.
		if(path != null){
			headImageView.setImageURI(Uri.parse(path));
		}else if (path == null) {
			headImageView.setImageResource(R.drawable.icon_personal_head);
		}
		
		//获取用户信息
		nickname = UserDefaults.getUserDefault().getNickName();
		// These fields hold the working copy that the dialogs edit and Save writes back.
		isBoy = UserDefaults.getUserDefault().isUserSex();
		birDateString = UserDefaults.getUserDefault().getBirtherDay();
		userWeight = UserDefaults.getUserDefault().getUserWeight();
		userHeight = UserDefaults.getUserDefault().getUserHeight();
		
		// 值
		strings = getResources().getStringArray(R.array.user_info_edit);
		// Placeholder titles, replaced a few lines below by the stored values.
		tv_main_3_left_sex_text.setText(strings[2]);
		tv_main_3_left_bir_text.setText(strings[3]);
		tv_main_3_left_weight_text.setText(strings[4]);
		tv_main_3_left_height_text.setText(strings[5]);
		// Parsed once so the date dialog can fall back to it when a future date is picked and Save
		// has a Date to store.
		birDate = SimpleDateUtils.getDateByString(birDateString);
		// Starts at the current date, so the first birthday dialog opens on today, not on the
		// stored birthday.
		calendar = Calendar.getInstance();
		
		//初始化控件
		iv_main_3_left_sex_image = (ImageView)findViewById(R.id.iv_main_3_left_sex_image);
		iv_main_3_left_sex_image2 = (ImageView)findViewById(R.id.iv_main_3_left_sex_image2);
		iv_main_3_left_height_image = (ImageView)findViewById(R.id.iv_main_3_left_height_image);
			
		//填默认数值
		tv_main_3_left_sex_left.setText(R.string.user_info_edit_sex);
		tv_main_3_left_bir_left.setText(R.string.nfc_add_birther);
		tv_main_3_left_height_left.setText(R.string.user_info_height);
		tv_main_3_left_weight_left.setText(R.string.user_info_weight);
		// checkSex reads this label rather than isBoy, so it must be set before checkSex runs.
		tv_main_3_left_sex_text.setText(getString(isBoy ? R.string.sex_boy : R.string.sex_girl));
		birtherDate =SimpleDateUtils.getDateByString(UserDefaults.getUserDefault().getBirtherDay());

		//判断昵称，有昵称，显示昵称 反之APP名称
		if (nickname != null && nickname != "") {
			tv_main_3_left_name.setText(nickname);
		}else {
			tv_main_3_left_name.setText(getString(R.string.app_name));
		}
		//生日
		tv_main_3_left_bir_text.setText(birDateString);
		//体重
		tv_main_3_left_weight_text.setText(String.valueOf(userWeight)+getString(R.string.company_kg));
		//身高
		tv_main_3_left_height_text.setText(String.valueOf(userHeight)+getString(R.string.company_cm));
		
		//根据性别更新图标
		checkSex();
	}
	
	/**根据性别显示不同内容*/
	private void checkSex() {
		// Chooses icons by comparing the displayed sex label with the boy string; any other text,
		// including the girl label, takes the female branch.
		String sexText = tv_main_3_left_sex_text.getText().toString();
		String boyText = getString(R.string.sex_boy);
		// Male: hide the first sex image, show the second, and use the male height icon; the else
		// branch does the reverse.
		if (sexText.equals(boyText)) {
			iv_main_3_left_sex_image.setVisibility(View.GONE);
			iv_main_3_left_sex_image2.setVisibility(View.VISIBLE); 
			iv_main_3_left_height_image.setBackgroundResource(R.drawable.icon_personal_height_male);
		} else {
			iv_main_3_left_sex_image.setVisibility(View.VISIBLE);
			iv_main_3_left_sex_image2.setVisibility(View.GONE); 
			iv_main_3_left_height_image.setBackgroundResource(R.drawable.icon_personal_height_female);
		}
	}
	@Override
	protected void onResume() {
		// Refreshes the sex icons each time the screen returns to the foreground.
		checkSex();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the dialog buttons also land here because each dialog registers
		// this activity as its listener.
		switch (v.getId()) {
		// 返回
		case R.id.rl_back:
			finish();
			break;
		// 选择框取消
		case R.id.dialog_select_cancel:
			// 取消
			selectDialog.dismiss();
			break;
		// 选择框确定
		case R.id.dialog_select_confrim:
			// Confirm dismisses the dialog first, then applies the wheel index to the field named
			// by selectTypeBack.
			selectDialog.dismiss();
			String pickString;
			switch (selectTypeBack) {
			// 性别
			case SEX:
				// The sex wheel lists boy then girl, so index 0 means boy.
				isBoy = wheelView.getCurrentItem() == 0;
				tv_main_3_left_sex_text.setText(getString(isBoy ? R.string.sex_boy	: R.string.sex_girl));
				String sexName =tv_main_3_left_sex_text.getText().toString(); 
				L.e("######", sexName);
				getString(R.string.sex_boy); 
				checkSex();  
				break;
			// 体重
			case WEIGHT:
				// Weight values start at 30, so index 40 gives "40"... rather the entry at index
				// 40 is "70", parsed to 70.
				pickString = pickerList.get(wheelView.getCurrentItem());
				userWeight = Integer.parseInt(pickString);
				tv_main_3_left_weight_text.setText(String.valueOf(userWeight)+ getString(R.string.company_kg));
				break;
			// 身高
			case HEIGHT:
				// Height values start at 60, so index 110 gives "170".
				pickString = pickerList.get(wheelView.getCurrentItem());
				userHeight = Integer.parseInt(pickString);
				tv_main_3_left_height_text.setText(String.valueOf(userHeight)+ getString(R.string.company_cm));
				break;
			}
			break;
		case R.id.user_info_edit_city_dialog_cancel: 
			//对话框取消
			cityDialog.dismiss();
			break;
		//相机
		case R.id.tv_head_image_camera:
			// 跳转到系统照相机
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//将拍摄的照片保存到这个路径下
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
			// The result comes back to onActivityResult under PHOTO_CAPTURE, with the photo
			// written to the EXTRA_OUTPUT file given above.
			startActivityForResult(intentFromCapture, PHOTO_CAPTURE); 
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			photoDialog.dismiss();
			break;
		//相册
		case R.id.tv_head_image_photo:
			// Picks any image type from the gallery; the chosen URI returns in the result Intent
			// under IMAGE_REQUEST_CODE.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*"); 	// 可以指定具体类型，image/jpg等
			startActivityForResult(intent, IMAGE_REQUEST_CODE);
			photoDialog.dismiss();
			break;
		//取消
		case R.id.tv_head_image_cancel:
			photoDialog.dismiss();
			break;
		//点击空白处键盘消失
		case R.id.ll_main_diss:
			//让修改框失去焦点，并且对点击/空白地方键盘消失
			tv_main_3_left_name.setCursorVisible(false);
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard only when some view holds focus, because the window token comes
			// from the focused view.
			if (getCurrentFocus() != null)
				im.hideSoftInputFromWindow(UserCenterInfo.this.getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		//头像
		case R.id.main_3_left_head_image:
			// A new avatar dialog is built on each tap, and its three buttons route back to
			// onClick.
			photoDialog = new CustomDialog(this, 300, 300,
					R.layout.user_info_edit_headimage_set, R.style.Theme_dialog,
					Gravity.BOTTOM);
			photoDialog.findViewById(R.id.tv_head_image_camera).setOnClickListener(this);
			photoDialog.findViewById(R.id.tv_head_image_cancel).setOnClickListener(this);
			photoDialog.findViewById(R.id.tv_head_image_photo).setOnClickListener(this);
			
			tv_keep.setVisibility(View.VISIBLE);
			photoDialog.show();
			break;
		//姓名
		case R.id.tv_main_3_left_name:
			// The tapped nickname box gets a visible cursor and highlight; the typed text itself
			// is read only on Save.
			tv_main_3_left_name.setCursorVisible(true);
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_read)); 
			nickname = tv_main_3_left_name.getText().toString().trim();
			tv_keep.setVisibility(View.VISIBLE);
			break;
		//性别
		case R.id.ll_main_3_left_sex:
			//让其他失去焦点，变白
			tv_main_3_left_name.setCursorVisible(false); 
			// The tapped row is highlighted with text_read while every other row is reset to the
			// default colours; the birthday, height and weight branches repeat this pattern for
			// their own row.
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_name)); 
			tv_main_3_left_sex_left.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_sex_text.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_bir_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_bir_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_height_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_height_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_weight_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_weight_text.setTextColor(getResources().getColor(R.color.text_name));
			
			//如果有修改，保存显示
			tv_keep.setVisibility(View.VISIBLE);
			
			//性别选择框
			showSelectDialog(SelectType.SEX);
			// Only opens the dialog; the value changes when the dialog's confirm button is
			// pressed.
			break;
		//生日
		case R.id.ll_main_3_left_bir:
			//让其他失去焦点，变白
			tv_main_3_left_name.setCursorVisible(false);
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_sex_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_sex_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_bir_left.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_bir_text.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_height_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_height_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_weight_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_weight_text.setTextColor(getResources().getColor(R.color.text_name));

			//如果有修改，保存显示
			tv_keep.setVisibility(View.VISIBLE);
			
			//生日选择框
			datePicker = new DatePickerDialog(this,
					AlertDialog.THEME_HOLO_LIGHT,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							// Calendar months are zero-based, as the date picker reports them, so
							// monthOfYear goes in unchanged.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, monthOfYear);
							calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							Date selectDate = calendar.getTime();
							// A date later than now is refused: calendar is reset to the last
							// accepted birthday and a toast is shown, leaving birDate unchanged.
							if (selectDate.after(new Date())) {
								calendar.setTime(birDate);
								Toast.makeText(UserCenterInfo.this, getString(R.string.user_info_error_birtherday),
										Toast.LENGTH_SHORT).show();
							} else {
								// An accepted date updates both the Date kept for Save and the
								// displayed string.
								birDate = selectDate;
								birDateString = SimpleDateUtils.getDateString(birDate);
								tv_main_3_left_bir_text.setText(birDateString);
							}
						}
					}, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
			// The dialog opens at the calendar's current year, month and day, read when it was
			// built.
			datePicker.show();
			break;
		//身高
		case R.id.ll_main_3_left_height:
			//让其他失去焦点，变白
			tv_main_3_left_name.setCursorVisible(false); 
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_sex_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_sex_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_bir_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_bir_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_height_left.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_height_text.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_weight_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_weight_text.setTextColor(getResources().getColor(R.color.text_name));
			
			//如果有修改，保存显示
			tv_keep.setVisibility(View.VISIBLE);
			//调用身高
			showSelectDialog(SelectType.HEIGHT);
			break;
		//体重
		case R.id.ll_main_3_left_weight:
			//让其他失去焦点，变白
			tv_main_3_left_name.setCursorVisible(false); 
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_sex_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_sex_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_bir_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_bir_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_height_left.setTextColor(getResources().getColor(R.color.text_default));
			tv_main_3_left_height_text.setTextColor(getResources().getColor(R.color.text_name));
			tv_main_3_left_weight_left.setTextColor(getResources().getColor(R.color.text_read));
			tv_main_3_left_weight_text.setTextColor(getResources().getColor(R.color.text_read));

			//如果有修改，保存显示
			tv_keep.setVisibility(View.VISIBLE);
			
			//体重选择框
			showSelectDialog(SelectType.WEIGHT);
			break;
		//保存
		case R.id.tv_keep:
			//点击保存，所有字体变白
			tv_main_3_left_name.setTextColor(getResources().getColor(R.color.text_name));//昵称
			tv_main_3_left_sex_left.setTextColor(getResources().getColor(R.color.text_default));//性别1
			tv_main_3_left_sex_text.setTextColor(getResources().getColor(R.color.text_name));//性别3
			tv_main_3_left_bir_left.setTextColor(getResources().getColor(R.color.text_default));//生日1
			tv_main_3_left_bir_text.setTextColor(getResources().getColor(R.color.text_name));//生日3
			tv_main_3_left_height_left.setTextColor(getResources().getColor(R.color.text_default));//身高1
			tv_main_3_left_height_text.setTextColor(getResources().getColor(R.color.text_name));//身高3
			tv_main_3_left_weight_left.setTextColor(getResources().getColor(R.color.text_default));//体重1
			tv_main_3_left_weight_text.setTextColor(getResources().getColor(R.color.text_name));//体重3
			
			
			tv_main_3_left_name.setCursorVisible(false);  
			//存入数据
			UserDefaults.getUserDefault().setUserSex(isBoy);//性别
			// Stores the Date field, which holds the parsed stored birthday unless a later pick
			// was accepted.
			UserDefaults.getUserDefault().setBirtherDay(birDate);//生日
			UserDefaults.getUserDefault().setUserHeight(userHeight);//身高
			UserDefaults.getUserDefault().setUserWeight(userWeight);//体重
			
			//判断是否有名称
			if (tv_main_3_left_name.getText().toString().trim().length() != 0) { 
				UserDefaults.getUserDefault().setNickName(tv_main_3_left_name.getText().toString().trim());//姓名
				L.i("MainActivity","sssssssssssss");
			} else {
				UserDefaults.getUserDefault().setNickName(getString(R.string.app_name));//姓名
				L.i("MainActivity","vvvvvvvvv");
			}
			
			Toast.makeText(getApplicationContext(),getString(R.string.sport_target_succee),Toast.LENGTH_SHORT).show();
			// Hidden again until the next edit shows it.
			tv_keep.setVisibility(View.INVISIBLE);
			break;
		}
	}
	/**
	 * 拍照
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are skipped, but the superclass call and gc still run for every
		// result.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:

			// A gallery pick goes straight to cropping with the picked URI.
			startPhotoZoom(data.getData());
			break;
			case PHOTO_CAPTURE:
			// A camera result is found through the same file name the capture intent wrote to,
			// then cropped.
			tempFile = new File(Environment.getExternalStorageDirectory(),IMAGE_FILE_NAME);
			startPhotoZoom(Uri.fromFile(tempFile));
			break;
			case RESULT_REQUEST_CODE:
			// The cropped image is applied, and the camera file is then deleted; tempFile stays
			// null for gallery picks, so nothing is deleted then.
			if(data!=null){
				setImageToView(data);
				if(tempFile != null){
					tempFile.delete();
				}
			}
			break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		System.gc();
	}

	/**
	 * 裁剪图片
	 */
	public void startPhotoZoom(Uri uri) {
		// A null URI is only logged, and the crop intent is still started.
		if (uri == null) {
			L.i("tag","The uri is not exist.");
		}

		// Starts the crop activity; its result returns under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Asks for a 1:1 crop scaled to 320 by 320 pixels.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// Asks for the bitmap itself in the result extras under "data", which setImageToView
		// reads.
		intent.putExtra("return-data", true);
		// Any exception while starting the crop, such as no activity handling this action, is
		// caught and ignored, so the avatar stays unchanged.
		try {
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		} catch (Exception e) {
		}
	}
	/**
	 * 保存到sd卡 并设置显示头像
	 */
	private void setImageToView(Intent data) {
		// Without extras nothing changes.
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The bitmap the crop activity returned in the extras.
			Bitmap photo = extras.getParcelable("data");
			headImageView.setImageBitmap(photo);
			// The bitmap is saved through FileUtil and the returned location is stored at once,
			// without waiting for Save; initView reads it on the next launch.
			UserDefaults.getUserDefault().setHeadImageUrl(FileUtil.saveBitmap(UserCenterInfo.this, photo));
			L.i(path+"*****传过来的图片地址*********");
		}
	}

	/**
	 * 显示选择dialog
	 */
	private void showSelectDialog(SelectType selectTYPE) {
		// Records the type first so the confirm branch of onClick knows which field to update.
		selectTypeBack = selectTYPE;
		selectDialog = new CustomDialog(this, 200, 200,
				R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
		wheelView = (WheelView) selectDialog
				.findViewById(R.id.dialog_select_wheel);
		selectDialog.findViewById(R.id.dialog_select_cancel)
				.setOnClickListener(this);
		selectDialog.findViewById(R.id.dialog_select_confrim)
				.setOnClickListener(this);
		TextView selectDialogTitle = (TextView) selectDialog
				.findViewById(R.id.dialog_select_title);
		// A new list for each dialog, replacing the previous one that the confirm branch would
		// otherwise read.
		pickerList = new ArrayList<String>();
		// Shows seven rows of the wheel at a time.
		wheelView.setVisibleItems(7);
		switch (selectTYPE) {
		// 性别
		case SEX:
			pickerList.add(getString(R.string.user_info_boy));
			pickerList.add(getString(R.string.user_info_girl));
			selectDialogTitle.setText(strings[2]);
			wheelView.setViewAdapter(new ArrayWheelAdapter<Object>(this,
					pickerList.toArray()));
			// Preselects the current sex: index 0 for boy, 1 for girl.
			wheelView.setCurrentItem(isBoy ? 0 : 1);
			break;
		// 体重
		case WEIGHT:
			selectDialogTitle.setText(strings[4]);
			// Weights 30 to 250 inclusive, 221 entries, so a value w sits at index w − 30.
			for (int i = 30; i <= 250; i++) {
				pickerList.add(String.valueOf(i));
			}
			wheelView.setViewAdapter(new ArrayWheelAdapter<Object>(this,
					pickerList.toArray()));
			// Preselects the stored weight by its text; a value outside 30 to 250 is not found and
			// indexOf returns -1.
			wheelView.setCurrentItem(pickerList.indexOf(String
					.valueOf(userWeight)));
			break;
		// 身高
		case HEIGHT:
			selectDialogTitle.setText(strings[5]);
			// Heights 60 to 250 inclusive, 191 entries, so a value h sits at index h − 60.
			for (int i = 60; i <= 250; i++) {
				pickerList.add(String.valueOf(i));
			}
			wheelView.setViewAdapter(new ArrayWheelAdapter<Object>(this,
					pickerList.toArray()));
			wheelView.setCurrentItem(pickerList.indexOf(String
					.valueOf(userHeight)));
			break;
		}
		selectDialog.show();
	}

	/** 按角度旋转图片 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		// Stays null if createBitmap runs out of memory, which selects the fallback below.
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		// Builds a rotation of the given number of degrees about the origin; createBitmap shifts
		// the result so it fits its own bounds.
		matrix.postRotate(degree);
		// The last argument true turns on filtering for smoother rotated pixels.
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		// When memory runs out, the original bitmap is returned unrotated.
		if (returnBm == null) {
			returnBm = bm;
		}
		// The source is recycled only when a separate bitmap was made, so the caller must use only
		// the returned bitmap afterwards.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}
}
