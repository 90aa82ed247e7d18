package com.alrotra.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links BleFramework to the bound RBLService. Binding completes asynchronously, so once the
 * service is bound the framework connects to the addresses it saved while the bind was under way.
 */
public class BLEServiceConnection implements ServiceConnection {
	RBLService _mBluetoothLeService;
	BleFramework _framework;

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		_mBluetoothLeService = ((RBLService.LocalBinder) service).getService();
		_framework.ServiceReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		_mBluetoothLeService = null;
	}
}
