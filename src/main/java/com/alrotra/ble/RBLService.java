package com.alrotra.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that holds the GATT connection of each robot and reports what happens on them to
 * BleFramework through broadcasts.
 */
public class RBLService extends Service {
	private final static String TAG = RBLService.class.getSimpleName();
	// Client Characteristic Configuration: the descriptor that switches a characteristic's notifications.
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	// Connected and connecting robots, by device address. GATT callbacks change it on binder threads.
	public final Map<String, Peripheral> mPeripherals = new ConcurrentHashMap<String, Peripheral>();

	public class LocalBinder extends Binder {
		RBLService getService() {
			return RBLService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void broadcastUpdate(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
		final Intent intent = new Intent(action);
		intent.putExtra("DEVICE_ADDR", gatt.getDevice().getAddress());
		if (characteristic != null) intent.putExtra("CHARACTERISTIC_ADDR", characteristic.getUuid().toString());
		if (data != null) intent.putExtra("EXTRA_DATA", data);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Peripheral peripheral = mPeripherals.get(gatt.getDevice().getAddress());
			// A robot that was already removed is closed and no longer reported.
			if (peripheral == null) return;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				peripheral.connected = true;
				broadcastUpdate("ACTION_GATT_CONNECTED", gatt, null, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				peripheral.connected = false;
				broadcastUpdate("ACTION_GATT_DISCONNECTED", gatt, null, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", gatt, null, null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			broadcastUpdate(status == BluetoothGatt.GATT_SUCCESS ? "ACTION_DATA_WRITTEN" : "ACTION_ERROR_WRITE", gatt, characteristic, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate("ACTION_GATT_SUBSCRIPTION", gatt, descriptor.getCharacteristic(), null);
		}

		// Every Android version calls this one, with the notified bytes set as the characteristic's value.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate("ACTION_DATA_AVAILABLE", gatt, characteristic, characteristic.getValue());
		}
	};

	/**
	 * Opens a GATT connection to the robot with this address; an existing one is reconnected.
	 */
	public void connect(String address, boolean autoConnect) {
		Peripheral peripheral = mPeripherals.get(address);
		if (peripheral != null) {
			peripheral.gatt.connect();
			return;
		}
		BluetoothDevice device = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
		peripheral = new Peripheral();
		// Stored before connecting, since the connection may be reported before connectGatt returns.
		mPeripherals.put(address, peripheral);
		peripheral.gatt = device.connectGatt(this, autoConnect, mGattCallback);
	}

	public void disconnect(String address) {
		Peripheral peripheral = mPeripherals.get(address);
		if (peripheral != null) peripheral.gatt.disconnect();
	}

	/**
	 * Closes the robot's connection and forgets it.
	 */
	public void RemovePeripheral(String address) {
		Peripheral peripheral = mPeripherals.remove(address);
		if (peripheral != null) peripheral.gatt.close();
	}

	public boolean IsDeviceConnected() {
		for (Peripheral peripheral : mPeripherals.values()) {
			if (peripheral.connected) return true;
		}
		return false;
	}

	public boolean IsDeviceConnected(String address) {
		Peripheral peripheral = mPeripherals.get(address);
		return peripheral != null && peripheral.connected;
	}

	/**
	 * Returns {"data":[{"uuid","characteristics":[uuid,...]},...]} or, for a robot with no
	 * discovered service, {"error":"NO SERVICE FOUND"}.
	 */
	public String GetListServices(String address) throws JSONException {
		JSONObject servicesJSON = new JSONObject();
		Peripheral peripheral = mPeripherals.get(address);
		if (peripheral == null || peripheral.gatt.getServices().isEmpty()) {
			return servicesJSON.put("error", "NO SERVICE FOUND").toString();
		}
		JSONArray jsonArray = new JSONArray();
		for (BluetoothGattService service : peripheral.gatt.getServices()) {
			JSONArray characteristics = new JSONArray();
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				characteristics.put(characteristic.getUuid().toString());
			}
			jsonArray.put(new JSONObject().put("uuid", service.getUuid().toString()).put("characteristics", characteristics));
		}
		return servicesJSON.put("data", jsonArray).toString();
	}

	/**
	 * The characteristic with this UUID in any of the robot's discovered services, or null.
	 */
	private BluetoothGattCharacteristic findCharacteristic(Peripheral peripheral, String characteristicUuid) {
		if (peripheral == null) return null;
		UUID id = UUID.fromString(characteristicUuid);
		for (BluetoothGattService service : peripheral.gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
			if (characteristic != null) return characteristic;
		}
		return null;
	}

	/**
	 * Starts writing the bytes to the characteristic; its result is broadcast as
	 * ACTION_DATA_WRITTEN or ACTION_ERROR_WRITE.
	 */
	public boolean SendData(String address, String characteristicUuid, byte[] data) {
		Peripheral peripheral = mPeripherals.get(address);
		BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, characteristicUuid);
		if (characteristic == null) return false;
		characteristic.setValue(data);
		return peripheral.gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Turns the characteristic's notifications on or off and writes that to its descriptor (the
	 * Client Characteristic Configuration when none is named); ACTION_GATT_SUBSCRIPTION follows.
	 */
	public boolean SetCharacteristicNotification(String address, String characteristicUuid, boolean enabled, String notifyDescriptorUUID) {
		Peripheral peripheral = mPeripherals.get(address);
		BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, characteristicUuid);
		if (characteristic == null || !peripheral.gatt.setCharacteristicNotification(characteristic, enabled)) return false;
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(notifyDescriptorUUID == null ? CLIENT_CHARACTERISTIC_CONFIG : notifyDescriptorUUID));
		if (descriptor == null) return false;
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return peripheral.gatt.writeDescriptor(descriptor);
	}
}
