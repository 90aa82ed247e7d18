/*
 * Exercises the plug-in's underscore methods the way Unity calls them, with UnityHost playing
 * Unity, the system and the robots, and checks both the returned values and the messages Unity
 * would receive. Each test gets a fresh host and framework from setUp. Binding, GATT callbacks and
 * broadcasts run only when the main looper is drained, so most calls are followed by idle() before
 * anything is asserted. connected() is the shared route to one robot that is connected and has its
 * services discovered.
 */
package com.alrotra.ble;

import static com.alrotra.ble.UnityHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleFrameworkTest {
	/**
	 * ROBOT is the device most tests scan and connect; OTHER serves as a second robot or as an
	 * address that never gets a connection.
	 */
	private static final String ROBOT = "00:11:22:33:AA:01";
	private static final String OTHER = "00:11:22:33:AA:02";

	private UnityHost host;
	private BleFramework framework;

	@Before
	public void setUp() {
		// A new host clears the captured messages and binds a fresh RBLService, so no test sees
		// another's robots.
		host = new UnityHost();
		framework = new BleFramework(host.activity);
	}

	/** Initialises, scans with the robots advertising, connects to the first one found. */
	private BluetoothDevice connected() throws Exception {
		BluetoothDevice robot = host.robot(ROBOT, "Robot");
		framework._InitBLEFramework();
		host.scan(framework, robot);
		// Index 0 is ROBOT, the only device this scan found.
		assertTrue(framework._ConnectPeripheralAtIndex(0));
		// Draining the looper lets the bind, the GATT connection and service discovery finish,
		// after which OnBleDidConnect has been sent.
		idle();
		return robot;
	}

	@Test
	public void initialisesThroughTheInstanceUnityTakes() {
		BleFramework.getInstance(host.activity)._InitBLEFramework();
		assertEquals(Arrays.asList("OnBleDidInitialize Success"), host.messages);
	}

	@Test
	public void initialisationFailsWithoutBluetoothLeAndWaitsForTheAdapter() {
		// Without the LE feature, initialisation fails at once with the reason in the message.
		shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		framework._InitBLEFramework();
		assertEquals(Arrays.asList("OnBleDidInitialize Fail: missing FEATURE_BLUETOOTH_LE"), host.messages);

		host.messages.clear();
		shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// With the feature present but the adapter off, the framework asks the system to enable
		// Bluetooth and reports nothing yet.
		shadowOf(host.adapter).setEnabled(false);
		framework._InitBLEFramework();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(host.messages.isEmpty());
		// The STATE_ON broadcast is what completes the pending initialisation.
		host.switchBluetooth(true);
		assertEquals(Arrays.asList("OnBleDidInitialize Success"), host.messages);
	}

	@Test
	public void scanListsNamedDevicesOnceWithTheirLatestSignal() throws Exception {
		BluetoothDevice robot = host.robot(ROBOT, "Robot");
		framework._InitBLEFramework();
		// Advertisements arrive at -40, -50, -60 and -70: ROBOT, OTHER, an unnamed device and
		// ROBOT again. The expected list drops the unnamed device and keeps ROBOT in its first
		// position, but with -70, its latest reading.
		host.scan(framework, robot, host.robot(OTHER, "Other"), host.adapter.getRemoteDevice("00:11:22:33:AA:03"), robot);
		assertTrue(host.messages.contains("OnBleDidCompletePeripheralScan Success"));
		assertEquals("{\"data\":[{\"name\":\"Robot\",\"address\":\"" + ROBOT + "\",\"rssi\":-70},"
				+ "{\"name\":\"Other\",\"address\":\"" + OTHER + "\",\"rssi\":-50}]}", framework._GetListOfDevices());
	}

	@Test
	public void listIsEmptyWhenNoDeviceIsFound() throws Exception {
		framework._InitBLEFramework();
		// A scan that sees no device leaves the list to report an error instead of an empty array.
		host.scan(framework);
		assertEquals("{\"error\":\"NO DEVICE FOUND\"}", framework._GetListOfDevices());
	}

	@Test
	public void connectsByIndexOnceServicesAreFound() throws Exception {
		BluetoothDevice robot = host.robot(ROBOT, "Robot");
		framework._InitBLEFramework();
		host.scan(framework, robot);
		assertFalse(framework._IsDeviceConnected());
		// With one device scanned, index 1 is past the end and -1 is negative; both are refused.
		assertFalse(framework._ConnectPeripheralAtIndex(1));
		assertFalse(framework._ConnectPeripheralAtIndex(-1));
		assertTrue(framework._ConnectPeripheralAtIndex(0));
		idle();
		assertTrue(host.messages.contains("OnBleDidConnect " + ROBOT + "~Success"));
		assertTrue(framework._IsDeviceConnected());
		assertTrue(framework._IsDeviceConnected(ROBOT));
		assertFalse(framework._IsDeviceConnected(OTHER));
	}

	@Test
	public void connectsByAddressOnlyToScannedRobots() throws Exception {
		BluetoothDevice robot = host.robot(ROBOT, "Robot");
		BluetoothDevice other = host.robot(OTHER, "Other");
		framework._InitBLEFramework();
		host.scan(framework, robot, other);
		// An address that the scan never found is refused even though it is well formed.
		assertFalse(framework._ConnectPeripheral("00:11:22:33:AA:09"));
		assertTrue(framework._ConnectPeripheral(OTHER));
		idle();
		assertTrue(framework._ConnectPeripheral(ROBOT));
		idle();
		assertTrue(host.messages.contains("OnBleDidConnect " + OTHER + "~Success"));
		assertTrue(host.messages.contains("OnBleDidConnect " + ROBOT + "~Success"));
		assertTrue(framework._IsDeviceConnected(ROBOT) && framework._IsDeviceConnected(OTHER));
	}

	@Test
	public void listsTheRobotsServices() throws Exception {
		connected();
		JSONObject service = new JSONObject(framework._GetListServices(ROBOT)).getJSONArray("data").getJSONObject(0);
		assertEquals(UnityHost.SERVICE.toString(), service.getString("uuid"));
		// Characteristic UUIDs come back in the order the robot's service added them, WRITE before
		// NOTIFY.
		assertEquals("[\"" + UnityHost.WRITE + "\",\"" + UnityHost.NOTIFY + "\"]", service.getJSONArray("characteristics").toString());
		// OTHER was never connected, so there are no services to list.
		assertEquals("{\"error\":\"NO SERVICE FOUND\"}", framework._GetListServices(OTHER));
	}

	@Test
	public void sendsDataAndReportsTheRobotsAnswer() throws Exception {
		BluetoothGatt gatt = UnityHost.gatt(connected());
		// "1AFF" becomes the two bytes 0x1A and 0xFF.
		assertTrue(framework._SendData(ROBOT, UnityHost.WRITE.toString(), BleFramework.hexStringToByteArray("1AFF")));
		idle();
		assertArrayEquals(new byte[] {0x1A, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals("OnBleDidReceiveACKWrite Success", host.messages.get(host.messages.size() - 1));

		// A failed write is injected straight into the GATT callback to reach the error
		// acknowledgement.
		shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt,
				gatt.getService(UnityHost.SERVICE).getCharacteristic(UnityHost.WRITE), BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
		idle();
		assertEquals("OnBleDidReceiveACKWrite Error", host.messages.get(host.messages.size() - 1));
		// SERVICE names a service, not a characteristic, so no characteristic matches and the send
		// is refused.
		assertFalse(framework._SendData(ROBOT, UnityHost.SERVICE.toString(), new byte[] {1}));
	}

	@Test
	public void subscribesAndReceivesNotifications() throws Exception {
		BluetoothDevice robot = connected();
		// No descriptor is named, so the subscription is written to the Client Characteristic
		// Configuration descriptor.
		assertTrue(framework._SetCharacteristicNotification(ROBOT, UnityHost.NOTIFY.toString(), true));
		idle();
		assertEquals("OnBleDidReceiveACKSubscription " + ROBOT + "~" + UnityHost.NOTIFY, host.messages.get(host.messages.size() - 1));
		UnityHost.notify(robot, new byte[] {1, 2, 3});
		// Bytes 1, 2, 3 arrive as address~characteristic~Base64, and "AQID" is their Base64 form;
		// the expected text ends in a newline.
		assertEquals("OnBleDidReceiveData " + ROBOT + "~" + UnityHost.NOTIFY + "~AQID\n", host.messages.get(host.messages.size() - 1));
	}

	@Test
	public void disconnectsAndUnbindsWhenNoRobotIsLeft() throws Exception {
		connected();
		framework._DisconnectPeripheral(ROBOT);
		idle();
		assertEquals("OnBleDidDisconnect " + ROBOT + "~Success", host.messages.get(host.messages.size() - 1));
		assertFalse(framework._IsDeviceConnected());
		// Disconnecting the last robot unbinds the service, which leaves exactly one unbound
		// connection.
		assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void bluetoothOffDisconnectsEachRobotAndOnInitialisesAgain() throws Exception {
		BluetoothDevice robot = host.robot(ROBOT, "Robot");
		framework._InitBLEFramework();
		host.scan(framework, robot, host.robot(OTHER, "Other"));
		framework._ConnectPeripheralAtIndex(0);
		idle();
		framework._ConnectPeripheralAtIndex(1);
		idle();
		host.messages.clear();
		host.switchBluetooth(false);
		// The two disconnects can be reported in either order, so the list is sorted to compare it
		// with a fixed expectation.
		Collections.sort(host.messages);
		assertEquals(Arrays.asList("OnBleDidDisconnect " + ROBOT + "~Success", "OnBleDidDisconnect " + OTHER + "~Success"), host.messages);
		assertFalse(framework._IsDeviceConnected());
		host.messages.clear();
		// Bluetooth coming back on initialises again without any call from Unity.
		host.switchBluetooth(true);
		assertEquals(Arrays.asList("OnBleDidInitialize Success"), host.messages);
	}
}
