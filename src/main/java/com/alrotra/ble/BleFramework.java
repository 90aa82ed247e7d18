/*
 * Bridges a Unity game to Android Bluetooth LE: Unity calls the public underscore methods to
 * initialise, scan, connect, write and subscribe, and results go back through UnitySendMessage to
 * the "BLEControllerEventHandler" object. A scan runs on a worker thread and fills a shared list
 * of devices, which _GetListOfDevices exposes and the connect methods index or search. Connections
 * go through RBLService, which is bound on the first connect request; addresses requested before
 * the bind completes are queued and connected later in ServiceReady. A broadcast receiver turns
 * the service's intents into tilde-separated messages for Unity. _InitBLEFramework must run first,
 * because it sets the adapter that scanning uses and registers that receiver.
 */
package com.alrotra.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, built from the first Activity it is given.
 */
public class BleFramework {
	// Member fields
	private BluetoothAdapter _mBluetoothAdapter;
	/**
	 * Volatile because the scan thread writes it while _SearchDevicesDidFinish reads it on
	 * whatever thread Unity calls from.
	 */
	private volatile boolean _searchingDevice = false;
	/**
	 * Set after the first registration, so a later _InitBLEFramework unregisters before
	 * registering again.
	 */
	private boolean _receiverRegistered = false;
	// Addresses asked for while the service bind is under way, connected once it completes.
	private final List<String> firstConnections = new ArrayList<String>();
	
	/**
	 * Holds the latest scan result for one device; a rescan of the same address overwrites these
	 * fields instead of adding an entry.
	 */
	public class DeviceLE {
		BluetoothDevice device;
		int rssi;
		byte[] scanRecord;
		
		public DeviceLE(BluetoothDevice d, int r, byte[] data){
			device = d;
			rssi = r;
			scanRecord = data;
		}
	};
	
	private List<DeviceLE> _mDevices = new ArrayList<DeviceLE>();
	private final BLEServiceConnection _mServiceConnection = new BLEServiceConnection();
	private Activity _unityActivity;
	
	
	/**
	 * Linear search by hardware address, returning the matching entry or null if that address has
	 * not been seen in the current scan.
	 */
	private DeviceLE DeviceLEScanned(BluetoothDevice device){
		DeviceLE dle = null;
		for(int j = 0; j < _mDevices.size(); j++){
			dle = _mDevices.get(j);
			if (dle.device.getAddress().equals(device.getAddress())) return dle;
		}
		return null;		
	}
	
	/**
	 * Each result is posted to the UI thread before _mDevices is touched, so results from the
	 * Bluetooth stack are applied one at a time in arrival order.
	 */
	private BluetoothAdapter.LeScanCallback _mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			
			_unityActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device != null) {
                        // Devices that report no name are dropped here, so they never appear in
                        // the list and cannot be connected by index or address.
                        if (device.getName() == null) return;
                        Log.d(TAG, "onLeScan: device is not null: " + device.getName() );
                        DeviceLE dle = DeviceLEScanned(device);
                        // A repeated address keeps its slot and only refreshes its data, e.g. a
                        // second advertisement at -60 replaces -70 without moving the device's
                        // index.
                        if (dle == null) {
                        	dle = new DeviceLE(device, rssi, scanRecord);
                        	if (dle != null) _mDevices.add(dle);
                        }else{
                        	dle.device = device;
                        	dle.rssi = rssi;
                        	dle.scanRecord = scanRecord;
                        }                        
                    }
				}
			});
		}
	};
	
	private final static String TAG = BleFramework.class.getSimpleName();
	/**
	 * Each constant is the Unity method name passed as the second argument of UnitySendMessage.
	 */
	public final static String BLEUnityMessageName_OnBleDidConnect =		"OnBleDidConnect";
	public final static String BLEUnityMessageName_OnBleDidDisconnect =		"OnBleDidDisconnect";
	public final static String BLEUnityMessageName_OnBleDidReceiveData =	"OnBleDidReceiveData";
	public final static String BLEUnityMessageName_OnBleDidReceiveACKWrite ="OnBleDidReceiveACKWrite";
	public final static String BLEUnityMessageName_OnBleDidInitialize = 	"OnBleDidInitialize";
	public final static String BLEUnityMessageName_OnBleDidReceiveACKSubscription =	"OnBleDidReceiveACKSubscription";
	public final static String BLEUnityMessageName_OnBleDidCompletePeripheralScan =	"OnBleDidCompletePeripheralScan";
	
	// Stops scanning after 3 seconds.
	private static final long SCAN_PERIOD = 3000;
	/**
	 * Request code passed with the enable-Bluetooth intent in registerBleUpdatesReceiver.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_CODE = 30;
	
	public BleFramework(Activity activity){
		_unityActivity = activity;
	}
	
	private static volatile BleFramework _instance = null;
	
	/**
	 * Double-checked locking on the volatile field; the activity argument is used only on the very
	 * first call and ignored afterwards.
	 */
	public static BleFramework getInstance(Activity activity) {
		if (_instance == null) {
			synchronized (BleFramework.class) {
				if (_instance == null) {
					Log.d(TAG, "BleFramework: Creation of _instance");
					_instance = new BleFramework(activity);
				}
			}
		}
		return _instance;
	}
	
	/**
	 * The GATT action names are plain strings that the receiver below compares against, plus two
	 * adapter actions.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		intentFilter.addAction("ACTION_DATA_WRITTEN");
		intentFilter.addAction("ACTION_ERROR_WRITE");
		intentFilter.addAction("ACTION_GATT_SUBSCRIPTION");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		return intentFilter;
	}

	/**
	 * Clearing the list first drops results from earlier scans, and the flag is set on the calling
	 * thread so _SearchDevicesDidFinish reports false as soon as this returns.
	 */
	private void scanLeDevice() {
		_mDevices.clear();
		_searchingDevice = true;
		final Thread scanDeviceThread = new Thread() 
		{
			public void run() 
			{
				// The flag is cleared after the scan period whether or not scanning was started.
				if (_mBluetoothAdapter.isEnabled()) {
					_mBluetoothAdapter.startLeScan(_mLeScanCallback);
				}

				try {
					// Only the worker thread sleeps; an interrupt ends the wait early and still
					// runs the stop and completion steps.
					Thread.sleep(SCAN_PERIOD);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (_mBluetoothAdapter.isEnabled()) {
					_mBluetoothAdapter.stopLeScan(_mLeScanCallback);
				}
				_searchingDevice = false;
				
				// Sent after the flag is cleared, so a Unity handler that polls
				// _SearchDevicesDidFinish on this message sees true.
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidCompletePeripheralScan, "Success");
			}
		};

		scanDeviceThread.start();
	}

	/**
	 * The DEVICE_ADDR extra is used as the peripheral ID in every message, which is typically
	 * "ID~Success" or "ID~characteristic~payload".
	 */
	private final BroadcastReceiver _mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{

			final String action = intent.getAction();
			final String uuid = intent.getStringExtra("DEVICE_ADDR");

			if ("ACTION_GATT_CONNECTED".equals(action)) 
			{
				Log.d(TAG, "Connection estabilished with: " + uuid);
			}
			else if ("ACTION_GATT_DISCONNECTED".equals(action)) 
			{
				Log.d(TAG, "Connection lost");
				
				// When the last peripheral goes, the service is unbound and the reference nulled,
				// so the next connect request takes the queue-and-bind path again.
				_mServiceConnection._mBluetoothLeService.RemovePeripheral(uuid);
				
				if (_mServiceConnection._mBluetoothLeService.IsDeviceConnected() == false) {
					_unityActivity.unbindService(_mServiceConnection);
					_mServiceConnection._mBluetoothLeService = null;
				}
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidDisconnect, uuid + "~" + "Success");
				
			}
			else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
			{
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidConnect, uuid + "~" + "Success");
			}
			else if ("ACTION_DATA_AVAILABLE".equals(action)) 
			{
				final byte[] msg = intent.getByteArrayExtra("EXTRA_DATA");
				final String uuidCharacteristic = intent.getStringExtra("CHARACTERISTIC_ADDR");

				// Base64.DEFAULT appends line breaks; two bytes 0x01 0x02 become "AQI=" plus a
				// newline, sent as "ID~characteristicUUID~AQI=".
				String encodedMsgString = Base64.encodeToString(msg, Base64.DEFAULT);
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveData, uuid + "~" + uuidCharacteristic + "~" + encodedMsgString);
			}
			else if ("ACTION_DATA_WRITTEN".equals(action)) 
			{
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKWrite, "Success");
			}
			else if ("ACTION_ERROR_WRITE".equals(action)) 
			{
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKWrite, "Error");
			} 
			else if ("ACTION_GATT_RSSI".equals(action)) 
			{
				String msg = intent.getStringExtra("EXTRA_DATA");
			}
			else if("ACTION_GATT_SUBSCRIPTION".equals(action)){
				final String uuidCharacteristic = intent.getStringExtra("CHARACTERISTIC_ADDR");
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidReceiveACKSubscription, uuid + "~" + uuidCharacteristic);
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// When Bluetooth turns off while something is connected, a disconnect is reported
				// for every peripheral in the service's map before unbinding.
				if (_IsDeviceConnected() && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					
					for( Map.Entry<String, Peripheral> entry : _mServiceConnection._mBluetoothLeService.mPeripherals.entrySet()) {
					    UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidDisconnect, entry.getKey() + "~" + "Success");
					}
										
					_unityActivity.unbindService(_mServiceConnection);
					_mServiceConnection._mBluetoothLeService = null;
					
				}
				// When Bluetooth comes on with nothing connected, turnGPSOn runs and sends
				// OnBleDidInitialize; this completes initialisation after the user accepts the
				// enable request.
				if (_IsDeviceConnected() == false && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					// only for android 6
					turnGPSOn();
				}
			}
		}
	};

	private void unregisterBleUpdatesReceiver() {
		Log.d(TAG, "unregisterBleUpdatesReceiver:");
		_unityActivity.unregisterReceiver(_mGattUpdateReceiver);
	}

	/**
	 * Only on API 23 does it check for a gps entry in the allowed location providers and show a
	 * non-dismissable dialog that opens location settings. Whatever the version, it then links the
	 * service connection and reports success without waiting on the dialog.
	 */
	private void turnGPSOn(){

		int version = android.os.Build.VERSION.SDK_INT;
		Log.d(TAG, "turnGPSOn BLE Version " + version);
		if(version==android.os.Build.VERSION_CODES.M) {
			String provider = Settings.Secure.getString(_unityActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!provider.contains("gps")) { //if gps is disabled
				AlertDialog.Builder builder = new AlertDialog.Builder(_unityActivity);
				builder.setTitle("ACTIVATE LOCATION SERVICES");
				builder.setMessage("Activate Location Services to let your device connect to the Robot, then press the Back button to go back to the APP.");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								_unityActivity.startActivity(callGPSSettingIntent);
							}
						});

				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		}

		_mServiceConnection._framework = this;
		UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize, "Success");
	}

	private void registerBleUpdatesReceiver() {
		
		Log.d(TAG, "registerBleUpdatesReceiver:");
		// With the adapter off, the user is asked to enable it, and OnBleDidInitialize is deferred
		// until the STATE_ON broadcast arrives.
		if (!_mBluetoothAdapter.isEnabled()) {
			Log.d(TAG, "registerBleUpdatesReceiver: WARNING: _mBluetoothAdapter is not enabled!");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			_unityActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}else{
			turnGPSOn();
		}
		Log.d(TAG, "registerBleUpdatesReceiver: registerReceiver");
		// Initialising again replaces the registration rather than adding a second one.
		if (_receiverRegistered) unregisterBleUpdatesReceiver();
		// From API 33 the flagged overload is used; RECEIVER_NOT_EXPORTED keeps broadcasts sent by
		// other apps away from this receiver.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			_unityActivity.registerReceiver(_mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			_unityActivity.registerReceiver(_mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
		_receiverRegistered = true;
	}	
	
	//////////////////////////////////////////////////////////////////////////////////
	// Public methods
	/////////////////////////////////////////////////////////////////////////////////
	
	public void _InitBLEFramework()
	{
		System.out.println("Android Executing: _InitBLEFramework");
		// Use this check to determine whether BLE is supported on the device.  Then you can selectively disable BLE-related features.
		if (!_unityActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "onCreate: fail: missing FEATURE_BLUETOOTH_LE");
			UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize, "Fail: missing FEATURE_BLUETOOTH_LE");
		}else{
			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
			final BluetoothManager mBluetoothManager = (BluetoothManager) _unityActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			_mBluetoothAdapter = mBluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (_mBluetoothAdapter == null) {
				Log.d(TAG, "onCreate: fail: _mBluetoothAdapter is null");
				UnityPlayer.UnitySendMessage("BLEControllerEventHandler", BLEUnityMessageName_OnBleDidInitialize, "Fail: Context.BLUETOOTH_SERVICE");
			}
			else {
				registerBleUpdatesReceiver();
			}
		}
	}

	public void _ScanForPeripherals() 
	{
		Log.d(TAG, "_ScanForPeripherals: Launching scanLeDevice");
		scanLeDevice();
	}

	public boolean _IsDeviceConnected()
	{
		// No bound service counts as not connected.
		if(_mServiceConnection._mBluetoothLeService == null) return false;
		return _mServiceConnection._mBluetoothLeService.IsDeviceConnected();
	}
	
	public boolean _IsDeviceConnected(String peripheralID)
	{
		if(_mServiceConnection._mBluetoothLeService == null) return false;
		return _mServiceConnection._mBluetoothLeService.IsDeviceConnected(peripheralID);
	}
	
	public boolean _SearchDevicesDidFinish()
	{
		Log.d(TAG, "_SearchDeviceDidFinish");
		// Also true before any scan has been started.
		return (_searchingDevice == false );
	}

	/**
	 * Returns {"data":[{"name","address","rssi"},...]} in list order, so an array index here is
	 * the index _ConnectPeripheralAtIndex expects; an empty list gives {"error":"NO DEVICE
	 * FOUND"}.
	 */
	public String _GetListOfDevices() throws JSONException 
	{
		JSONObject devicesJSON = new JSONObject();
		String JSONString = "";

		if (_mDevices.size() > 0) {
			Log.d(TAG, "_GetListOfDevices");
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < _mDevices.size(); i++) {

				DeviceLE bd = _mDevices.get(i);

				if (bd != null && bd.device != null) {
					JSONObject currentDevJSON = new JSONObject();
					currentDevJSON.put("name", bd.device.getName());
					currentDevJSON.put("address", bd.device.getAddress());
					currentDevJSON.put("rssi", bd.rssi);
					jsonArray.put(currentDevJSON);
				} else {
					Log.d(TAG, "DeviceLE NON valido");
				}
			}

			try {
				devicesJSON.put("data", jsonArray);

			} catch (JSONException e) {
				Log.e(TAG, "_GetListOfDevices: JSONException");
				e.printStackTrace();
			}

			JSONString = devicesJSON.toString();
			
		}else {
			devicesJSON.put("error", "NO DEVICE FOUND");
			JSONString = devicesJSON.toString();
			Log.d(TAG, "_GetListOfDevices: no device was found");
		}

		return JSONString;
	}
	
	/**
	 * Connects to each address saved while the bind was under way, because binding completes
	 * asynchronously.
	 */
	public void ServiceReady(){
		// Requires the service to be bound. Addresses connect in the order they were queued, and
		// clearing the queue sends later requests straight to the service.
		for (String address : firstConnections) _mServiceConnection._mBluetoothLeService.connect(address, true);
		firstConnections.clear();
	}

	public boolean _ConnectPeripheralAtIndex(int peripheralIndex)
	{
		// select device to connect to service
		if(peripheralIndex < _mDevices.size() &&  peripheralIndex >= 0){
			Log.d(TAG, "_ConnectPeripheralAtIndex: " + peripheralIndex);
			DeviceLE device = _mDevices.get(peripheralIndex);
			String deviceID = device.device.getAddress();

			// Without a bound service, only the address is saved and, for the first one, a bind is
			// started. True is returned before any connection exists.
			if(_mServiceConnection._mBluetoothLeService == null) {
				// create service, that is async. We don't know when we 've done
				firstConnections.add(deviceID);
				Intent gattServiceIntent = new Intent(_unityActivity, RBLService.class);
				// Only the first queued address starts a bind. For example, two calls before
				// binding completes queue A and B with one bindService, and ServiceReady then
				// connects A, then B.
				if (firstConnections.size() == 1) _unityActivity.bindService(gattServiceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);

			}else{
				_mServiceConnection._mBluetoothLeService.connect(deviceID, true);
			}
		} else {
			return false;
		}

		return true;
	}

	public boolean _ConnectPeripheral(String peripheralID)
	{
		Log.d(TAG, "_ConnectPeripheral: " + peripheralID);
		
		// Only addresses found in the latest scan are accepted; true means a connection was
		// requested or queued, not that it exists yet.
		for(DeviceLE device : _mDevices) {
			String deviceID = device.device.getAddress();
			if (deviceID.equals(peripheralID)){

				if(_mServiceConnection._mBluetoothLeService == null) {
					// create service, that is async. We don't know when we 've done
					firstConnections.add(deviceID);
					Intent gattServiceIntent = new Intent(_unityActivity, RBLService.class);
					if (firstConnections.size() == 1) _unityActivity.bindService(gattServiceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);
				}else{
					_mServiceConnection._mBluetoothLeService.connect(deviceID, true);
				}
				return true;
			}
		}

		return false;
	}

	public void _DisconnectPeripheral(String peripheralID) {
		Log.d(TAG, "_DisconnectPeripheral: " + peripheralID);
		
		// Without a bound service there is nothing to disconnect, so the call only logs.
		if(_mServiceConnection._mBluetoothLeService == null) {
			Log.d(TAG, "_mBluetoothLeService is null");

		}else{			
			_mServiceConnection._mBluetoothLeService.disconnect(peripheralID);
		}
	}

	//return String in the JSON format
	public String _GetListServices(String peripheralID) throws JSONException {
		Log.d(TAG, "_GetListServices");
		
		// An empty string, not JSON, signals that no service is bound.
		if(_mServiceConnection._mBluetoothLeService == null) {
			Log.d(TAG, "_mBluetoothLeService is null");
			return "";
		}else{
			return _mServiceConnection._mBluetoothLeService.GetListServices(peripheralID);
		}
	}

	public boolean _SendData(String peripheralID, String Uuid, byte[] data)
	{		
		// Returns false without a bound service; otherwise the service's result is passed through.
		if(_mServiceConnection._mBluetoothLeService == null) {
			Log.d(TAG, "_mBluetoothLeService is null");

		}else{
			return _mServiceConnection._mBluetoothLeService.SendData(peripheralID, Uuid, data);
		}
		return false;
	}

	public boolean _SetCharacteristicNotification(String peripheralID, String Uuid, boolean enabled){
		// Passes null as the descriptor UUID.
		return _SetCharacteristicNotification(peripheralID, Uuid, enabled, null);
	}
	
	// for characteristic Notification sets
	public boolean _SetCharacteristicNotification(String peripheralID, String Uuid, boolean enabled, String notifyDescriptorUUID)
	{		
		if(_mServiceConnection._mBluetoothLeService == null) {
			Log.d(TAG, "_mBluetoothLeService is null");

		}else{
			return _mServiceConnection._mBluetoothLeService.SetCharacteristicNotification(peripheralID, Uuid, enabled, notifyDescriptorUUID);
		}
		return false;
	}

	/**
	 * Reads two hex digits per byte, high nibble first: "0A1f" gives {0x0A, 0x1F}. An odd length
	 * makes charAt(i+1) throw StringIndexOutOfBoundsException, and a non-hex character yields -1
	 * from Character.digit, which corrupts that byte.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
}
