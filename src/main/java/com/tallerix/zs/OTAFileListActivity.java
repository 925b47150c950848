/*
 * Lists the firmware files in a folder named what on external storage and passes the chosen one to
 * OTAUpdateActivity. onCreate builds the folder path once into superFilePath and keeps only names
 * ending in bin. It closes at once if the listing fails, and otherwise shows the names through
 * ListAdapter. Selecting a row joins superFilePath with that name and sends the full path, plus a
 * FILE_LOCAL flag of true, as intent extras.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.p0063.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class OTAFileListActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Extra keys under which onItemClick sends the file path and the local-file flag.
	 */
	public static final String FILE_PATH = "FILE_PATH";
	public static final String FILE_LOCAL = "FILE_LOCAL";
	private ListView listView;
	/**
	 * Bare names, not paths, in the order File.list returns them. When this is null, no adapter is
	 * set, so ListAdapter never reads it.
	 */
	private String[] fileList;
	private String superFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_notifly);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("OTA文件列表");
		findViewById(R.id.title_btn_left).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.lv_notifly_listview);
		// 得到在what下的bin文件列表
		superFilePath = new StringBuilder(Environment
				.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("what").toString();

		File file = new File(superFilePath);
		// The name is lowercased first, so FW.BIN and fw.bin both pass. File.list returns null
		// when the folder is missing or cannot be read.
		fileList = file.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				return filename.toLowerCase(Locale.getDefault()).endsWith(
						"bin");
			}
		});

		// A failed listing leaves nothing to pick, so the screen closes instead of showing the
		// list.
		if (fileList == null) {
			finish();
		} else {
			listView.setAdapter(new ListAdapter());
			listView.setOnItemClickListener(this);
			// Tapping rl_back closes the screen without the back animation used by the other exit
			// paths.
			findViewById(R.id.rl_back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;
		}
	}
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fileList.length;
		}

		@Override
		public Object getItem(int position) {
			return fileList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Each row is a plain TextView 200 pixels tall, created only when no recycled view
				// is passed in.
				convertView = new TextView(OTAFileListActivity.this);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 200));
			}
			final TextView textView = (TextView) convertView;
			textView.setText(fileList[position]);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For example, tapping fw.bin opens OTAUpdateActivity with FILE_PATH set to the storage
		// root followed by /what/fw.bin.
		final String fileName = fileList[position];
		final String filePath = new StringBuilder(superFilePath)
				.append(File.separator).append(fileName).toString();
		final Intent intent = new Intent(this, OTAUpdateActivity.class);
		intent.putExtra(FILE_PATH, filePath);
		intent.putExtra(FILE_LOCAL, true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
}
