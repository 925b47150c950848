/*
 * Lists nearby BLE devices found by a bound BleService scan and connects to the one the user taps.
 * Scan results arrive as "ADD_NEW_DEVICE" broadcasts, which BleReciver turns into DeviceEntity
 * rows in mList, the list that DeviceAdapter shows. A tap or a retry from the failure dialog calls
 * the service's bleUtils.toConn, shows a non-cancelable progress dialog and queues a 30 second
 * CONNECT_FAIL message. The service reports back through updateBleState, where
 * DISCOVER_SERVICES_SUCCEE becomes CONNECT_SUCC. The isConnecting flag and mCurrentView are shared
 * by the click handlers and WeakHandler and decide how each message is handled.
 */
package com.tallerix.zs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.adapter.DeviceAdapter;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.utils.DeviceEntity;
import com.tallerix.w05.utils.DialogUtil;
import com.tallerix.w05.utils.L;
import com.prireto.p0063.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends BaseBleServiceActivity implements Observer, BleService.BleCallBack,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private BroadcastReceiver mReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceAdapter mAdapter;
    private List<DeviceEntity> mList = new ArrayList<DeviceEntity>();
    private BleService mBleService;
    private BluetoothDevice mDevice;
    private SwipeRefreshLayout mRefreshLayout;
    private DialogUtil mDialogUtil, mFailDialogUtil;
    private ImageView title_btn_left, title_btn_right;
    private TextView title_text;
    private ListView mListView;
    private static final int CONNECT_SUCC = 1;
    private static final int CONNECT_FAIL = 2;
    /**
     * Set to the newest instance in initViews so code outside this class can reach the screen.
     */
    public static SearchActivity instance = null;
    /**
     * Created during construction on the main thread, so CONNECT_SUCC, CONNECT_FAIL and the
     * refresh runnable all run on the UI thread.
     */
    private Handler mHandler = new WeakHandler(this);
    /**
     * Row view of the last tapped device; its name turns white while connecting and back to the
     * secondary color when the attempt times out.
     */
    private View mCurrentView;

    /**
     * True from a tap or retry until a timeout; it decides whether a CONNECT_SUCC opens the next
     * screen or drops the link.
     */
    private boolean isConnecting = false;

    private class WeakHandler extends Handler {
        private WeakReference<SearchActivity> mTarget;

        public WeakHandler(SearchActivity act) {
            mTarget = new WeakReference<SearchActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the screen is finishing or destroyed, so no dialog or
            // startActivity call is made on a dead activity.
            if (mTarget.get() == null || mTarget.get().isFinishing() || mTarget.get().isDestroyed())
                return;
            super.handleMessage(msg);
            switch (msg.what) {
                case CONNECT_SUCC:
                    if (isConnecting) {
                        // Cancels the pending timeout, so the failure dialog cannot appear 30
                        // seconds later over ConnectTipActivity.
                        mHandler.removeMessages(CONNECT_FAIL);
                        mDialogUtil.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(SearchActivity.this, ConnectTipActivity.class);
                        startActivity(intent);
                    } else {
                        // A success that arrives after a timeout has reset isConnecting is not
                        // wanted here, so the link is dropped instead of kept open.
                        if (mBleService != null && mBleService.isBleStateConn()) {
                            mBleService.dissConnectDevice();
                        }
                    }
                    break;
                case CONNECT_FAIL:
                    // Clearing the flag first means a connection that completes after this timeout
                    // is disconnected by the CONNECT_SUCC branch.
                    isConnecting = false;
                    mDialogUtil.dismiss();
                    // A failure to show the dialog is only printed; the toast and color reset
                    // below still run.
                    try {
                        mFailDialogUtil.show(R.layout.dialog_fail_connect);
                        mFailDialogUtil.setOnClickListener(SearchActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The toast is skipped if the service reports a live connection despite the
                    // timeout.
                    if (!mBleService.isBleStateConn()) {
                        Toast.makeText(SearchActivity.this, getResources().getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                    }
                    if (mCurrentView != null) {
                        setViewTextColor(mCurrentView, getResources().getColor(R.color.titem_ip_second_color));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ble);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        initViews();
        initListeners();
        initReceiver();
    }

    private void initViews() {
        instance = this;
        mListView = (ListView) findViewById(R.id.search_listView);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_ble_refresh);
        mRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The adapter is built on the same mList instance that toAdpaterChange appends to and
        // onRefresh clears.
        mAdapter = new DeviceAdapter(this, mList);
        mListView.setAdapter(mAdapter);

        mDialogUtil = new DialogUtil(this);
        // The progress dialog cannot be dismissed by the user, only by a success or timeout; the
        // failure dialog below can be.
        mDialogUtil.setCancelable(false);
        mDialogUtil.setLayoutParams(this);

        mFailDialogUtil = new DialogUtil(this);
        mFailDialogUtil.setCancelable(true);
        mFailDialogUtil.setLayoutParams(this);
    }

    private void initListeners() {
        mRefreshLayout.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
    }

    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // These custom actions are registered, but BleReciver acts only on "ADD_NEW_DEVICE" and
        // "FINISH_ACTIVITY"; the rest reach it and are ignored.
        mFilter.addAction("AUTHORIZATION_FAILURE");
        mFilter.addAction("AUTHORIZATION_SUCCESS");

        mFilter.addAction("ADD_NEW_DEVICE");

        mFilter.addAction("FINISH_ACTIVITY");

        mReceiver = new BleReciver();
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void serviceConnected(BleService service) {
        // Registers for state callbacks, starts scanning at once and raises the static service
        // flag; onRestart raises it again and onDestroy clears it.
        mBleService = service;
        if (mBleService != null) {
            mBleService.addBleCallBack(this);
            mBleService.toStartScan(this);
            BleService.isCompulsorylicensing = true;
        }
    }

    @Override
    public void serviceDisconnected() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is stopped only if bleUtils still reports it as running, for example when no
        // device was tapped.
        if (mBleService != null && mBleService.bleUtils.mScanning) {
            mBleService.onLeScanEnd();
            mBleService.toEndScan(this);
        }
        unregisterReceiver(mReceiver);
        // The callback is removed so the service stops calling into this destroyed screen.
        if (mBleService != null)
            mBleService.removeBleCallBack(this);
        BleService.isCompulsorylicensing = false;
        // Only queued CONNECT_FAIL messages (the timeouts of startConnectTimeout) are removed here; the runnable
        // posted by onRefresh remains in the queue.
        mHandler.removeMessages(CONNECT_FAIL);
        L.i("SearchActivity---------->onDestroy()");
    }

    private class BleReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other registered action falls through without effect.
            if ("ADD_NEW_DEVICE".equals(action)) {
                toAdpaterChange(intent);
            } else if ("FINISH_ACTIVITY".equals(action)) {
                finish();
            }
        }
    }

    @Override
    public void updateBleState(BleUtils.BleState bleState) {
        switch (bleState) {
            case DISCOVER_SERVICES_SUCCEE:
                // Other states are ignored; only a finished service discovery counts as a
                // connected device.
                mHandler.sendEmptyMessage(CONNECT_SUCC);
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Synchronized on the activity; each broadcast appends a new entry, so the same address found
     * twice appears twice.
     */
    private synchronized void toAdpaterChange(Intent intent) {
        String deviceName = intent.getExtras().getString("name");
        String address = intent.getExtras().getString("address");
        // Bundle.getInt yields 0 when the extra is missing.
        int rssi = intent.getExtras().getInt("rssi");
        DeviceEntity bledevice = new DeviceEntity(deviceName, address, rssi);
        mList.add(bledevice);
        if (mAdapter != null) {
            mAdapter.setNotifly(mList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before the connection check, so even the already-connected branch leaves the flag
        // raised.
        isConnecting = true;
        if (mBleService != null)
            mBleService.toEndScan(this);
        setViewTextColor(view, getResources().getColor(R.color.white));
        mCurrentView = view;
        // With a live connection no new attempt is made; the screen just confirms and closes.
        if (!mBleService.isBleStateConn()) {
            // The position indexes mList directly, so the adapter must show rows in list order;
            // entries without an address are ignored.
            if (mList != null && mList.size() > 0 && mList.get(position) != null && mList.get(position).getAddress() != null) {
                mDialogUtil.show(R.layout.dialog_connect_ble);
                String address = mList.get(position).getAddress();
                mDevice = mBluetoothAdapter.getRemoteDevice(address);
                mBleService.bleUtils.toConn(mDevice, address);
                // Each tap queues its own timeout; only a success or onDestroy removes them.
                startConnectTimeout();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.tv_ok_conn), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setViewTextColor(View v, int color) {
        // The tag is expected to be a DeviceAdapter.ViewHolder; views without a tag keep their
        // color.
        if (v.getTag() != null) {
            DeviceAdapter.ViewHolder holder = (DeviceAdapter.ViewHolder) v.getTag();
            holder.name.setTextColor(color);
        }
    }

    @Override
    public void onRefresh() {
        // Old results are dropped before the new scan, so the list only shows devices found since
        // this pull.
        mList.clear();
        mAdapter.setNotifly(mList);
        if (!mBleService.isBleOpen()) {
            Toast.makeText(this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
        } else {
            mBleService.toStartScan(this);
            // The spinner is stopped after a fixed 15 seconds whether or not any device was found.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                }
            }, 15000);
        }
    }

    // Posts the connection-failure message after 30 seconds
    private void startConnectTimeout() {
        // Each call queues another 30 second timeout; CONNECT_SUCC removes it when the
        // connection succeeds, and onDestroy when the screen goes away.
        mHandler.sendEmptyMessageDelayed(CONNECT_FAIL, 30000l);
    }

    @Override
    public void onClick(View v) {
        // Only the retry button of the failure dialog is handled; other clicks do nothing.
        switch (v.getId()) {
            case R.id.connect_again_confirm_tv:
                isConnecting = true;
                // Retry reuses mDevice from the last tap rather than reading the list again.
                if (mDevice != null)
                    mFailDialogUtil.dismiss();
                mDialogUtil.show(R.layout.dialog_connect_ble);
                mBleService.bleUtils.toConn(mDevice, mDevice.getAddress());
                if (mCurrentView != null)
                    setViewTextColor(mCurrentView, getResources().getColor(R.color.white));
                // A new 30 second timeout is queued for the retry, as for a first attempt.
                startConnectTimeout();
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Raises the static flag again when the screen returns from the stopped state, if the
        // service was already bound.
        if (mBleService != null) {
            BleService.isCompulsorylicensing = true;
        }
    }


}
