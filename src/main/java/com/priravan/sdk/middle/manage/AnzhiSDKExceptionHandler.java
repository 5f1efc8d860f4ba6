/*
 * Acts as the uncaught-exception handler: it appends a timestamped stack trace to one log file
 * under the app's files directory. It then passes the crash on to the handler that was installed
 * before. handleException can also log caught errors, getExceptionLog reads the whole file back,
 * and deleteExceptionFile removes it. The three file methods are synchronized on the handler, so
 * writes and reads don't interleave.
 */
package com.priravan.sdk.middle.manage;

import android.content.Context;

import com.priravan.sdk.middle.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes uncaught exceptions to a log file that the SDK sends to the channel's server on the
 * next start, then hands the exception on to the handler that was there before.
 */
public class AnzhiSDKExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final File mLogFile;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public AnzhiSDKExceptionHandler(Context context) {
		mLogFile = new File(context.getApplicationContext().getFilesDir(), "anzhi_exception.log");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// If the current default is already one of these handlers, its saved predecessor is taken
		// instead, so a second instance does not chain to the first and log each crash twice.
		mDefaultHandler = handler instanceof AnzhiSDKExceptionHandler
				? ((AnzhiSDKExceptionHandler) handler).mDefaultHandler : handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is written before delegating, since the previous handler may end the process.
		handleException(ex, true);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	public synchronized boolean handleException(Throwable ex, boolean crash) {
		if (ex == null) {
			return false;
		}
		try {
			// Append mode: each entry is a line of "crash " or "error " plus epoch milliseconds,
			// followed by the stack trace.
			PrintWriter writer = new PrintWriter(new FileWriter(mLogFile, true));
			writer.println((crash ? "crash " : "error ") + System.currentTimeMillis());
			ex.printStackTrace(writer);
			writer.close();
			return true;
		} catch (Exception e) {
			LogUtils.e(e);
			return false;
		}
	}

	public synchronized String getExceptionLog() {
		// Null when nothing has been logged yet, or after deleteExceptionFile.
		if (!mLogFile.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(mLogFile);
			// The buffer is sized to the file's current length and filled by repeated reads,
			// because one read may return fewer bytes.
			byte[] data = new byte[(int) mLogFile.length()];
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		}
	}

	public synchronized void deleteExceptionFile() {
		mLogFile.delete();
	}
}
