// Stand-in for the channel's plugin loader: what the host tells the loader about its bundled plugin.
package com.priravan.plugin.loader;

import android.content.pm.PackageInfo;

public interface OnPluginLoadCallback {
	String getLocalPluginFileName();

	boolean isDebugMode();

	boolean checkLocalPluginSupportVer(PackageInfo packageInfo);
}
