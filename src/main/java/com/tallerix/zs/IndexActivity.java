/*
 * Splash screen: a worker thread waits 1.5 seconds, then the main-thread handler chooses the next
 * screen. If no device information is stored it opens SearchActivity and sets opens to 1;
 * otherwise it opens MainActivity and sets opens to 0, the value FirstTimeSetActivity reads.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

public class IndexActivity extends Activity {
    
    /**
     * Built on the main thread during construction, so startActivity and finish run there; any
     * message triggers navigation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (isFirstRun()) {
                Intent intent = new Intent(IndexActivity.this,SearchActivity.class);
                startActivity(intent);
                UserDefaults.getUserDefault().setOpens(1);
            } else {
                Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                startActivity(intent);
                UserDefaults.getUserDefault().setOpens(0);
            }
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        new Thread(){
            @Override
            public void run() {
                try {
                    // Sleeping on a background thread keeps the UI responsive; if interrupted, the
                    // message is sent at once.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }.start(); 
    }
    
    private boolean isFirstRun() {
        // First run means the stored broadcast information equals the no-device message.
        return (UserDefaults.getUserDefault().getBroadcast_Information().equals(UserDefaults.getUserDefault().getN0_DEVICE_MESSAGE()));
    }
    
    /**
     * The empty body swallows back presses, so the splash cannot be dismissed before it navigates.
     */
    @Override
    public void onBackPressed() {
    }
}
