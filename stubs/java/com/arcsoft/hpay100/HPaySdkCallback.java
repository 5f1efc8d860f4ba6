// Stand-in for the HPay payment SDK: where its result is delivered.
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
	void payResult(HPaySdkResult result);
}
