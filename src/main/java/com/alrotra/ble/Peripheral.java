package com.alrotra.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One robot's GATT connection, as RBLService keeps it.
 */
public class Peripheral {
	BluetoothGatt gatt;
	boolean connected = false;

	/**
	 * The characteristic with this UUID in any of the robot's discovered services, or null.
	 */
	BluetoothGattCharacteristic getCharacteristic(String uuid) {
		UUID id = UUID.fromString(uuid);
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
			if (characteristic != null) return characteristic;
		}
		return null;
	}
}
