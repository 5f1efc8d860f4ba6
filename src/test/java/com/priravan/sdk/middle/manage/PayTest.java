/*
 * Runs the payment flow end to end on the simulated device. The game's pay request opens the
 * plugin's pay screen, the test clicks a channel, and it checks the single callback the C++ side
 * received in NativeCallBacks.calls. Channel outcomes are set through static switches on the
 * payment library classes (PayTask.paid, HPaySdkAPI.nextResult), and PayTask.paid is reset after
 * each test.
 */
package com.priravan.sdk.middle.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkResult;
import com.selrora.pet.PetSdk;
import com.selrora.pet.host.Device;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends ChannelTestBase {

	@After
	public void unpay() {
		// The flag is static and outlives the test instance, so leaving it set would make Alipay
		// report success in later tests.
		PayTask.paid = false;
	}

	/** Buys a fish as the C++ game does, picks a channel, and answers what the game was told. */
	private static String buyWith(String channel) throws Exception {
		// Clearing here as well as in setUp lets one test buy several times, with each call
		// returning its own purchase's callback rather than the first one's.
		NativeCallBacks.calls.clear();
		((PetSdk) AppActivity.getInstance().getApplication()).pay("fish01,0,Fish,6");
		Device.settle();
		// The pay screen must show the request's product name and price before a channel is
		// picked.
		assertTrue(screen().containsAll(Arrays.asList("Fish", "¥6")));
		click(channel);
		assertTrue(Device.top() instanceof AppActivity);
		// Gives null when the channel told the game nothing; otherwise it gives only the first
		// callback.
		return NativeCallBacks.calls.isEmpty() ? null : NativeCallBacks.calls.get(0);
	}

	@Test
	public void alipayAnswersCancelledUnlessPaid() throws Exception {
		launchAndLogin("alice");
		// With the flag unset, the purchase reaches the game as a cancel with an empty product id;
		// once it is set, success carries the product id fish01.
		assertEquals("onPaymentFinish(false,,cancel)", buyWith("支付宝"));
		PayTask.paid = true;
		assertEquals("onPaymentFinish(true,fish01,null)", buyWith("支付宝"));
	}

	@Test
	public void hpayStatusesReachTheGame() throws Exception {
		launchAndLogin("alice");
		assertEquals("onPaymentFinish(false,,cancel)", buyWith("HPay"));
		HPaySdkAPI.nextResult = new HPaySdkResult(1, false, null);
		assertEquals("onPaymentFinish(true,fish01,null)", buyWith("HPay"));
		HPaySdkAPI.nextResult = new HPaySdkResult(2, true, null);
		// Status 2 with the boolean set makes the SDK tell the game nothing, while status 2
		// without it and the unknown status 9 both reach the game as fail.
		assertEquals(null, buyWith("HPay"));
		HPaySdkAPI.nextResult = new HPaySdkResult(2, false, "no money");
		assertEquals("onPaymentFinish(false,,fail)", buyWith("HPay"));
		HPaySdkAPI.nextResult = new HPaySdkResult(9, false, null);
		assertEquals("onPaymentFinish(false,,fail)", buyWith("HPay"));
	}

	@Test
	public void activityResultChannelsAnswerCancelled() throws Exception {
		launchAndLogin("alice");
		for (String channel : new String[] { "银联", "微信", "QQ钱包" }) {
			// The channel name is the assertion message, so a failure names the channel that
			// broke.
			assertEquals(channel, "onPaymentFinish(false,,cancel)", buyWith(channel));
		}
	}

	@Test
	public void invalidPluginRefusesThePayScreen() throws Exception {
		launchWithTheValidityCheck();
		((PetSdk) AppActivity.getInstance().getApplication()).pay("fish01,0,Fish,6");
		Device.settle();
		assertTrue(Device.top() instanceof AppActivity);
		// With the check in force the server refuses the plugin, so paying shows only a toast and
		// the game's activity stays on top.
		assertEquals("您所用的支付插件不合法！！", ShadowToast.getTextOfLatestToast());
	}
}
