/*
 * Hosts a dynamically loaded plugin inside an ordinary Activity. Lifecycle callbacks, key and
 * touch events and activity results are forwarded by name through AnzhiSDK.invoke, but only when
 * the plugin manager holds PLUGIN_PKG_NAME. In the other direction, the plugin calls the public
 * methods marked @BySDKLibInvoke. These start a payment through one of several bundled payment
 * SDKs, pass results to the game's inner callback, or report the state of a plugin download.
 * Payment outcomes go back to the plugin as a "payResult" invocation carrying the pay type and a
 * result string. invokePluginMethod must run before the plugin has a view, because it hands the
 * plugin this Activity and mHandler before asking for its root view.
 */
package com.priravan.sdk.middle.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.priravan.plugin.framework.BySDKLibInvoke;
import com.priravan.plugin.loader.PluginManager;
import com.priravan.sdk.middle.protocol.SubmitPluginCheckStateProtocol;
import com.priravan.sdk.middle.util.LogUtils;
import com.priravan.sdk.middle.util.MD5;
import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;
import com.ipaynow.qqpay.plugin.api.QQpayPlugin;
import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * 作为AnzhiSDK插件的代理类
 */
public class AgencyActivity extends Activity implements HPaySdkCallback {

	/** 支付结果类型-成功 */
	public static final int PAY_SUCCESS = 1;
	/** 支付结果类型-失败 */
	public static final int PAY_FAIL = 2;
	/** 支付结果类型-取消 */
	public static final int PAY_CANCLE = 3;
	/** 支付结果类型-支付中 */
	public static final int PAY_WAITTING = 4;
	/** 支付结果类型-卡 */
	public static final int PAY_CARD = 4;

	/** 支付类型-支付宝支付 */
	public static final int PAY_ALI_SDK = 1;
	/** 支付类型-银联支付 */
	public static final int PAY_UNIONPAY_SDK = 2;
	/** 支付类型-微信支付 */
	public static final int PAY_WEIXIN_SDK = 3;
	/** 支付类型-QQ钱包支付 */
	public static final int PAY_MQPAY = 5;
	/** 支付类型-HPay支付 */
	public final int PAY_YOOYE = 6;
	public final int PAY_MM_ALI = 7;
	/** 支付类型-支付宝新接口 */
	public final int PAY_ALI_V2 = 8;

	/**
	 * View returned by the plugin's getRootView and used as this Activity's content.
	 */
	private View rootView;

	public static final String PLUGIN_PKG_NAME = "com.priravan.usercenter.plugin";

	/**
	 * JSON keys of the result object that payResult(HPaySdkResult) builds and sends to the plugin.
	 */
	private static String RESULT_CODE = "RESULT_CODE";
	private static String RESULT_DESC = "RESULT_DESC";

	private ProgressDialog progressDialog;
	private ThreadPoolExecutor mThreadPool;

	/**
	 * Created while the Activity is constructed on the main thread, so it posts to the main
	 * looper; the plugin receives it through setHandler.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A true ISFORMICON extra means the plugin manager still has to be initialised and the
		// plugin loaded here; otherwise the plugin must already be registered, or the Activity
		// closes.
		boolean isFromIcon = getIntent().getBooleanExtra("ISFORMICON", false);
		if (isFromIcon) {
			AnzhiSDK.getInstance().initPluginManager(getApplicationContext());
			progressDialog = new ProgressDialog(AgencyActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// One worker thread runs loadPlugin while the non-cancelable dialog blocks input. On
			// success, invokePluginMethod is posted back to the UI thread because it calls
			// setContentView. On failure, a toast is shown and the Activity finishes after a
			// pause.
			mThreadPool = (ThreadPoolExecutor) Executors
					.newFixedThreadPool(1);
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (AnzhiSDK.getInstance().loadPlugin()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invokePluginMethod(savedInstanceState);
							}
						});
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(AgencyActivity.this, "进入游戏失败！！！", Toast.LENGTH_SHORT).show();
								SystemClock.sleep(2000);
								AgencyActivity.this.finish();
							}
						});
					}
				}
			});
			Intent i = new Intent(this,PushService.class);
			stopService(i);
		} else {
			// finish() does not return, so each refusal returns after it to keep the plugin from
			// being invoked.
			if (!PluginManager.getInstance(AgencyActivity.this).isContainer(PLUGIN_PKG_NAME)) {
				finish();
				return;
			}
			// An invalid plugin is still opened when the requested page is EXITGAME_ACTIVITY, so
			// the exit page stays reachable; any other page is refused with a toast.
			if (AnzhiSDK.getInstance().isPluginInValid()) {
				String page = getIntent().getStringExtra("EXTRA_SWITCH_ACTIVITY");
				if(!"EXITGAME_ACTIVITY".equals(page)){
					Toast.makeText(AgencyActivity.this, "您所用的支付插件不合法！！", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				
			}
			invokePluginMethod(savedInstanceState);
		}

	}

	/**
	 * Order matters here. The plugin gets this Activity and mHandler before its own onCreate runs,
	 * and getRootView is asked only after that onCreate. An exception from setContentView is
	 * printed and not rethrown, so the Activity stays open without the plugin's view.
	 */
	private void invokePluginMethod(final Bundle savedInstanceState) {

		AnzhiSDK.getInstance().invoke("setActivity", new Class[] { Activity.class }, new Object[] {
				this });
		AnzhiSDK.getInstance().invoke("setHandler", new Class[] { Handler.class }, new Object[] { mHandler});
		AnzhiSDK.getInstance().invoke("onCreate", new Class[] { Bundle.class }, new Object[] { savedInstanceState });

		rootView = AnzhiSDK.getInstance().invoke("getRootView", null, null);
		try{
			setContentView(rootView);
		}catch(Exception e){
			e.printStackTrace();
		}
		AnzhiSDK.getInstance().setPluginActivity(this);
		View decorView = this.getWindow().getDecorView();
		decorView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Called by the plugin to start a payment; payType picks the SDK and data is the order
	 * payload. For most SDKs the payload is passed through as is; for HPay it is parsed as JSON
	 * here. A payType with no case below, such as PAY_ALI_SDK or PAY_MM_ALI, does nothing.
	 */
	@BySDKLibInvoke
	public void pay(final int payType, final String data) {
		switch (payType) {
		case PAY_UNIONPAY_SDK:
			UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, data, "00");
			break;
		case PAY_WEIXIN_SDK:
			WechatPayPlugin weChatPlugin = new WechatPayPlugin();// 微信支付插件对象.
			weChatPlugin.init(AgencyActivity.this); // 插件环境初始化
			weChatPlugin.setCustomDialog(new MyLoading(AgencyActivity.this)).setCallResultActivity(AgencyActivity.this)
					.setShowConfirmDialog(true).pay(data);
			break;
		case PAY_MQPAY:
			try {
				QQpayPlugin qqpay = QQpayPlugin.getInstance();
				qqpay.init(this);
				// The spinner is shown before it is handed to setPayLoading. Any exception during
				// setup or pay is logged and not passed back to the plugin.
				ProgressDialog pbar = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
				pbar.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				pbar.setMessage("支付安全环境扫描");
				pbar.setCancelable(false);
				pbar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbar.show();
				qqpay.setPayLoading(pbar);
				qqpay.setShowConfirmDialog(true);
				qqpay.setCallResultActivity(this);
				qqpay.pay(data);
			} catch (Exception e) {
				LogUtils.e(e);
			}
			break;

		case PAY_YOOYE:
			HPaySdkAPI.setLogDebug(AnzhiSDK.isDebugable);
			try {
				// Only a malformed JSON string throws here, and that is logged. Missing keys yield
				// optString and optInt defaults, which reach the SDK unchanged. initHPaySdk must
				// come before startHPaySdk, and this Activity is the callback, so the outcome
				// arrives in payResult(HPaySdkResult).
				JSONObject json = new JSONObject(data);
				String merid = json.optString("merid");
				String appid = json.optString("appid");
				String channelid = json.optString("channelid");
				String orientation = json.optString("orientation");
				String cpname = json.optString("cpName");
				String kfphone = json.optString("kfphone");
				HPaySdkAPI.initHPaySdk(getApplicationContext(), merid, appid, channelid, orientation, cpname, kfphone);
				
				String orderid = json.optString("orderid");
				String payid = json.optString("payid");
				int price = json.optInt("price");
				String payname = json.optString("payname");
				int codeType = json.optInt("codeType");
				HPaySdkAPI.startHPaySdk(this, codeType, orderid, payid, price, payname, this);
			} catch (Exception e) {
				LogUtils.e(e);
			}
			break;
		case PAY_ALI_V2:
			// PayTask.pay blocks until the payment UI closes, so it runs on its own thread. Its
			// raw result string reaches the plugin as payResult with payType, called from that
			// worker thread and not the UI thread.
			final PayTask payTask = new PayTask(AgencyActivity.this);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = payTask.pay(data, true);
					AnzhiSDK.getInstance().invoke("payResult",
					        new Class[] { int.class, String.class },
					        new Object[] { payType, result });
				}
			});
			thread.start();
			break;
		}

	}

	/**
	 * Like most forwarders below, this runs the Activity's own behaviour first and calls the
	 * plugin only while PLUGIN_PKG_NAME is registered.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onNewIntent", new Class[] { Intent.class }, new Object[] {
					intent });
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke(
					"onConfigurationChanged",
					new Class[] { Configuration.class },
					new Object[] {
							newConfig });
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onStart", null, null);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onResume", null, null);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onPause", null, null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onStop", null, null);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader pool exists only on the ISFORMICON path, so it is null otherwise.
		if (mThreadPool != null) {
			mThreadPool.shutdown();
		}
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onDestroy", null, null);
		}

	}

	/**
	 * super is not called here, so nothing handles the change when the plugin is absent.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onMultiWindowModeChanged", new Class[] { boolean.class },
					new Object[] { isInMultiWindowMode });
		}
	}

	/**
	 * The plugin consumes the key only by answering Boolean true. A null or false answer, or an
	 * absent plugin, falls back to the Activity's default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			return super.onKeyDown(keyCode, event);
		}
		Boolean isOnKeyDown = AnzhiSDK.getInstance().invoke("onKeyDown",
				new Class[] { int.class, KeyEvent.class },
				new Object[] { keyCode, event });
		if (isOnKeyDown == null) {
			return super.onKeyDown(keyCode, event);
		} else if (!isOnKeyDown) {
				return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}

	}

	/**
	 * Same rule as onKeyDown: only a true answer from the plugin consumes the key release.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			return super.onKeyUp(keyCode, event);
		}
		Boolean isOnKeyUp = AnzhiSDK.getInstance().invoke("onKeyUp",
				new Class[] { int.class, KeyEvent.class },
				new Object[] { keyCode, event });
		if (isOnKeyUp == null) {
			return super.onKeyUp(keyCode, event);
		} else if (!isOnKeyUp) {
				return super.onKeyUp(keyCode, event);
		} else {
			return true;
		}
	}

	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		 super.onWindowFocusChanged(hasFocus);
		 if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			 AnzhiSDK.getInstance().invoke("onWindowFocusChanged",  new Class[] { boolean .class}, new Object[] {hasFocus});
		 }
	 }
	
	 @Override
	 public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		 if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			 AnzhiSDK.getInstance().invoke("onAttachedToWindow", null, null);
		 }
	 }
	
	/**
	 * ret starts true, so a true answer from the plugin counts as consumed and skips super.
	 * Because super.dispatchKeyEvent is what leads to onKeyDown and onKeyUp, those are then not
	 * reached for that event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (!AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			ret = super.dispatchKeyEvent(event);
		} else {
			Boolean isDisPatchKeyEvent = AnzhiSDK.getInstance().invoke("dispatchKeyEvent",
					new Class[] { KeyEvent.class },
					new Object[] { event });
			if (isDisPatchKeyEvent == null || !isDisPatchKeyEvent) {
				ret = super.dispatchKeyEvent(event);
			}
		}
		return ret;
	}

	/**
	 * Same rule for touches: a true answer stops the event before the view hierarchy, rootView
	 * included, receives it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			return super.dispatchTouchEvent(ev);
		}
		Boolean isDispatchTouchEvent = AnzhiSDK.getInstance().invoke("dispatchTouchEvent",
				new Class[] { MotionEvent.class },
				new Object[] { ev });
		if (isDispatchTouchEvent == null || !isDispatchTouchEvent) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Results are not passed to super and go only to the plugin.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AnzhiSDK.getInstance().mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			AnzhiSDK.getInstance().invoke("onActivityResult",
					new Class[] { int.class, int.class, Intent.class },
					new Object[] {
							requestCode, resultCode, data });
		}
	}

	/**
	 * Lets the plugin report to the game; code is only logged. type and data are forwarded when an
	 * inner callback is registered and dropped otherwise.
	 */
	@BySDKLibInvoke
	public void callback(int type, int code, String data) {
		Log.i(AnzhiUcenterInner.TAG, "callback game: type= " + type + ", resultCode= " + code + ", result= " +
				data);
		if (AnzhiSDK.getInstance().getCallBackInner() != null) {
			AnzhiSDK.getInstance().getCallBackInner().callBack(type, data);
		}
	}

	/**
	 * Same as the three-argument form, without a result code.
	 */
	@BySDKLibInvoke
	public void callback(int type, String data) {
		Log.i(AnzhiUcenterInner.TAG, "callback game: type= " + type + ", result= " + data);
		if (AnzhiSDK.getInstance().getCallBackInner() != null) {
			AnzhiSDK.getInstance().getCallBackInner().callBack(type, data);
		}
	}

	/**
	 * Runs on a new thread because it reads and hashes the installed plugin file. If no package
	 * can be parsed at the plugin path, the local version stays -1 and the MD5 null, and the
	 * report is still sent with the new plugin's version, MD5 and state.
	 */
	@BySDKLibInvoke
	public void submitPluginDownState(final int newPluginVc, final String newPluginMd5, final int state) {
		new Thread() {
			@Override
			public void run() {
				int localPluginVc = -1;
				String localPluginMd5 = null;
				PackageManager pm = AgencyActivity.this.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(
						PluginManager.getInstance(AgencyActivity.this.getApplicationContext()).getPluginPath(
								AgencyActivity.PLUGIN_PKG_NAME),
						0);
				if (info != null) {
					localPluginVc = info.versionCode;
					localPluginMd5 = MD5.encodeToString(new File(PluginManager.getInstance(
							AgencyActivity.this.getApplicationContext()).getPluginPath(AgencyActivity.PLUGIN_PKG_NAME)));

					Log.i(AnzhiUcenterInner.TAG, "local plugin version code=" + localPluginVc + ", md5=" +
							localPluginMd5);
				}
				new SubmitPluginCheckStateProtocol(AgencyActivity.this, 4003, localPluginVc, localPluginMd5, newPluginVc,
						newPluginMd5, state).request();
			}
		}.start();
	}

	/**
	 * First tries the class's own declared methods of any visibility, then its public methods
	 * including inherited ones, then recurses into the superclass. Returns null for a null class
	 * or when nothing up to the root matches. Example: a protected method declared on Activity,
	 * looked up from a subclass, is missed by both lookups there and found by getDeclaredMethod
	 * one level up.
	 */
	protected Method getMethod(Class c, String name, Class<?>[] parameterTypes) {
		if (c == null) {
			return null;
		}
		try {
			return c.getDeclaredMethod(name, parameterTypes);
		} catch (Exception e) {
		}

		try {
			return c.getMethod(name, parameterTypes);
		} catch (Exception e) {
		}

		if (c.getSuperclass() == null) {
			return null;
		}
		return getMethod(c.getSuperclass(), name, parameterTypes);
	}

	/**
	 * HPay status 1 maps to PAY_SUCCESS and 3 to PAY_CANCLE. Status 2 maps to PAY_WAITTING when
	 * getQuery() is true, and otherwise to PAY_FAIL with the SDK's failure message. Any other
	 * status leaves the object empty, yet "{}" is still sent under PAY_YOOYE.
	 */
	@Override
	public void payResult(HPaySdkResult sdkResult) {
		JSONObject json = new JSONObject();
		switch (sdkResult.getPayStatus()) {
		case 1: // 成功
			try {
				json.put(RESULT_CODE, PAY_SUCCESS);
				json.put(RESULT_DESC, "订单提交成功");
			} catch (Exception e) {
			}
			break;
		case 2: // 失败
			boolean isQuery = sdkResult.getQuery();
			if (isQuery) {
				try {
					json.put(RESULT_CODE, PAY_WAITTING);
					json.put(RESULT_DESC, "支付中");
				} catch (Exception e) {
				}
			} else {
				try {
					json.put(RESULT_CODE, PAY_FAIL);
					json.put(RESULT_DESC, sdkResult.getFailedMsg());
				} catch (Exception e) {
				}
			}
			break;
		case 3: // 取消
			try {
				json.put(RESULT_CODE, PAY_CANCLE);
				json.put(RESULT_DESC, "支付取消");
			} catch (Exception e) {
			}
			break;
		}
		AnzhiSDK.getInstance().invoke("payResult", new Class[] { int.class, String.class }, new Object[] { PAY_YOOYE,
				json.toString() });

	}

}
