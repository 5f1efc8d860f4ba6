// Stand-in for the channel's plugin loader: an APK cannot be loaded on the JVM, so a plugin's package maps to its stand-in class.
package com.priravan.plugin.loader;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PluginManager {
	private static final Map<String, String> STAND_INS = new HashMap<String, String>();
	static {
		STAND_INS.put("com.priravan.usercenter.plugin", "com.priravan.usercenter.plugin.UserCenterPlugin");
	}

	private static PluginManager sInstance;

	private final Context mContext;
	private final Map<String, Object> mPlugins = new HashMap<String, Object>();
	private final Set<String> mReload = new HashSet<String>();

	private PluginManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PluginManager getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new PluginManager(context);
		}
		return sInstance;
	}

	public synchronized boolean isContainer(String pkg) {
		return mPlugins.containsKey(pkg);
	}

	public String getPluginPath(String pkg) {
		return new File(mContext.getDir("plugins", Context.MODE_PRIVATE), pkg + ".apk").getPath();
	}

	public synchronized void setReloadPlugin(String pkg) {
		mReload.add(pkg);
	}

	public boolean delPluginFile(String pkg) {
		return new File(getPluginPath(pkg)).delete();
	}

	/** Installs the bundled archive when there is none, then creates the plugin's instance. */
	public synchronized boolean loadPlugin(String pkg, OnPluginLoadCallback callback, ClassLoader parent) {
		File file = new File(getPluginPath(pkg));
		if (!file.exists()) {
			try {
				InputStream in = mContext.getAssets().open(callback.getLocalPluginFileName());
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (Exception e) {
				return false;
			}
		}
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
		if (info == null || !callback.checkLocalPluginSupportVer(info)) {
			return false;
		}
		if (mPlugins.containsKey(pkg) && !mReload.remove(pkg)) {
			return true;
		}
		try {
			mPlugins.put(pkg, Class.forName(STAND_INS.get(pkg)).newInstance());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized Class<?> getPluginLoaderClass(String pkg) {
		Object plugin = mPlugins.get(pkg);
		return plugin == null ? null : plugin.getClass();
	}

	public synchronized Object getPluginInstance(String pkg) {
		return mPlugins.get(pkg);
	}
}
