// Stand-in for the maker's HTTP callback interface (com.kryptanium.net): what KTNetRequestAdapter implements.
package com.kryptanium.net;

public interface KTNetRequestListener {
	void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);
}
