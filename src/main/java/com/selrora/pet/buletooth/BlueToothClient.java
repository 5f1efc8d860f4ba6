/*
 * Finds nearby Bluetooth devices, reports their names to native code and connects to a chosen one,
 * then exchanges text over the connection. All callers share the one instance that getInstance
 * creates. startClient starts discovery and registers a receiver that appends each found device to
 * _devices and resends the whole name list joined by ':'. joinServer(idx) then connects to the
 * device at that position through BlueToothService, passing this object along. readData joins
 * incoming chunks and passes each '!'-terminated message to native code, and writeData sends
 * trimmed text the other way.
 */
package com.selrora.pet.buletooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

@SuppressLint("NewApi")
public class BlueToothClient extends BlueToothConnect {
	static BlueToothClient client;
	BluetoothAdapter adapter;
	BluetoothDevice device;
	BroadcastReceiver receiver;
	/**
	 * Uses the same string as BlueToothServer; the constructor parses it into uuid.
	 */
	final String SPP_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
	UUID uuid;

	public static BluetoothSocket clientSocket = null;

	/**
	 * Holds the devices found in the current search, in arrival order. Their indexes match the
	 * positions in the name list sent to native code, and joinServer takes the same indexes. The
	 * field is null until startClient first runs.
	 */
	private List<BluetoothDevice> _devices = null;

	/**
	 * The first call creates and initializes the instance, and later calls return that same
	 * instance.
	 */
	public static BlueToothClient getInstance() {
		System.out.println("BlueToothClient getInstance");

		if (client == null) {
			client = new BlueToothClient();
			client.init();
		}
		return client;
	}

	public BlueToothClient() {
		uuid = UUID.fromString(SPP_UUID);
	}

	public void init() {
		// 2 marks a client, while BlueToothServer uses 1.
		type = 2;
		System.out.println("BlueTootchClient init");
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter only a toast is shown. adapter stays null, so startClient returns at
			// once.
			if (adapter == null) {
				Toast.makeText(AppActivity.getInstance(), "这手机是不是不支持蓝牙啊?",
						Toast.LENGTH_LONG).show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 100);

		System.out.println("BlueTootchClient init end");

	}

	public void startClient() {

		boolean canDiscover=true;
		
		if (adapter == null) {
			return;
		}
		if (adapter.isDiscovering()) {
			System.out.println("adapter.isDiscovering == true");
			// If cancelDiscovery returns false, nothing else happens and no new search starts.
			canDiscover = adapter.cancelDiscovery();
		}
		
		if (!canDiscover) {
			System.out.println("canDiscover == false");
		} else {

			System.out.println("startClient 0");
			if (_devices != null) {
				_devices.clear();
			}
			_devices = null;
			// Each search starts with a fresh list, so indexes from an earlier search no longer
			// apply.
			_devices = new ArrayList<BluetoothDevice>();
			
			
			adapter.startDiscovery();

			System.out.println("startClient 1");
			
		
			
			System.out.println("BlueTootchClient startClient start");

			// A receiver still registered from an earlier search is removed, so only one receiver
			// listens at a time.
			if (receiver != null) {
				AppActivity.getInstance().unregisterReceiver(receiver);

			}
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println("BroadcastReceiver onReceive!!");
					String action = intent.getAction();

					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						System.out
								.println("BroadcastReceiver onReceive ACTION_FOUND!!");

						device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

						System.out
								.println("device.getBondState() = " + device
										.getBondState());

						if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

						}
						if (device != null) {
							System.out.println("_devices add device run");
							// The list is not checked for duplicates, so a device reported twice
							// appears twice in both the list and the names.
							_devices.add(device);
						}

						// The full list is resent after every find, not only the new name.
						getDeviceNames(_devices);

					} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
							.equals(action)) {
						System.out
								.println("BroadcastReceiver onReceive ACTION_BOND_STATE_CHANGED!!");
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
							&& !adapter.isDiscovering()) {
						// the search is over (and no new one has started): the next search registers again
						context.unregisterReceiver(this);
						receiver = null;
					}
				}

			};

			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			
			
			// One receiver is registered under two filters, and the single unregister call drops
			// both registrations.
			AppActivity.getInstance().registerReceiver(receiver,filter );

			IntentFilter endFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			AppActivity.getInstance().registerReceiver(receiver,endFilter);

			System.out.println("BlueTootchClient startClient end");
		}
	}

	public void writeData(String str) {
		str = str.trim();
		// The peer's readData only delivers text up to a '!', so callers include that terminator
		// themselves.
		BlueToothService.getInstance().write(str.getBytes());
	}
	
	/**
	 * Carries unfinished text between readData calls and is only touched on the UI thread.
	 */
	public String readDataString = "";

	@Override
	public void readData(final int size, final byte[] bytes) {
		// Running the work on the UI thread also puts every update of readDataString in order.
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String dataString = new String(bytes, 0, size);
				readDataString += dataString;
				// each '!' ends a message; what follows the last one waits for the next chunk
				int end;
				// For example, with "c" buffered, the chunk "d!e!f" sends "cd" and "e" and keeps
				// "f".
				while ((end = readDataString.indexOf('!')) >= 0) {
					String message = readDataString.substring(0, end).trim();
					System.out.println(message);
					NativeCallBacks.onSendInfo(message);
					Log.d("BlueToothClient readData", readDataString.substring(0, end + 1));
					readDataString = readDataString.substring(end + 1);
				}
			}
		});
	}

	public void searchServer() {
		startClient();
	}

	/**
	 * The separator goes before every name except the first. One device gives just its name, and
	 * an empty list gives an empty string.
	 */
	public void getDeviceNames(List<BluetoothDevice> array) {

		System.out.println("getDeviceNames run");
		String deviceNames = "";

		for (int i = 0; i < array.size(); i++) {

			if (deviceNames != "") {
				deviceNames += ":";
			}
			deviceNames += array.get(i).getName() ;

			deviceNames.trim();

		}

		sendDeviceName(deviceNames);

	}

	public synchronized void sendDeviceName(String deviceNames) {
		NativeCallBacks.onSendBluttoothNames(deviceNames);
	}

	/**
	 * idx is a position in the last name list sent, and startClient must have run. An out-of-range
	 * idx throws before the try block. Errors from creating the service or connecting are only
	 * printed.
	 */
	public void joinServer(int idx) {
		BluetoothDevice device = _devices.get(idx);
		try {
			BlueToothService.createInstance(this);
			BlueToothService.getInstance().connect(device);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


}
