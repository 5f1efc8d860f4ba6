// Stand-in for the maker's HTTP client (com.kryptanium.net): POSTs form fields (multipart with files) or GETs a URL on a background thread, and answers the body's bytes on the main thread.
package com.kryptanium.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class KTNetRequest {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "KTNetRequest");
		thread.setDaemon(true);
		return thread;
	});
	private static final AtomicInteger IDS = new AtomicInteger();
	private static final String BOUNDARY = "----KTNetRequestBoundary";

	public final int id = IDS.incrementAndGet();
	private final String url;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private volatile boolean cancelled;

	public KTNetRequest(String url) {
		this.url = url;
	}

	/** A null value is not sent. */
	public KTNetRequest addField(String name, String value) {
		if (value != null) {
			fields.put(name, value);
		}
		return this;
	}

	public KTNetRequest addFile(String name, byte[] data) {
		if (data != null) {
			files.put(name, data);
		}
		return this;
	}

	/** Sends the request and returns its id; the listener hears the body's bytes or the IOException. */
	public int start(final KTNetRequestAdapter listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			byte[] body = null;
			IOException failure = null;
			try {
				body = send(main, listener);
			} catch (IOException e) {
				failure = e;
			}
			final byte[] result = body;
			final IOException error = failure;
			main.post(() -> {
				if (!cancelled) {
					listener.onNetRequestComplete(KTNetRequest.this, error == null, result, error);
				}
			});
		});
		return id;
	}

	/** The request's run in the background; cancelling it drops its answer. */
	public KTNetRequest getTask() {
		return this;
	}

	public void cancel() {
		cancelled = true;
	}

	private byte[] send(Handler main, final KTNetRequestAdapter listener) throws IOException {
		int written = 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (!fields.isEmpty() || !files.isEmpty()) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
						+ "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
						+ "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				out.write(file.getValue());
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			OutputStream stream = conn.getOutputStream();
			out.writeTo(stream);
			stream.close();
			written = out.size();
		}
		if (conn.getResponseCode() != 200) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			data.write(buffer, 0, n);
		}
		in.close();
		final int sent = written;
		final int read = data.size();
		main.post(() -> {
			if (!cancelled) {
				listener.onNetRequestProgress(KTNetRequest.this, sent, sent, read, read);
			}
		});
		return data.toByteArray();
	}
}
