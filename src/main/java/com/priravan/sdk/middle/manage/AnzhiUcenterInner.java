/*
 * Connects a host game to a separately loaded user-center plugin. Start-up checks the app key, the
 * secret, the manifest entry for AgencyActivity and a version meta-data value. A single background
 * worker then loads the plugin through PluginManager and pushes configuration into it. Almost
 * every later operation goes through invoke, which finds a plugin method by name and reflectively
 * calls it on the plugin instance, returning null on failure. Pop, login and logout requests are
 * Runnable fields queued on that one-thread pool, so they run one at a time in submission order,
 * behind any pending load.
 */
package com.priravan.sdk.middle.manage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.priravan.plugin.framework.BySDKLibInvoke;
import com.priravan.plugin.loader.OnPluginLoadCallback;
import com.priravan.plugin.loader.PluginManager;
import com.priravan.sdk.middle.net.Connectivity;
import com.priravan.sdk.middle.protocol.CheckValidProtocol;
import com.priravan.sdk.middle.protocol.ExceptionProtocol;
import com.priravan.sdk.middle.protocol.SubmitPluginCheckStateProtocol;
import com.priravan.sdk.middle.update.PluginUpdate;
import com.priravan.sdk.middle.util.LogUtils;
import com.priravan.sdk.middle.util.MD5;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class AnzhiUcenterInner {
	public static final String TAG = "Anzhi_sdk_lib";

	/**
	 * initPluginLog compares this against the digest of the first line of the logger file; a match
	 * turns logging on.
	 */
	private static final String STR_MD5 = "fbaa7aefbd0c45db405e29feab4adc1b";

	/**
	 * When false, initInner starts the plugin digest check. Either this or isLogOn being true
	 * makes loadPlugin pass true to the plugin's setDebugable.
	 */
	protected static boolean isDebugable = false;

	protected PluginManager mPluginMgr;
	private Context mApplicationContext;
	private AnzhiReceiver mReceiver;
	private Activity mGameActivity;
	private CPInfo mCpInfo;
	private GameCallBack mCallBack;
	private Activity mPluginActivity;
	private boolean isLogOn = false;
	/**
	 * Holds deferred actions pushed by backgroundTask. startNextDialog pops them, so the most
	 * recently pushed one runs first.
	 */
	private Stack<Runnable> mDialogs = new Stack<Runnable>();
	/**
	 * Set to true only by the checkPluginValid thread after the server rejects the plugin digest;
	 * initInner resets it to false.
	 */
	private boolean isPluginInValid = false;
	private Runnable mLogoutRunnable = new Runnable() {
		@Override
		public void run() {
			invoke("logout", null, null);
		}
	};
	private Runnable mShowTextLinkRunnable = new Runnable() {
		@Override
		public void run() {
			invoke("initTextLink", null, null);
		}
	};
	/**
	 * Inside these anonymous runnables, this is the Runnable itself, so the plugin receives the
	 * runnable object and not the AnzhiUcenterInner instance. Every pop runnable acts on the
	 * current mGameActivity and does nothing once that activity is finishing.
	 */
	private Runnable mAddPopRunnable = new Runnable() {
		@Override
		public void run() {
			if (mGameActivity != null && !mGameActivity.isFinishing()) {
				invoke("addPop", new Class<?>[] {Activity.class, Object.class},
						new Object[] {mGameActivity, this});
			}
		}
	};
	private Runnable mShowPopRunnable = new Runnable() {
		@Override
		public void run() {
			if (mGameActivity != null && !mGameActivity.isFinishing()) {
				invoke("showPop", new Class<?>[] {Activity.class, Object.class},
						new Object[] {mGameActivity, this});
			}
		}
	};
	private Runnable mHidePopRunnable = new Runnable() {
		@Override
		public void run() {
			if (mGameActivity != null && !mGameActivity.isFinishing()) {
				invoke("hidePop", new Class<?>[] {Activity.class, Object.class},
						new Object[] {mGameActivity, this});
			}
		}
	};
	private Runnable mRemovePopRunnable = new Runnable() {
		@Override
		public void run() {
			if (mGameActivity != null && !mGameActivity.isFinishing()) {
				invoke("removePop", new Class<?>[] {Activity.class,
						Object.class }, new Object[] { mGameActivity, this });
			}
		}
	};
	/**
	 * Runs on the pool thread and starts AgencyActivity with the game activity as context. The
	 * switch extras name the login screen.
	 */
	private Runnable mLoginRunnable=new Runnable(){
		@Override
		public void run() {
			if(mGameActivity!=null){
				Intent intent=new Intent(mGameActivity,AgencyActivity.class) ;
				intent.putExtra("EXTRA_SWITCH", true) ;
				intent.putExtra("EXTRA_SWITCH_ACTIVITY", "LOGIN_ACTIVITY");
				mGameActivity.startActivity(intent);
			}
		}
	};
	
	/**
	 * Same as the login runnable, plus the RELOAD_PLUGIN extra. doloadPlugin calls it directly
	 * after reloading.
	 */
	private Runnable mReloadPluginLoginRunnable=new Runnable(){
		@Override
		public void run() {
			if(mGameActivity!=null){
				Intent intent=new Intent(mGameActivity,AgencyActivity.class) ;
				intent.putExtra("EXTRA_SWITCH", true) ;
				intent.putExtra("RELOAD_PLUGIN", true) ;
				intent.putExtra("EXTRA_SWITCH_ACTIVITY", "LOGIN_ACTIVITY");
				mGameActivity.startActivity(intent);
			}
		}
	};
	
	/**
	 * One worker thread, so plugin loading and every queued invoke run strictly one after another.
	 * The getQueue().contains checks see only tasks still waiting, not one that is already
	 * running.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(1);

	public static final String PLUGIN_PKG_NAME = "com.priravan.usercenter.plugin";

	/**
	 * Sets the log tag and debug flag before any other call, so all later logging uses them.
	 */
	protected AnzhiUcenterInner() {
		LogUtils.setTag(AnzhiUcenterInner.TAG);
		LogUtils.setDebugable(isDebugable);
	}

	protected GameCallBack getCallBackInner() {
		return this.mCallBack;
	}

	protected boolean isPluginInValid() {
		return this.isPluginInValid;
	}

	protected Activity getPluginActivity() {
		return mPluginActivity;
	}

	protected void setCpInfoInner(CPInfo info) {
		this.mCpInfo = info;
	}

	protected CPInfo getCpInfoInner() {
		return this.mCpInfo;
	}

	protected void setPluginActivity(Activity activity) {
		this.mPluginActivity = activity;
	}

	/**
	 * Lighter start-up path than initInner: no key or manifest validation, and no callback
	 * afterwards. It only loads the plugin, initializes it and starts PushService.
	 */
	protected void init(Context context, final Handler handler) {
		this.mApplicationContext = context.getApplicationContext();
		mPluginMgr = PluginManager.getInstance(mApplicationContext);
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initPluginLog();
				// Skips loading when the manager already holds the plugin, so repeated calls do
				// not reload it.
				if (!mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
					if (loadPlugin()) {
						invoke("pluginInit", null, null);
						startPushService();
					}
				}
			}
		});
	}

	/**
	 * Queued behind any pending load. The plugin receives this outer instance and the caller's
	 * handler.
	 */
	protected void startPush(final Handler handler) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				invoke("startPush", new Class[] {Object.class, Handler.class},
						new Object[] {AnzhiUcenterInner.this, handler});
				
			}
		});
	}

	/**
	 * Forces a reload, then re-sends the key, secret and game activity before opening the login
	 * screen. mCpInfo must already be set by initInner; otherwise getAppKey throws on the worker
	 * thread before invoke is reached.
	 */
	@BySDKLibInvoke
	@Deprecated
	private void doloadPlugin() {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (mPluginMgr != null) {
					mPluginMgr.setReloadPlugin(PLUGIN_PKG_NAME);
				}
				loadPlugin();
				invoke("setAppKey", new Class[] { String.class},
						new Object[] { mCpInfo.getAppKey() });
				invoke("setAppSecret", new Class[] { String.class},
						new Object[] { mCpInfo.getSecret() });
				invoke("setGameActivity", new Class[] { Activity.class},
						new Object[] { mGameActivity });
				mReloadPluginLoginRunnable.run();
			}
		});
	}

	/**
	 * A plugin loaded by a previous manager gets doLasttimeTask before the manager is replaced.
	 * setReloadPlugin then marks the plugin so the next loadPlugin loads it afresh.
	 */
	protected void initPluginManager(Context context) {
		if (mPluginMgr != null) {
			invoke("doLasttimeTask", new Class[] { Context.class },
					new Object[] { context });
		}
		mPluginMgr = PluginManager.getInstance(context);
		mPluginMgr.setReloadPlugin(PLUGIN_PKG_NAME);
	}

	/**
	 * Forwarded only when the plugin is loaded; otherwise the string is dropped silently.
	 */
	public void subGameInfoInner(String st) {
		if (mPluginMgr != null && mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			invoke("subGameInfo", new Class[] { String.class },
					new Object[] { st });
		}
	}

	protected void initInner(final Activity activity, CPInfo info,
			final GameCallBack callBack, final Runnable finishCheckLogin) {

		// Clears an invalid verdict left over from an earlier start-up.
		isPluginInValid = false;
		mGameActivity = activity;
		// 注册广播
		this.registerReceiver(activity.getApplicationContext());

		mCpInfo = info;
		mCallBack = callBack;
		mApplicationContext = activity.getApplicationContext();
		// 初始化插件管理类
		initPluginManager(mApplicationContext);

		// These checks throw on the caller's thread before any background work is queued. The
		// receiver registration and plugin manager setup above have already happened by the time
		// they throw.
		if (TextUtils.isEmpty(info.getAppKey())) {
			throw new NullPointerException("Err1:APP_KEY is empty!");
		}
		if (TextUtils.isEmpty(info.getSecret())) {
			throw new NullPointerException("Err2:APP_SECRET is empty!");
		}

		ActivityInfo actInfo = null;
		String ver = null;
		try {
			// AgencyActivity must be declared in the host manifest under exactly this class name.
			// A lookup failure is rethrown as Err3.
			actInfo = mApplicationContext.getPackageManager().getActivityInfo(
					new ComponentName(mApplicationContext.getPackageName(),
							"com.priravan.sdk.middle.manage.AgencyActivity"),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new NullPointerException(
					"Err3:not found AgencyActivity from AndroidManifest.xml");
		}

		// Any launch mode other than singleTask is rejected with Err4.
		if (actInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
			throw new RuntimeException("Err4:AgencyActivity launchmode is not SINGLE_TASK!!");
		}

		if (actInfo.applicationInfo.metaData == null) {
			throw new NullPointerException("Err5:AndroidManifest.xml no found meta-data");
		}

		// The version is read from the application's meta-data, not the activity's. String.valueOf
		// turns a missing key into "null", which fails the equality check below with Err6.
		Object value = actInfo.applicationInfo.metaData
				.get("ANZHIUSERCENTE_VERSIONS");
		Log.i(TAG, "Game use sdk jar ver: " + value);
		ver = String.valueOf(value);

		if (!"4.0.3".equals(ver)) {
			throw new RuntimeException(
					"Err6:<meta_data> ver not match!!please set <meta_data android:name=\"ANZHIUSERCENTE_VERSIONS\"> value is:4.0.3");
		}
		// Only logs warnings and never throws, so start-up continues either way.
		checkUncaughtException(mApplicationContext);

		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initPluginLog();
				if (loadPlugin()) {
					PackageInfo pi = null;
					try {
						// If reading the archive throws, the plugin file is deleted and start-up
						// stops here. In that case neither callBack nor finishCheckLogin is
						// called.
						pi = mApplicationContext.getPackageManager().getPackageArchiveInfo(
								mPluginMgr.getPluginPath(AnzhiUcenterInner.PLUGIN_PKG_NAME),
								PackageManager.GET_META_DATA);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						// 出错
						mPluginMgr.delPluginFile(AnzhiUcenterInner.PLUGIN_PKG_NAME);
						return;
					}
					// Checked only on SDK_INT above 8 and only when the archive has meta-data.
					// Bundle.getInt returns 0 for a missing key, so a plugin without support_ver
					// is deleted and Err7 is thrown. That exception ends the worker task, not the
					// caller.
					if (Build.VERSION.SDK_INT > 8) {
						if (pi != null && pi.applicationInfo != null) {
							Log.i(TAG, "current plugin ver: " + pi.versionCode);
							Bundle meta = pi.applicationInfo.metaData;
							if (meta != null) {
								int supportVer = meta.getInt("support_ver");
								Log.i(TAG, "current plugin support_ver: " + supportVer);
								if (supportVer != 1) {
									boolean isDel = mPluginMgr.delPluginFile(PLUGIN_PKG_NAME);
									Log.w(TAG, "当前游戏所用JAR包兼容版本号与插件不统一!! delOk= " + isDel);
									throw new RuntimeException("Err7:current sdk ver is error!!");
								}
							}
						}
					}
					// Configuration goes in this order before pluginInit. The jar version code
					// 4003 and name "4.0.3" correspond to the manifest version required above.
					invoke("setAppKey", new Class[] { String.class },
							new Object[] { mCpInfo.getAppKey() });
					invoke("setAppSecret", new Class[] { String.class },
							new Object[] { mCpInfo.getSecret() });
					invoke("setJarVersionCode", new Class[] { int.class },
							new Object[] { 4003 });
					invoke("setJarVersionName", new Class[] { String.class },
							new Object[] { "4.0.3" });
					invoke("pluginInit", null, null);

					// The digest check runs on its own thread, so start-up continues without
					// waiting for its verdict.
					if(!isDebugable) {
						//检查插件的MD5是否合法
						checkPluginValid();
					}
					
					startPushService();

					submitException();

					//后台启动一些任务，如检查更新等
					backgroundTask(activity.getApplicationContext());

					// Both the callback and finishCheckLogin run on the pool thread, not the UI
					// thread.
					callBack.callBack(3, null);

					finishCheckLogin.run();
				}
			}
		});

	}

	/**
	 * Runs on a fresh thread outside the single worker, so queued pop and login tasks are not held
	 * behind these network checks.
	 */
	private void backgroundTask(final Context context) {
		new Thread(){
			@Override
			public void run() {
				//先启动检查游戏更新，否则检查插件更新
				Boolean hasGameUpdate = invoke("checkUpdate", new Class<?>[] {Context.class, Boolean.class}, new Object[] { context, true });
				// When a game update exists, the plugin update check is deferred onto mDialogs. It
				// runs only when startNextDialog is later called.
				if (hasGameUpdate != null && hasGameUpdate) {
					invoke("setReqOtherActivity", new Class[] { boolean.class }, new Object[] { true });
					mDialogs.push(new Runnable() {
						@Override
						public void run() {
							checkPluginUpdate();
						}
					});
				} else {
					// checkPluginUpdate returns 1 on failure. A code of 3, or 2 while on a mobile
					// connection, sets setReqOtherActivity; anything else, for example 2 on Wi-Fi,
					// shows the notice before login.
					int code = checkPluginUpdate();
					if (code == 3
							|| (code == 2 && Connectivity.getInstance(context)
									.isMobileConnected())) {
						invoke("setReqOtherActivity", new Class[] { boolean.class }, new Object[] { true });
					} else {
						invoke("showNoticeBeforeLogin", new Class<?>[] {Context.class}, new Object[] { context });
					}
				}
			}
		}.start();
	}
	
    /**
     * Pops the newest deferred action and runs it on a new thread. An empty stack does nothing,
     * and an EmptyStackException from a concurrent pop is swallowed.
     */
    @BySDKLibInvoke
    private void startNextDialog() {
    	if(!mDialogs.isEmpty()) {
    		try {
	        	final Runnable run = mDialogs.pop();
	        	if(run != null) {
		        	new Thread() {
		        		@Override
		        		public void run() {
		        			run.run();
		        		}
		        	}.start();
	        	}
    		} catch (Exception ignored) {}
    	}
    }
    
    /**
     * Drops all pending deferred actions, including a deferred plugin update check.
     */
    @BySDKLibInvoke
    private void clearAllNextDialog() {
    	if(mDialogs != null) {
    		mDialogs.clear();
    	}
    }

	/**
	 * Returns at once when the application class is AnzhiGameApplication. Otherwise it inspects
	 * the default uncaught handler; a missing handler or one whose class name contains
	 * "os.RuntimeInit" only produces a warning.
	 */
	private void checkUncaughtException(Context context) {
		if (context != null && context.getApplicationInfo() != null) {
			String appClazz = context.getApplicationInfo().className;
			if (appClazz == null || "".equals(appClazz)) {
				Log.w(TAG, "", new RuntimeException(
						"no application name, please set android:name=\"com.priravan.sdk.middle.manage.AnzhiGameApplication\""));
			} else if ("com.priravan.sdk.middle.manage.AnzhiGameApplication".equals(appClazz)) {
				//使用了安智的AnzhiGameApplication类
				return;
			}

			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			if (handler == null || handler.getClass().getName().contains("os.RuntimeInit")) {
				//用户没有设置UncaughtExceptionHandler
				Log.w(
						TAG,
						"",
						new RuntimeException(
								"Application类中onCreate()方法中未调用  Thread.setDefaultUncaughtExceptionHandler(new AnzhiSDKExceptionHandler(this))"));
			} else if(handler != null) {
				Log.i(TAG, "UncaughtExceptionHandler:" + handler.getClass().getName());
			}
			
		}
	}

	/**
	 * Reads the first line of a hidden file on external storage; a digest match sets isLogOn. Any
	 * read or digest failure is swallowed, and isLogOn is never reset to false here.
	 */
	private void initPluginLog() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File loggerFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/usercenter/.l");
			if (loggerFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(loggerFile);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String rl = br.readLine();
					if (STR_MD5.equals(MD5.encodeToString(rl))) {
						isLogOn = true;
					}
					br.close();
					LogUtils.setDebugable(isLogOn);
				} catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Stores the activity for the pop runnables and, if the plugin is loaded, gives it to the
	 * plugin. The text link is queued only when the add-pop task is queued too.
	 */
	protected void addPopInner(final Activity activity) {
		if(activity == null || activity.isFinishing()) {
			return;
		}
		mGameActivity = activity;

		if (mPluginMgr != null && mPluginMgr.isContainer(PLUGIN_PKG_NAME)) {
			invoke("setGameActivity", new Class[] { Activity.class },
					new Object[] { mGameActivity });
		}
		
		// A request that arrives while the same runnable is already executing is not in the queue,
		// so it is queued again.
		if (!mThreadPool.getQueue().contains(mAddPopRunnable)
				&& mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			mThreadPool.execute(mAddPopRunnable);
			initTextLink();
		}
	}

	private void initTextLink() {
		if (mGameActivity != null && !mGameActivity.isFinishing()) {
            if (!mThreadPool.getQueue().contains(mShowTextLinkRunnable)) {
                mThreadPool.execute(mShowTextLinkRunnable);
            }
        }
	}

	/**
	 * The activity argument is only checked for null or finishing. The queued runnables act on
	 * mGameActivity, which addPopInner or loginInner set earlier.
	 */
	protected void setPopVisibleInner(Activity activity, boolean isVisible) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (isVisible) {
			if (!mThreadPool.getQueue().contains(mShowPopRunnable)) {
				mThreadPool.execute(mShowPopRunnable);
			}
		} else {
			if (!mThreadPool.getQueue().contains(mHidePopRunnable)) {
				mThreadPool.execute(mHidePopRunnable);
			}
		}
	}

	/**
	 * Follows the same activity rule as setPopVisibleInner: only the argument is checked, and the
	 * runnable uses mGameActivity.
	 */
	protected void removePopInner(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (!mThreadPool.getQueue().contains(mRemovePopRunnable)) {
			mThreadPool.execute(mRemovePopRunnable);
		}
	}

	/**
	 * Runs synchronously on the caller's thread, not on the pool.
	 */
	protected void exitGameInner(Activity activity) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("outGame", new Class[] { Activity.class },
					new Object[] { activity });
		}
	}

	/**
	 * A null activity is ignored entirely. Login is queued only when the plugin is loaded and no
	 * login is already waiting.
	 */
	protected void loginInner(Activity activity) {
		if (activity != null) {
			mGameActivity = activity;
			if (mPluginMgr != null
					&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
				invoke("setGameActivity", new Class[] { Activity.class },
						new Object[] { mGameActivity });
			}
			if (!mThreadPool.getQueue().contains(mLoginRunnable)
					&& mPluginMgr != null
					&& mPluginMgr
							.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
				mThreadPool.execute(mLoginRunnable);
			}
		}
	}

	/**
	 * Queued without checking that the plugin is loaded. If it is not, invoke just logs and
	 * returns null.
	 */
	protected void logoutInner() {
		if (!mThreadPool.getQueue().contains(mLogoutRunnable)) {
			mThreadPool.execute(mLogoutRunnable);
		}
	}

	/**
	 * Package events are forwarded synchronously, and only while the plugin is loaded.
	 */
	protected void onPackageAdded(Context context, String pkgName,
			boolean isUpgrade) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("onPackageAdded", new Class[] { Context.class,
					String.class, boolean.class }, new Object[] { context,
					pkgName, isUpgrade });
		}
	}

	/**
	 * Same rule as onPackageAdded: synchronous, and only while the plugin is loaded.
	 */
	protected void onPackageRemove(Context context, String pkgName,
			boolean isUpgrade) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("onPackageRemove", new Class[] { Context.class,
					String.class, boolean.class }, new Object[] { context,
					pkgName, isUpgrade });
		}
	}

	/**
	 * Forwarded synchronously on the caller's thread while the plugin is loaded.
	 */
	protected void resumeAllDownload(Context context) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("resumeAllDownload", new Class[] { Context.class },
					new Object[] { context });
		}
	}

	/**
	 * Forwarded synchronously on the caller's thread while the plugin is loaded.
	 */
	protected void pauseAllDownload(Context context) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("pauseAllDownload", new Class[] { Context.class },
					new Object[] { context });
		}
	}

	/**
	 * The plugin method called is named onCancelNotiId, not cancelNotiId.
	 */
	protected void cancelNotiId(int code) {
		if (mPluginMgr != null
				&& mPluginMgr.isContainer(AnzhiUcenterInner.PLUGIN_PKG_NAME)) {
			invoke("onCancelNotiId", new Class[] { int.class },
					new Object[] { code });
		}
	}

	/**
	 * Starts from the application context, which needs FLAG_ACTIVITY_NEW_TASK. mApplicationContext
	 * must already be set by init or initInner.
	 */
	protected void payInner(String data, String sign) {
		Intent intent = new Intent(mApplicationContext, AgencyActivity.class);
		intent.putExtra("EXTRA_SWITCH", true);
		intent.putExtra("EXTRA_SWITCH_ACTIVITY", "PAY_ACTIVITY");
		intent.putExtra("PAY_DATA", data);
		intent.putExtra("PAY_KEY", sign);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mApplicationContext.startActivity(intent);
	}

	/**
	 * EXTRA_RESET is always sent as true.
	 */
	private void startPushService() {
		Intent service = new Intent(mApplicationContext,PushService.class);
		service.putExtra("EXTRA_RESET", true);
		mApplicationContext.startService(service);
	}

	/**
	 * The callback accepts any local support version; initInner checks support_ver separately. The
	 * three invokes below run even when loading failed, in which case they only log errors.
	 */
	protected boolean loadPlugin() {
		OnPluginLoadCallback callback = new OnPluginLoadCallback() {
			@Override
			public String getLocalPluginFileName() {
				return "azuc_usercenter";
			}

			@Override
			public boolean isDebugMode() {
				return false;
			}

			@Override
			public boolean checkLocalPluginSupportVer(PackageInfo packageInfo) {
				return true;
			}
		};

		boolean loaded = mPluginMgr.loadPlugin(PLUGIN_PKG_NAME, callback, null);
		invoke("setInvokeReceiver", new Class[] { Object.class },
				new Object[] { this });
		invoke("setDebugable", new Class[] { boolean.class },
				new Object[] { isDebugable ? isDebugable : isLogOn });
		invoke("initNotification", null, null);
		return loaded;
	}

	/**
	 * Only an AnzhiSDKExceptionHandler is handled. Logs of up to 4096 characters are sent on any
	 * connection; longer ones only on Wi-Fi. For example, 5000 characters on mobile leaves code at
	 * 0, so the file is kept for a later start. The file is deleted only on code 200.
	 */
	private void submitException() {
		new Thread() {
			@Override
			public void run() {
				Thread.UncaughtExceptionHandler handler = Thread
						.getDefaultUncaughtExceptionHandler();
				if (handler instanceof AnzhiSDKExceptionHandler) {
					String errorInfo = ((AnzhiSDKExceptionHandler) handler)
							.getExceptionLog();
					if (!StringUtils.isEmpty(errorInfo)) {
						int code = 0;
						if (errorInfo.length() <= 4096) {
							code = new ExceptionProtocol(
									mApplicationContext, errorInfo).request();
						} else if (Connectivity.getInstance(
								mApplicationContext).isWifiConnected()) {
							code = new ExceptionProtocol(
									mApplicationContext, errorInfo).request();
						}
						if (code == 200) {
							((AnzhiSDKExceptionHandler) handler)
									.deleteExceptionFile();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * An unreadable archive gives version -1 and a null digest. The method returns 1 for a null
	 * server code or any exception; otherwise it returns the server code.
	 */
	private int checkPluginUpdate() {
		try {
			PackageManager manager = mApplicationContext.getPackageManager();
			PackageInfo info = manager.getPackageArchiveInfo(
					mPluginMgr.getPluginPath(PLUGIN_PKG_NAME), 0);
			int versionCode = -1;
			String md5 = null;
			if (info != null) {
				versionCode = info.versionCode;
				File file = new File(
						mPluginMgr.getPluginPath(PLUGIN_PKG_NAME));
				md5 = MD5.encodeToString(file);
				Log.i(TAG, "local plugin version code=" + versionCode
						+ ", md5=" + md5);
			}

			PluginUpdate update = new PluginUpdate(mApplicationContext,
					4003, PLUGIN_PKG_NAME,
					versionCode, md5);
			Integer code = update.checkPluginUpdate();
			Log.i(TAG, "check plugin update : " + code);
			// Compared with null before the unboxing comparison against 0, which would otherwise
			// throw.
			if (code == null) {
				return 1;
			} else if (code == 0
					&& update.getUpdateInfo() != null
					&& update.getUpdateInfo().isForceUpdate()) {// 强制更新
				if (mGameActivity != null && !mGameActivity.isFinishing()) {
					mGameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mApplicationContext,
									"游戏用户中心更新完毕，请重新启动该游戏",
									Toast.LENGTH_LONG).show();
						}
					});
				}
				try {
					// Waits 2000 ms on this background thread between the toast and finishing the
					// plugin activity.
					Thread.sleep(2000);
				} catch (InterruptedException ignored) {
				}
				Activity activity = invoke("getActivity", null, null);
				if (activity != null) {
					activity.finish();
				}
				// The host receives callback code 4 with the JSON {"killSelf":true}. This path
				// still returns the code 0.
				JSONObject object = new JSONObject();
				object.put("killSelf", true);
				mCallBack.callBack(
						4,
						object.toString());
			}
			return code;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return 1;
	}

	/**
	 * Without a readable archive the digest is null and no request is made. Only a 200 response
	 * with an explicit false marks the plugin invalid, reports it, records it through the
	 * exception handler and deletes the file. Any other response leaves everything unchanged.
	 */
	private void checkPluginValid() {
		
		new Thread() {
			@Override
			public void run() {
				try {
					PackageManager manager = mApplicationContext.getPackageManager();
					PackageInfo info = manager.getPackageArchiveInfo(mPluginMgr.getPluginPath(PLUGIN_PKG_NAME), 0);
					int versionCode = -1;
					String md5 = null;
					if (info != null) {
						versionCode = info.versionCode;
						File file = new File(mPluginMgr.getPluginPath(PLUGIN_PKG_NAME));
						md5 = MD5.encodeToString(file);
						Log.i(TAG, "local plugin version code=" + versionCode + ", md5=" + md5);
					}
					if(md5 == null) {
						return ;
					}
					CheckValidProtocol protocol = new CheckValidProtocol(mApplicationContext,
							4003, versionCode, md5, ""+System.currentTimeMillis());
					int code = protocol.request();
					Boolean isValid = protocol.getData();
					//不合法
					if (code == 200 && isValid != null && !isValid) {
						isPluginInValid = true;
						Log.e(TAG, "Plugin md5 is invalid!!, MD5=" + md5);
						//提交违规信息
	                    new SubmitPluginCheckStateProtocol(mApplicationContext,
	                            4003, versionCode, md5, 0, null, -2).request();
						new AnzhiSDKExceptionHandler(mApplicationContext).handleException(
								new Exception("Plugin md5 is invalid!!! md5=" + md5 + "\n"),
								false);
						PluginManager.getInstance(mApplicationContext).delPluginFile(PLUGIN_PKG_NAME);
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}.start();
	}
	/**
	 * A package with no launch intent makes setAction throw, so the method returns false. The
	 * launcher-category fallback runs only when a launch intent existed but starting it threw.
	 */
	@SuppressWarnings({ "unused" })
	private boolean startActivityForBackupLauncher(String pkg) {
		boolean result = false;
		try {
			Intent launcher = mApplicationContext.getPackageManager()
				    .getLaunchIntentForPackage(pkg);
			try {
				launcher.setAction(Intent.ACTION_MAIN);
				launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launcher.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mApplicationContext.startActivity(launcher);
				result = true;
			} catch (Exception e) {
				LogUtils.e(e);
				if (launcher != null) {
				    Intent intent = new Intent(Intent.ACTION_MAIN);
				    intent.addCategory(Intent.CATEGORY_LAUNCHER);
				    intent.setPackage(pkg);
				    List<ResolveInfo> launchables = mApplicationContext.getPackageManager().queryIntentActivities(intent, 0);
				    if (launchables.size() > 0) {
				        ResolveInfo info = launchables.get(0);
				        if (info != null) {
				            ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				            intent.setComponent(name);
				            intent.setAction(Intent.ACTION_MAIN);
				            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				            mApplicationContext.startActivity(intent);
				            result = true;
				        } 
				    }
				}
			}
			
			Log.i(TAG, "startActivityForBackupLauncher " + pkg + " ok=" + result);
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return result;
	}

	/**
	 * mReceiver is assigned before registration, so a failed registration is not retried on later
	 * calls. Package broadcasts match only with the "package" data scheme, so connectivity changes
	 * need their own filter.
	 */
	protected void registerReceiver(Context context) {
		if (mReceiver == null) {
			try {
				mReceiver = new AnzhiReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);//安装了新的应用
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);//删除了某个包应用
				filter.addDataScheme("package");
				context.registerReceiver(mReceiver, filter);
				IntentFilter filter2 = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(mReceiver, filter2);
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	/**
	 * 通过反射调用插件类中的方法
	 * 
	 * @param name
	 *            方法名称
	 * @return 方法的返回值，调用失败时为null
	 */
	@SuppressWarnings("unchecked")
	public <T> T invoke(String name, Class<?>[] paramsCls, Object[] params) {
		// The method is looked up on the loader class but called on the plugin instance. Because
		// the cast to T is unchecked, a wrong result type fails at the caller's assignment,
		// outside this catch. A null mPluginMgr throws here and is caught.
		try {
			Method method = getMethod(
					mPluginMgr.getPluginLoaderClass(PLUGIN_PKG_NAME), name,
					paramsCls);
			if (method != null) {
				method.setAccessible(true);
				return (T) method.invoke(mPluginMgr
						.getPluginInstance(PLUGIN_PKG_NAME), params);
			} else {
				Log.e(TAG, "***************** invoke plugin error ******************");
				Log.e(TAG, "invoke plugin method: " + name + " is not found!");
				Log.e(TAG, "********************************************************");
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return null;
	}

	/**
	 * Tries a declared method of any visibility, then a public or inherited one, then recurses
	 * into the superclass, returning null after Object. Parameter types must match exactly, so
	 * int.class and Integer.class differ; null means no parameters.
	 */
	protected Method getMethod(Class<?> cls, String name,
			Class<?>[] parameterTypes) {
		if (cls == null) {
			return null;
		}
		try {
			return cls.getDeclaredMethod(name, parameterTypes);
		} catch (Exception e) {
			try {
				return cls.getMethod(name, parameterTypes);
			} catch (Exception ex) {
				if (cls.getSuperclass() == null) {
					return null;
				} else {
					return getMethod(cls.getSuperclass(), name, parameterTypes);
				}
			}
		}
	}


	/**
	 * Builds an AssetManager reflectively and adds the APK path to it. It then creates Resources
	 * with the given context's display metrics and configuration, finding the constructor through
	 * their runtime classes. Any reflection failure propagates to the caller.
	 */
	private Resources getAPKResources(String path, Context activity)
			throws Exception {
		String PATH_AssetManager = "android.content.res.AssetManager";
		Class<?> assetMagCls = Class.forName(PATH_AssetManager);
		Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
		Object assetMag = assetMagCt.newInstance((Object[]) null);
		Class<?>[] typeArgs = new Class[1];
		typeArgs[0] = String.class;
		Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
				"addAssetPath", typeArgs);
		Object[] valueArgs = new Object[1];
		valueArgs[0] = path;
		assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
		@SuppressWarnings("rawtypes")
        Class<Resources> c = Resources.class;
		Resources res = activity.getResources();
		typeArgs = new Class[3];
		typeArgs[0] = assetMag.getClass();
		typeArgs[1] = res.getDisplayMetrics().getClass();
		typeArgs[2] = res.getConfiguration().getClass();
		@SuppressWarnings("unchecked")
        Constructor<Resources> resCt = c.getConstructor(typeArgs);
		valueArgs = new Object[3];
		valueArgs[0] = assetMag;
		valueArgs[1] = res.getDisplayMetrics();
		valueArgs[2] = res.getConfiguration();
		Resources apkResources = resCt.newInstance(valueArgs);
		return apkResources;
	}
}
