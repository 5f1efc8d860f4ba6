// Stand-in for the maker's HTTP callback (com.kryptanium.net): told on the main thread how a request ended.
package com.kryptanium.net;

public abstract class KTNetRequestAdapter implements KTNetRequestListener {
	/** result is what came back on success; error is why it failed otherwise. */
	public abstract void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);

	/** Told how far the upload and download went, once the answer has been read (before the end). */
	public void onNetRequestProgress(KTNetRequest request, int bytesExpectedToWrite, int bytesWritten,
			int bytesExpectedToRead, int bytesRead) {
	}
}
