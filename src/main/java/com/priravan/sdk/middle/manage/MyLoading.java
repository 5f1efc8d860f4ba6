package com.priravan.sdk.middle.manage;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** The loading dialog that the WeChat payment shows while it prepares the order. */
public class MyLoading extends Dialog {

	public MyLoading(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog can't be cancelled, so whoever shows it must dismiss it.
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
