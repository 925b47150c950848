package com.tallerix.watch;

// A stand-in for the BLE smartwatch, for Robolectric tests. It advertises like the watch (name plus
// manufacturer data 06 FF "P" + 4-character model code), takes the app's connectGatt through the shadow's
// connection interceptor, offers the watch's GATT table, records every frame the app writes and
// answers as the watch protocol does. Answers and pushes are posted to the main looper: idle it.

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Watch implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public static final UUID SERVICE = uuid(0xa800), CODE = uuid(0xa802), DATA = uuid(0xa803), OTA_DATA = uuid(0xa804),
			CCCD = uuid(0x2902), INFO = uuid(0x180a), FW = uuid(0x2a26), BATTERY = uuid(0x180f), LEVEL = uuid(0x2a19);

	private final BluetoothDevice device;
	private final String model;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	private final List<Integer> steps = new ArrayList<Integer>();
	private final int[][] alarms = new int[5][];
	private List<byte[]> packets = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattService service;
	private boolean connected, inRange = true, refuseAuth, fastLink, silent;
	private int synced, sitMinutes, naks;
	private byte[] ota;
	private Runnable pending;
	public String version = "V1.0.000";
	public int battery = 100;

	private static UUID uuid(int n) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
	}

	/** Model code: 4 ASCII characters, e.g. "0001" (C001), "2005" (C002), "7003" (C007), "C003" (F003), "K003" (H001). */
	public static Watch install(String mac, String name, String model) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		Watch watch = new Watch(device, model);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(watch);
		return watch;
	}

	public static Watch install() {
		return install("C0:FF:EE:00:00:01", "ELETTA-W05", "0001");
	}

	private Watch(BluetoothDevice device, String model) {
		this.device = device;
		this.model = model;
	}

	public BluetoothDevice device() { return device; }
	/** Every value the app wrote (a802 commands and a804 OTA blocks), oldest first. */
	public List<byte[]> frames() { return frames; }
	public boolean isConnected() { return connected; }
	public byte[] otaImage() { return ota; }
	public void refuseAuth(boolean refuse) { refuseAuth = refuse; }
	/** A silent watch keeps the link and takes every write but answers nothing. */
	public void setSilent(boolean s) { silent = s; }
	/** Appends 5-minute step slots, oldest first; a negative value is a slot with no record. */
	public void addSteps(int... slots) { for (int s : slots) steps.add(s); }
	/** Alarm slot index 0..4 (frames carry index + 1); mask, repeat and open as the app sends them. */
	public void setAlarm(int index, int hour, int min, int mask, int repeat, int open) { alarms[index] = new int[]{hour, min, mask, repeat, open}; }
	public int[] alarm(int index) { return alarms[index]; }

	public byte[] scanRecord() {
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[62];
		System.arraycopy(new byte[]{2, 1, 6, 6, (byte) 0xff, 'P'}, 0, record, 0, 6);
		System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, record, 6, 4);
		record[10] = (byte) (name.length + 1);
		record[11] = 9;
		System.arraycopy(name, 0, record, 12, name.length);
		return record;
	}

	/** Shows the advertisement to every running LE scan. */
	public void scanIn(int rssi) {
		if (!inRange) return;
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, scanRecord());
		}
	}

	public void scanIn() { scanIn(-60); }

	/** Out of range the watch drops the link and takes no new one; back in range it answers the pending connect, as the phone's stack does. */
	public void setInRange(boolean in) {
		inRange = in;
		if (!in) {
			drop();
		} else if (pending != null) {
			main.post(pending);
			pending = null;
		}
	}

	/** The watch ends the link (status 19, peer terminated). */
	public void drop() {
		main.post(() -> {
			if (connected) {
				connected = false;
				app.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	/** Sends a response/push frame 24 len 02 body ck on the command characteristic. */
	public void push(int... body) {
		byte[] f = new byte[body.length + 4];
		f[0] = 0x24;
		f[1] = (byte) (body.length + 1);
		f[2] = 0x02;
		for (int i = 0; i < body.length; i++) f[i + 3] = (byte) body[i];
		f[f.length - 1] = sum(f, 3, f.length - 1);
		notify(CODE, f);
	}

	public void findPhone() { push(0x13, 0x01); }
	public void shutter() { push(0x13, 0x02); }
	public void rejectCall() { push(0x13, 0x03); }
	public void alarmRing() { push(0x29, 0x01); }
	public void askTime() { push(0x14, 0x01); }
	public void uv(int uvTimes100) { push(0x1a, 0x02, 0, 0, 0, 0, 0, 0, 0, uvTimes100, uvTimes100 >> 8); }

	@Override
	public void onNewGattConnection(final BluetoothGatt g) {
		ShadowBluetoothGatt shadow = shadowOf(g);
		final BluetoothGattCallback cb = shadow.getGattCallback();
		shadow.setGattCallback(new Tap(cb));
		final BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		svc.addCharacteristic(ch(CODE, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
		svc.addCharacteristic(ch(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
		svc.addCharacteristic(ch(OTA_DATA, write, null));
		BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		info.addCharacteristic(ch(FW, BluetoothGattCharacteristic.PROPERTY_READ, version.getBytes(StandardCharsets.US_ASCII)));
		BluetoothGattService power = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		power.addCharacteristic(ch(LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) battery}));
		for (BluetoothGattService s : new BluetoothGattService[]{svc, info, power}) {
			shadow.addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadow.allowCharacteristicNotification(c);
		}
		Runnable link = () -> {
			if (shadow.isClosed()) return;
			gatt = g;
			app = cb;
			service = svc;
			connected = true;
			cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		};
		if (inRange) main.post(link);
		else pending = link;
	}

	private static BluetoothGattCharacteristic ch(UUID id, int properties, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		c.setValue(value);
		return c;
	}

	/** Notifies only while the link is up and the app enabled notifications (CCCD) on the characteristic. */
	private void notify(final UUID id, final byte[] value) {
		main.post(() -> {
			BluetoothGattCharacteristic c = connected ? service.getCharacteristic(id) : null;
			if (c != null && Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				c.setValue(value);
				app.onCharacteristicChanged(gatt, c);
			}
		});
	}

	private static byte sum(byte[] b, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++) s += b[i];
		return (byte) s;
	}

	private void received(UUID id, byte[] b) {
		if (silent) return;
		if (OTA_DATA.equals(id)) {
			otaBlock(b);
			return;
		}
		// 0x23 (new time protocol) frames get no answer; cmd 01 is the app's own ACK/NAK
		if (!CODE.equals(id) || b.length < 6 || b[0] != 0x24 || b[3] == 0x01) return;
		if (b[b.length - 1] != sum(b, 3, b.length - 1)) {
			if (naks++ < 3) push(0x01, 0x55);
			return;
		}
		naks = 0;
		int sub = b[4] & 0xff, v = b[5] & 0xff;
		switch (b[3] & 0xff) {
			case 0x0a:
				if (sub == 1 && (v == 3 || v == 4)) {
					push(0x0a, 0x01, refuseAuth ? 0x14 : 0x13);
					if (!refuseAuth && fastLink) {
						fastLink = false;
						push(0x0d, 0x01);
					}
					return;
				}
				if (sub == 1 && v == 5) sitMinutes = b[6] & 0xff;
				if (sub == 1 && v == 6) push(0x0a, 0x01, 0x15, sitMinutes);
				break;
			case 0x0c:
				byte[] fw = Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 8);
				push(0x1c, 0x01, fw[0], fw[1], fw[2], fw[3], fw[4], fw[5], fw[6], fw[7], battery);
				return;
			case 0x06:
				if (sub == 2) {
					packets = history();
					push(0x06, 0x12, packets.size(), packets.size() >> 8);
					return;
				}
				if (sub == 3) {
					int i = v | (b[6] & 0xff) << 8;
					if (i < packets.size()) notify(DATA, packets.get(i));
					return;
				}
				if (sub == 4) {
					int t = today();
					push(0x46, t, t >> 8, t >> 16, t >> 24);
					return;
				}
				if (sub == 5) synced = steps.size();
				if (sub == 1) fastLink = true;
				break;
			case 0x09:
				// alarm slots 1..5; the read-back of an unset slot is all zeros
				if (sub == 1) {
					int slot = (b[9] & 0xff) - 1;
					if (slot >= 0 && slot < alarms.length) alarms[slot] = new int[]{v, b[6] & 0xff, b[7] & 0xff, b[8] & 0xff, b[10] & 0xff};
					push(0x19, 0x01);
				} else {
					int[] a = v >= 1 && v <= alarms.length && alarms[v - 1] != null ? alarms[v - 1] : new int[5];
					push(0x19, 0x02, a[0], a[1], a[2], a[3], v, a[4]);
				}
				return;
			case 0x0b:
				push(0x1b, 0x01);
				return;
			case 0x07:
				if (sub == 1) {
					push(0x01, 0xaa);
					push(0x17, 0x01);
					return;
				}
				fastLink = true;
				break;
			case 0x17:
				ota = new byte[v | (b[6] & 0xff) << 8 | (b[7] & 0xff) << 16 | (b[8] & 0xff) << 24];
				push(0x37, 0x01, 0, 0, 0, 0);
				return;
		}
		push(0x01, 0xaa);
		// a faster connection interval needs a new link; the app reconnects and gets 0x0D after authorization
		if (fastLink) drop();
	}

	/** History packets as the count request finds them: the newest 1..8 slots first, then 8 per packet going back. */
	private List<byte[]> history() {
		List<byte[]> out = new ArrayList<byte[]>();
		int n = steps.size() - synced, done = 0, idle = 0;
		while (done < n) {
			int size = done == 0 ? (n - 1) % 8 + 1 : 8, end = synced + n - done;
			int[] slot = new int[8];
			Arrays.fill(slot, 0xffff);
			boolean any = false;
			for (int i = 0; i < size; i++) {
				int s = steps.get(end - size + i);
				slot[i] = s < 0 ? 0xfffe : s;
				any |= s >= 0;
			}
			done += size;
			if (!any) {
				idle += size;
				continue;
			}
			if (idle > 0) out.add(packet(out.size(), 0xffff, idle));
			idle = 0;
			out.add(packet(out.size(), slot));
		}
		return out;
	}

	private static byte[] packet(int index, int... slots) {
		byte[] p = new byte[20];
		p[1] = (byte) index;
		p[2] = (byte) (index >> 8);
		for (int i = 0; i < slots.length; i++) {
			p[3 + 2 * i] = (byte) slots[i];
			p[4 + 2 * i] = (byte) (slots[i] >> 8);
		}
		p[19] = (byte) (sum(p, 0, 19) + 38);
		return p;
	}

	/** Steps of the slots since midnight (the newest slot is the last whole 5 minutes). */
	private int today() {
		Calendar c = Calendar.getInstance();
		int t = 0;
		for (int k = 0; k < (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 5 && k < steps.size(); k++) {
			t += Math.max(0, steps.get(steps.size() - 1 - k));
		}
		return t;
	}

	/** OTA data block: [0..1] offset/16, [2..17] data, [18..19] 16-bit sum of bytes 0..17 (signed adds). */
	private void otaBlock(byte[] b) {
		if (ota == null || b.length != 20) return;
		int s = 0;
		for (int i = 0; i < 18; i++) s += b[i];
		int off = ((b[0] & 0xff) | (b[1] & 0xff) << 8) * 16;
		if (b[18] != (byte) s || b[19] != (byte) (s >> 8) || off >= ota.length) {
			push(0x37, 0x01, off, off >> 8, off >> 16, off >> 24);
			return;
		}
		System.arraycopy(b, 2, ota, off, Math.min(16, ota.length - off));
		if (off + 16 >= ota.length) push(0x47, 0x01);
	}

	/** Stands between the shadow gatt and the app's callback to see every write. */
	private class Tap extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Tap(BluetoothGattCallback app) { this.app = app; }

		@Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
		@Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
		@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
		@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue().clone();
			frames.add(value);
			app.onCharacteristicWrite(g, c, status);
			if (g == gatt && connected) received(c.getUuid(), value);
		}
	}
}
