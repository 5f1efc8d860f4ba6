// Stand-in for the maker's request runner (com.kryptanium.net): runs a request job on the caller's thread.
package com.kryptanium.net;

public final class RequestExecutor {
	private RequestExecutor() {
	}

	public static void execute(Runnable job) {
		job.run();
	}
}
