package com.alrotra.ble;

import android.bluetooth.BluetoothGatt;

/**
 * One robot's GATT connection, as RBLService keeps it.
 */
public class Peripheral {
	BluetoothGatt gatt;
	boolean connected = false;
}
