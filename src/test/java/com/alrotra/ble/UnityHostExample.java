package com.alrotra.ble;

import static com.alrotra.ble.UnityHost.idle;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part once, in the order its scripts call the plug-in, against one
 * robot played by Robolectric's Bluetooth shadows. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		UnityHost host = new UnityHost();
		BluetoothDevice robot = host.robot("00:11:22:33:AA:01", "Robot");

		BleFramework framework = BleFramework.getInstance(host.activity);
		framework._InitBLEFramework();
		host.scan(framework, robot);
		System.out.println("_GetListOfDevices: " + framework._GetListOfDevices());

		framework._ConnectPeripheralAtIndex(0);
		idle();
		String address = robot.getAddress();
		System.out.println("_GetListServices: " + framework._GetListServices(address));
		framework._SetCharacteristicNotification(address, UnityHost.NOTIFY.toString(), true);
		idle();
		UnityHost.notify(robot, new byte[] {1, 2, 3});
		framework._SendData(address, UnityHost.WRITE.toString(), BleFramework.hexStringToByteArray("1AFF"));
		idle();
		framework._DisconnectPeripheral(address);
		idle();
	}
}
