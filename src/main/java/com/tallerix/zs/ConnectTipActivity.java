/*
 * Shows a waiting screen while the bound BLE service authorizes a device, then moves on according
 * to the authorization broadcast it receives. onCreate registers a receiver for the success and
 * failure actions and queues a FINISH message that drops the connection and closes the screen
 * after 15 seconds. On success the device UUID is looked up in the database: an unknown UUID opens
 * the first-time setup screen, a known one opens MainActivity. Failure, the back key and the back
 * area also close the screen and drop the connection, and onDestroy unregisters the receiver and
 * removes the pending timeout.
 */
package com.tallerix.zs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallerix.w05.data.UUIDBean;
import com.tallerix.w05.utils.L;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;

public class ConnectTipActivity extends BaseBleServiceActivity implements View.OnClickListener {
    private BleService mBleService;
    private ViewGroup mBackGroup;
    private TextView mConnectTv;
    /**
     * Message code for the timeout; it is the only code mHandler acts on.
     */
    private static final int FINISH = 0x01;
    private SearchActivity searchActivity;
    private BroadcastReceiver mReceiver;
    private DBUtils mDBUtils; //数据库工具类
    
    /**
     * Created during construction on the main thread, so handleMessage runs there and may call
     * finish directly; any other message code is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case FINISH:
                disconnect();
                finish();
                break;
            default:
                break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_tip);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        initViews();
        initListeners();
        init();
        // Timeout of 15000 ms: if no authorization result closes the screen first, the handler
        // disconnects and finishes; onDestroy removes this message so it cannot fire later.
        mHandler.sendEmptyMessageDelayed(FINISH, 15000);
    }
    
    
    private void initViews() {
        mBackGroup = (ViewGroup) findViewById(R.id.connet_tip_back_layout);
        mConnectTv = (TextView) findViewById(R.id.connect_tip_tv);
    }
    
    private void initListeners() {
        mBackGroup.setOnClickListener(this);
    }
    
    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AUTHORIZATION_FAILURE");
        intentFilter.addAction("AUTHORIZATION_SUCCESS");
        mReceiver = new AuthorizationReceiver();
        // From Android 13 (API 33) a receiver registered at runtime must say whether it is
        // exported; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        mDBUtils = new DBUtils(this);
    }
    
    @Override
    public void serviceConnected(BleService bleService) {
        // mBleService stays null until this callback; both disconnect and the authorization
        // receiver read it.
        this.mBleService = bleService;
    }
    
    @Override
    public void serviceDisconnected() {
        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back also cancels auto-connect and disconnects, so the device is not left
        // linked after this screen closes.
        disconnect();
        L.i("onBackPressed", "--------->onBackPressed");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mHandler != null) {
            mHandler.removeMessages(FINISH);
        }
    }
    
    /**
     * mBleService is set only in serviceConnected; before the service has bound there is nothing
     * to drop.
     */
    private void disconnect() {
        if (mBleService != null) {
            mBleService.cancelAutoConnByAdress();
            mBleService.dissConnectDevice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.connet_tip_back_layout:
            // Other screens listening for FINISH_ACTIVITY are told to close before this one
            // finishes and the link is dropped.
            Intent finishIntent = new Intent();
            finishIntent.setAction("FINISH_ACTIVITY");
            sendBroadcast(finishIntent);
            finish();
            disconnect();
            break;
        default:
            break;
        }
    }
    
    /**
     * 定义一个广播接收器
     */
    private class AuthorizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("AUTHORIZATION_SUCCESS".equals(action)) {
                Intent firstSetIntent=new Intent();
                // The device UUID is the key for the first-run check: haveUUID returning false
                // means this device has never been stored.
                String address = mBleService.getDevice_UUID();
                UUIDBean bean=new UUIDBean();
                bean.setUuid(address);
                if(!mDBUtils.sportsDBUtils.haveUUID(bean)){//不存在，首次：跳转到第二个搭配时间页面
                    mBleService.toStopWatchTime();//跳秒表
                    firstSetIntent.setClass(ConnectTipActivity.this, FirstTimeSetActivity.class);
                    startActivity(firstSetIntent);
                    L.i("ARZE11", "run---------------------->3333");
                }else {//存在不是首次，跳转到MainActivity
                    // Known device: FINISH_ACTIVITY and RECREATE_MAINACTIVITY are broadcast, then
                    // the same mainIntent is given a target class and reused to start
                    // MainActivity.
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("FINISH_ACTIVITY");
                    sendBroadcast(finishIntent);
                    Intent mainIntent=new Intent();
                    mainIntent.setAction("RECREATE_MAINACTIVITY");
                    context.sendBroadcast(mainIntent);
                    mainIntent.setClass(ConnectTipActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    L.i("ARZE11", "run---------------------->444");
                }
                
                // Both success branches close this screen and the static SearchActivity instance.
                finish();
                SearchActivity.instance.finish(); 
            } else if("AUTHORIZATION_FAILURE".equals(action)) {//认证失败
                // On failure the screen closes and the connection is dropped, the same as on
                // timeout.
                finish();
                disconnect();
            }
        }
    }
    
}
