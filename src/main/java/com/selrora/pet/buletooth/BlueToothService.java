package com.selrora.pet.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The link between two phones: the host listens and accepts one peer, the other phone
 * connects to it; every chunk read from the peer goes to the BlueToothConnect it was made for.
 */
public class BlueToothService {
	/**
	 * createInstance replaces the instance on every call; getInstance is null before the first.
	 */
	static BlueToothService service;
	/**
	 * Host and client must use the same UUID, or the client's lookup finds no service.
	 */
	final String SPP_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
	BlueToothConnect connect;
	/**
	 * Set by the accept or connect thread and read by write on the caller's thread.
	 */
	volatile BluetoothSocket socket;

	public static void createInstance(BlueToothConnect connect) {
		service = new BlueToothService();
		service.connect = connect;
	}

	public static BlueToothService getInstance() {
		return service;
	}

	// host: listen on RFCOMM, accept one peer, then read from it
	public void start() throws IOException {
		BlueToothServer.serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord("BlueToothServer", UUID.fromString(SPP_UUID));
		new Thread() {
			@Override
			public void run() {
				try {
					// accept blocks this thread until one peer connects; only that one peer is
					// served.
					socket = BlueToothServer.serverSocket.accept();
					read();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// client: connect to the host's RFCOMM service, then read from it
	public void connect(BluetoothDevice device) throws IOException {
		BlueToothClient.clientSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
		socket = BlueToothClient.clientSocket;
		new Thread() {
			@Override
			public void run() {
				try {
					// connect blocks, so it runs here rather than on the caller's thread.
					socket.connect();
					read();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	void read() throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[1024];
		int size;
		// Only the first size bytes (at most 1024) of each buffer are valid.
		while ((size = in.read(buffer)) != -1) {
			// readData uses the bytes later on the UI thread: each read gets a new buffer
			connect.readData(size, buffer);
			buffer = new byte[1024];
		}
	}

	public void write(byte[] bytes) {
		try {
			socket.getOutputStream().write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
