/*
 * Reuses TimeTwoSetActivity's time-setting screen as a first-setup page: it recolors the title and
 * background, hides the back row and divider, and swaps the save button image. The opens flag in
 * UserDefaults picks isFirst(true) or isFirst(false) and is reset to 0 after the first use, so a
 * later entry sees 0. After the BLE service connects, the device UUID is saved on a background
 * thread; ConnectTipActivity checks the database for this UUID to decide whether a device is new.
 */
package com.tallerix.zs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.w05.data.UUIDBean;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;

/**
 * 这是smart school首次登录时首先要设置的保存时间页
 */
public class FirstTimeSetActivity extends TimeTwoSetActivity {
    private DBUtils mDBUtils; //数据库工具类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.smart_school_title_diglog)).setTextColor(getResources().
        		getColor(R.color.white));
        findViewById(R.id.ll_bg).setBackgroundColor(
        		getResources().getColor(R.color.default_bg_color));
        findViewById(R.id.rl_back).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_time_save)).setImageDrawable(
        		getResources().getDrawable(R.drawable.select_btn_time2));
        findViewById(R.id.view_line).setVisibility(View.GONE);
        // An opens value other than 0 or 1 calls neither branch.
        if (UserDefaults.getUserDefault().getOpens() == 1) {
            isFirst(true);
            UserDefaults.getUserDefault().setOpens(0);
        } else if (UserDefaults.getUserDefault().getOpens() == 0) {
            isFirst(false);
        }
        mDBUtils = new DBUtils(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back, on its first press and not on key repeats, leaves for MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void serviceConnected(BleService service) {
         super.serviceConnected(service);
         // bleService is the parent's field, filled in by super.serviceConnected just above.
         if(bleService!=null){
             final UUIDBean bean=new UUIDBean();
             bean.setUuid(bleService.getDevice_UUID()); 
             // The database insert runs on a new thread to keep it off the main thread.
             new Thread(new Runnable() {
                @Override
                public void run() {
                    mDBUtils.sportsDBUtils.insert(bean);
                }
            }).start();
         }
    }
    
}
