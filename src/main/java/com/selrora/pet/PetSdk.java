/*
 * Acts as the Application subclass that runs a channel SDK for login, payment and exit, and
 * reports payment outcomes to native code through NativeCallBacks. initSdk must run first: it
 * stores the SDK singleton in midManage and registers callback, and both the callback branches and
 * exit use midManage. The SDK answers through callback with a numeric code: 3 starts login, 1
 * schedules a new login, 2 and 6 carry a payment result, and 4 ends the process. pay records the
 * product ID in the static payCode, and the success branch of the callback reports that same ID.
 * The remaining public methods forward activity lifecycle events to the SDK.
 */
package com.selrora.pet;

import android.content.Intent;
import android.os.Handler;

import com.priravan.sdk.middle.manage.AnzhiGameApplication;
import com.priravan.sdk.middle.manage.AnzhiSDK;
import com.priravan.sdk.middle.manage.AnzhiSDKExceptionHandler;
import com.priravan.sdk.middle.manage.CPInfo;
import com.priravan.sdk.middle.manage.GameCallBack;
import com.priravan.sdk.middle.util.MD5;
import com.selrora.pet.util.Des3Util;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;
import org.json.JSONException;
import org.json.JSONObject;

public class PetSdk extends AnzhiGameApplication {
	/**
	 * Holds the product ID from the latest pay call and is read back when a success result
	 * arrives. Because it is static, every instance shares it.
	 */
	static String payCode = null;

	private String Appkey = "YOUR_APP_KEY";
	private String AppSecret = "YOUR_APP_SECRET";
	private AnzhiSDK midManage;

	/**
	 * This Handler is created with no Looper argument, so it posts to the looper of the thread
	 * that constructs this object.
	 */
	Handler mHandler = new Handler();
	/**
	 * Codes that are not listed are ignored. A result string that is not valid JSON makes the
	 * login and payment branches do nothing.
	 */
	GameCallBack callback = new GameCallBack() {
		@Override
		public void callBack(int code, String result) {
			System.out.println("=========code: "+code+", result: "+result);
            switch (code) {
			case 3://初始化回调
				System.out.println("=======初始化成功，开始登录");
				midManage.login(AppActivity.getInstance());
				midManage.addPop(AppActivity.getInstance());
				break;
			case 0://登录回调
				try {
					JSONObject jsonObject = new JSONObject(result);
					int statusCode = jsonObject.optInt("code");
					// Only a JSON code of 200 counts as success, and a missing code reads as 0.
					// Either outcome is only logged and is not passed on to native code.
					if (statusCode == 200) {
						System.out.println("=======登录成功");
					} else {
						System.out.println("=======登录失败");
					}
				} catch (JSONException e) {
				}
				break;
			case 1://注销回调
				System.out.println("=======注销登录"+result);
				// Login starts again 100 ms later through mHandler rather than from inside this
				// callback.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						midManage.login(AppActivity.getInstance());
					}
				}, 100);
				break;
			case 2:
			case 6:
				try {
					JSONObject jsonObject = new JSONObject(result);
					System.out.println("=======支付回调"+result);
					int payStatus = jsonObject.optInt("payStatus");
					// payStatus 1 reports success with payCode, and -1 reports cancel. 2 sends no
					// report at all. 3, any other value and a missing field (read as 0) report
					// fail. Every report except success carries an empty code.
					switch (payStatus) {
					case 1:
						NativeCallBacks.onPaymentFinish(true, payCode, null);
						break;
					case -1:
						NativeCallBacks.onPaymentFinish(false, "", "cancel");
						break;
					case 2:
						break;
					case 3:
						NativeCallBacks.onPaymentFinish(false, "", "fail");
						break;
					default:
						NativeCallBacks.onPaymentFinish(false, "", "fail");
						break;
					}
				} catch (JSONException e) {
				}
				break;
			case 4:
				System.out.println("=======退出回调"+result);
				// The activity is finished first, and then the VM exits with status 0.
				AppActivity.getInstance().finish();
				System.exit(0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces the process-wide default handler, so an uncaught exception on any thread goes
		// to the SDK's handler.
		Thread.setDefaultUncaughtExceptionHandler(new AnzhiSDKExceptionHandler(PetSdk.this));
	}

	public PetSdk() {
	}

	public void initSdk() {
		initChannelSdk();
	}

	public void initChannelSdk() {
		System.out.println("初始化SDK开始");
		CPInfo cpInfo = new CPInfo();
		cpInfo.setAppKey(Appkey);
		cpInfo.setSecret(AppSecret);
		midManage = AnzhiSDK.getInstance();
		// init receives the activity, the key, the secret and callback, and its outcome comes back
		// through callback.
		midManage.init(AppActivity.getInstance(), Appkey, AppSecret, callback);
	}

	public void pay(String pay_id) {
		System.out.println("======pay code："+pay_id);
		// The first comma-separated field is stored before channelPay parses the rest of the
		// string.
		payCode = pay_id.split(",")[0];
		channelPay(pay_id);
	}
	
	public void channelPay(String pay_id) {
		// Field 0 is the product ID, 2 is the name and 3 is the integer price; field 1 is skipped.
		// For "g1,x,Gold,600" the order carries code g1, name Gold and amount 600. Fewer than four
		// fields, or a price that is not an integer, throws here on the caller's thread before any
		// order is built.
		String[] arr = pay_id.split(",");
		String codeProductID = arr[0];
		String codeProductName = arr[2];
		String codeProductPrice = arr[3];
		final int price = Integer.parseInt(codeProductPrice);
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("支付开始");
				System.out.println( "===========codeProductName = " + codeProductName);
				System.out.println( "===========codeProductPrice = " + codeProductPrice);
				System.out.println( "===========price = " + price);
				JSONObject json = new JSONObject();
				try {
					json.put("cpOrderId", "anzhi_" + System.currentTimeMillis());
					json.put("cpOrderTime", System.currentTimeMillis());
					json.put("amount", price);
					json.put("cpCustomInfo", codeProductName);
					json.put("productCount", 1);
					json.put("productName", codeProductName);
					json.put("productCode", codeProductID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String toEncodeStr = json.toString();
				// The order JSON is encrypted with AppSecret as the key and sent together with the
				// MD5 of AppSecret.
				AnzhiSDK.getInstance().pay(Des3Util.encrypt(toEncodeStr, AppSecret), MD5.encodeToString(AppSecret));
				System.out.println("支付发完了");
			}
		});
		
	}
	
	// 生成订单号

	public String createOrderNumber() {
		// Appends two random digits from 0 to 9 to the millisecond time. For example, time
		// 123456789 with draws 4 and 7 gives "12345678947".
		long time = System.currentTimeMillis();
		int z = (int) (Math.random() * 10);
		int y = (int) (Math.random() * 10);
		String orderNumber = String.valueOf(time) + String.valueOf(z)
				+ String.valueOf(y);
		System.out.println("==========orderNumber===========" + orderNumber);
		return orderNumber;

	}

	public void onNewIntent(Intent intent) {
		AnzhiSDK.getInstance().onNewIntentInvoked(intent);
	}

	public void onStart(){
		AnzhiSDK.getInstance().onStartInvoked();
	}
	public void onPause() {
		AnzhiSDK.getInstance().onPauseInvoked();
	}

	public void onResume() {
		AnzhiSDK.getInstance().onResumeInvoked();
	}
	
	public void onStop() {
		AnzhiSDK.getInstance().onStopInvoked();
	}

	public void onDestory() {
		AnzhiSDK.getInstance().onDestoryInvoked();
	}

	public void exit(){
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("==========退出==========");
				// midManage is null until initSdk has run.
				midManage.exitGame(AppActivity.getInstance());
			}
		});
	}

}
