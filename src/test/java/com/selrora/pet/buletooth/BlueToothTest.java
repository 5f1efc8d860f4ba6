/*
 * Exercises the game's Bluetooth client and server against Robolectric's shadow adapter, devices
 * and sockets, with what the game was told recorded in NativeCallBacks.calls. Messages end at a
 * '!': the tests feed bytes from the peer's side in chunks and check that the game receives only
 * whole messages, without the '!'. Before each test the device is relaunched and the static
 * client, server and service are cleared, so getInstance builds them fresh.
 */
package com.selrora.pet.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.util.Arrays;

import org.cocos2dx.cpp.NativeCallBacks;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlueToothTest {
	@Before
	public void launch() throws Exception {
		StandInServer.start();
		Device.launch();
		phone();
	}

	/** A fresh phone: no Bluetooth singletons, nothing told to the game. */
	static void phone() {
		// Nulling the statics makes the next getInstance construct a new object, which lets one
		// test act as a client and then as a host.
		BlueToothClient.client = null;
		BlueToothServer.server = null;
		BlueToothService.service = null;
		NativeCallBacks.calls.clear();
	}

	static BluetoothSocket host() throws Exception {
		BlueToothServer.getInstance().startServer();
		// deviceConnected hands the listening socket a peer and returns the socket the server
		// accepts; its shadow streams let the test play the other phone.
		BluetoothSocket peer = shadowOf(BlueToothServer.serverSocket)
				.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:99"));
		Device.settle();
		return peer;
	}

	static void found(String name, String address) throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		// The broadcast reaches the receiver that searchServer registered, as a real discovery
		// result would.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Device.settle();
	}

	static BluetoothSocket join() throws Exception {
		BlueToothClient.getInstance().searchServer();
		found("host", "00:11:22:33:44:01");
		// Index 0 is the first device found, here the one just broadcast.
		BlueToothClient.getInstance().joinServer(0);
		Device.settle();
		// The test drives the client's static socket, the one the code connected, as the host's
		// end.
		return BlueToothClient.clientSocket;
	}

	/** The peer phone sends text into the socket; waits until the code has read it. */
	static void peerSends(BluetoothSocket socket, String text) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		// Waits until the reading thread has drained the fed bytes before settling; without the
		// wait, the callback could arrive after the assertions.
		while (socket.getInputStream().available() > 0) {
			Thread.sleep(10);
		}
		Device.settle();
	}

	/** What the code wrote into the socket. */
	static String sent(BluetoothSocket socket) throws Exception {
		byte[] bytes = new byte[64];
		return new String(bytes, 0, shadowOf(socket).getOutputStreamSink().read(bytes));
	}

	@Test
	public void hostAcceptsAPeerAndJoinsChunksUpToTheBang() throws Exception {
		BluetoothSocket peer = host();
		peerSends(peer, "hel");
		// "hel" has no '!', so it is held back and the game hears nothing yet.
		assertEquals(0, NativeCallBacks.calls.size());
		peerSends(peer, "lo!");
		// The two chunks join as "hel" + "lo", and the '!' ends the message, giving "hello".
		assertEquals(Arrays.asList("onSendInfo(hello)"), NativeCallBacks.calls);
	}

	@Test
	public void aChunkWithTheEndOfOneMessageAndTheStartOfTheNextIsSplitAtTheBang() throws Exception {
		BluetoothSocket peer = host();
		peerSends(peer, "hello!wor");
		// The text after the bang, "wor", is kept and placed before the next chunk, which gives
		// "world".
		assertEquals(Arrays.asList("onSendInfo(hello)"), NativeCallBacks.calls);
		peerSends(peer, "ld!");
		assertEquals(Arrays.asList("onSendInfo(hello)", "onSendInfo(world)"), NativeCallBacks.calls);
	}

	@Test
	public void searchWithoutBluetoothTellsTheGameNothing() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BlueToothClient.getInstance().searchServer();
		Device.settle();
		assertEquals(0, NativeCallBacks.calls.size());
	}

	@Test
	public void searchTellsTheGameEveryNameFound() throws Exception {
		BlueToothClient.getInstance().searchServer();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		found("nameA", "00:11:22:33:44:0A");
		found("nameB", "00:11:22:33:44:0B");
		// Names build up joined by ':', so each new device resends the whole list.
		assertEquals(Arrays.asList("onSendBluttoothNames(nameA)", "onSendBluttoothNames(nameA:nameB)"),
				NativeCallBacks.calls);
	}

	@Test
	public void joinConnectsToTheFoundHostAndReads() throws Exception {
		BluetoothSocket socket = join();
		peerSends(socket, "hi there!");
		assertTrue(socket.isConnected());
		assertEquals(Arrays.asList("onSendBluttoothNames(host)", "onSendInfo(hi there)"), NativeCallBacks.calls);
	}

	@Test
	public void whatOnePhoneWritesThePeerReads() throws Exception {
		BluetoothSocket client = join();
		BlueToothClient.getInstance().writeData("hi!");
		String wire = sent(client);
		// The client writes the '!' onto the wire, so feeding the same bytes to a host decodes
		// back to "hi".
		assertEquals("hi!", wire);

		// Resets the singletons so the same test can now play the host.
		phone();
		BluetoothSocket host = host();
		peerSends(host, wire);
		assertEquals(Arrays.asList("onSendInfo(hi)"), NativeCallBacks.calls);
		BlueToothServer.getInstance().writeData("hello!");
		assertEquals("hello!", sent(host));
	}

	@Test
	public void noBluetoothShowsAToast() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		int shown = ShadowToast.shownToastCount();
		BlueToothClient.getInstance();
		assertEquals("这手机是不是不支持蓝牙啊?", ShadowToast.getTextOfLatestToast());
		BlueToothServer.getInstance();
		assertEquals("这手机是不是不支持蓝牙啊?", ShadowToast.getTextOfLatestToast());
		// Each getInstance shows the toast once, so the count rises by exactly two.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
	}
}
