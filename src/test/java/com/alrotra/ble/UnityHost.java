package com.alrotra.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;

/**
 * The host's part, shared by the tests and the example: Robolectric plays Android, this class
 * plays what Unity and the system do around the plug-in, and Robolectric's Bluetooth shadows play
 * the robots.
 */
class UnityHost {
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// What Unity receives, as "<event> <message>", read off the stand-in's lines.
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final Activity activity;
	final BluetoothAdapter adapter;

	UnityHost() {
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.startsWith("UnitySendMessage BLEControllerEventHandler ")) {
					messages.add(line.substring("UnitySendMessage BLEControllerEventHandler ".length()));
				}
				super.println(line);
			}
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Robolectric makes no bound service by itself: the host hands out the service's binder.
		RBLService service = Robolectric.setupService(RBLService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, RBLService.class), service.onBind(null));
	}

	/**
	 * A robot with this name that offers one service with a writable and a notifying
	 * characteristic, and accepts a connection shortly after it is asked for.
	 */
	BluetoothDevice robot(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(notify);
			new Handler(Looper.getMainLooper()).post(gatt::connect);
		});
		return device;
	}

	/**
	 * Scans as Unity does, with the devices advertising in turn while the scan lasts, each one
	 * weaker (RSSI -40, -50, ...), and waits on _SearchDevicesDidFinish.
	 */
	void scan(BleFramework framework, BluetoothDevice... devices) throws InterruptedException {
		framework._ScanForPeripherals();
		while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) Thread.sleep(10);
		for (int i = 0; i < devices.length; i++) {
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(devices[i], -40 - 10 * i, new byte[0]);
		}
		while (!framework._SearchDevicesDidFinish()) Thread.sleep(50);
		idle();
	}

	/** Runs what is posted to the main thread: broadcasts, service binding, the robot's answers. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BluetoothGatt gatt(BluetoothDevice robot) {
		List<BluetoothGatt> gatts = shadowOf(robot).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	/** The robot notifies these bytes on its notifying characteristic, as Android delivers them. */
	static void notify(BluetoothDevice robot, byte[] bytes) {
		BluetoothGatt gatt = gatt(robot);
		BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
		characteristic.setValue(bytes);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
		idle();
	}

	/** The system's broadcast when Bluetooth is switched on or off. */
	void switchBluetooth(boolean on) {
		shadowOf(adapter).setEnabled(on);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		idle();
	}
}
