/*
 * Binds each subclass activity to BleService for as long as the activity exists. It binds in
 * onCreate and unbinds in onDestroy. When the connection arrives, it unwraps the service from the
 * binder and passes it to the subclass's serviceConnected. The callback comes after onCreate
 * returns, so subclasses must expect their service reference to be null until serviceConnected
 * runs, and again after serviceDisconnected.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 连接蓝牙的服务
 */
public abstract class BaseBleServiceActivity extends Activity
{

	private ServiceConnection bleConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{// 连接服务

			// This cast requires BleService's binder to be a BleService.BleBinder; any other
			// binder type throws ClassCastException here.
			BleService.BleBinder binder = (BleService.BleBinder) service;
			BleService bleService = binder.getService();
			serviceConnected(bleService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceDisconnected();
			System.gc();
		}
	};;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Binding is asynchronous, so the service is not yet available anywhere inside a
		// subclass's onCreate.
		bindManagerService(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the bind in onCreate, using the same connection object.
		unbindManagerService();
	}

	/**
	 * 绑定sdk服务接口
	 */
	public boolean bindManagerService(Context contxt)
	{
		Intent intent = new Intent(this, BleService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The returned boolean reports
		// whether the bind request was accepted.
		return contxt.bindService(intent, bleConnection, BIND_AUTO_CREATE);
	}

	/**
	 * 解除服务注册
	 */
	public void unbindManagerService()
	{
		unbindService(bleConnection);
	}



	public abstract void serviceConnected(BleService bleService);

	public abstract void serviceDisconnected();

}
