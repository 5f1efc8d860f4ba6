// Stand-in for the channel's user-centre plugin (sign-in and billing service): answers the host's reflective calls with plain screens.
package com.priravan.usercenter.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class UserCenterPlugin {
	private static final String HOST = "com.priravan.sdk.middle.manage.AgencyActivity";

	private String appSecret;
	private Activity host;
	private View root;
	private TextView pop;
	private String account;
	private JSONObject order;

	public void setAppSecret(String secret) {
		appSecret = secret;
	}

	public void setActivity(Activity activity) {
		host = activity;
	}

	public Activity getActivity() {
		return host;
	}

	public void onCreate(Bundle savedInstanceState) {
		String page = host.getIntent().getStringExtra("EXTRA_SWITCH_ACTIVITY");
		LinearLayout layout = new LinearLayout(host);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(32, 32, 32, 32);
		if ("LOGIN_ACTIVITY".equals(page)) {
			buildLogin(layout);
		} else if ("PAY_ACTIVITY".equals(page)) {
			buildPay(layout);
		} else if ("EXITGAME_ACTIVITY".equals(page)) {
			buildExit(layout);
		}
		root = layout;
	}

	public View getRootView() {
		return root;
	}

	private TextView text(ViewGroup parent, String value) {
		TextView view = new TextView(host);
		view.setTextColor(Color.BLACK);
		view.setText(value);
		parent.addView(view);
		return view;
	}

	private Button button(ViewGroup parent, String label, View.OnClickListener listener) {
		Button button = new Button(host);
		button.setText(label);
		button.setOnClickListener(listener);
		parent.addView(button);
		return button;
	}

	private void buildLogin(LinearLayout layout) {
		text(layout, "账号登录");
		final EditText name = new EditText(host);
		name.setHint("账号");
		layout.addView(name);
		final TextView error = text(layout, "请输入账号");
		error.setTextColor(Color.RED);
		error.setVisibility(View.GONE);
		button(layout, "登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = name.getText().toString().trim();
				if (value.length() == 0) {
					error.setVisibility(View.VISIBLE);
					return;
				}
				account = value;
				report(0, "{\"code\":200,\"loginName\":" + JSONObject.quote(value) + "}");
				host.finish();
			}
		});
	}

	private void buildPay(LinearLayout layout) {
		try {
			byte[] keyBytes = new byte[24];
			byte[] given = appSecret.getBytes("UTF-8");
			System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, keyBytes.length));
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
			byte[] plain = cipher.doFinal(Base64.decode(host.getIntent().getStringExtra("PAY_DATA"), Base64.DEFAULT));
			order = new JSONObject(new String(plain, "UTF-8"));
		} catch (Exception e) {
			text(layout, "订单无效");
			return;
		}
		text(layout, order.optString("productName"));
		text(layout, "¥" + order.optInt("amount"));
		String[] names = { "银联", "微信", "QQ钱包", "HPay", "支付宝" };
		final int[] types = { 2, 3, 5, 6, 8 };
		for (int i = 0; i < types.length; i++) {
			final int type = types[i];
			button(layout, names[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject data = new JSONObject(order.toString());
						data.put("orderid", order.optString("cpOrderId"));
						data.put("price", order.optInt("amount"));
						data.put("payname", order.optString("productName"));
						host.getClass().getMethod("pay", int.class, String.class)
								.invoke(host, type, data.toString());
					} catch (Exception e) {
						payFinished(3);
					}
				}
			});
		}
	}

	private void buildExit(LinearLayout layout) {
		text(layout, "确定退出游戏吗？");
		button(layout, "退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.finish();
				report(4, "{\"code\":200}");
			}
		});
		button(layout, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.finish();
			}
		});
	}

	/** Alipay (8) answers its result string, HPay (6) a JSON with RESULT_CODE. */
	public void payResult(int type, String result) {
		int status = 3;
		if (type == 8 && result != null) {
			if (result.contains("resultStatus={9000}")) {
				status = 1;
			} else if (result.contains("resultStatus={6001}")) {
				status = -1;
			}
		} else if (type == 6) {
			int code = 0;
			try {
				code = new JSONObject(result).optInt("RESULT_CODE");
			} catch (Exception ignored) {
			}
			status = code == 1 ? 1 : code == 3 ? -1 : code == 4 ? 2 : 3;
		}
		payFinished(status);
	}

	/** UnionPay answers "pay_result", IPayNow "respCode". */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null || order == null) {
			return;
		}
		String union = data.getStringExtra("pay_result");
		String ipaynow = data.getStringExtra("respCode");
		if ("success".equals(union) || "00".equals(ipaynow)) {
			payFinished(1);
		} else if ("cancel".equals(union) || "02".equals(ipaynow)) {
			payFinished(-1);
		} else {
			payFinished(3);
		}
	}

	private void payFinished(final int status) {
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				report(2, "{\"payStatus\":" + status + ",\"cpOrderId\":"
						+ JSONObject.quote(order.optString("cpOrderId")) + "}");
				host.finish();
			}
		});
	}

	/** Results reach the game through the host's callback. */
	private void report(int type, String data) {
		if (host == null) {
			return;
		}
		try {
			host.getClass().getMethod("callback", int.class, String.class).invoke(host, type, data);
		} catch (Exception ignored) {
		}
	}

	/** What the host passed on about downloads, packages, notifications and push, in order. */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	public void pauseAllDownload(Context context) {
		events.add("pauseAllDownload");
	}

	public void resumeAllDownload(Context context) {
		events.add("resumeAllDownload");
	}

	public void onPackageAdded(Context context, String pkg, boolean upgrade) {
		events.add("onPackageAdded " + pkg + " " + upgrade);
	}

	public void onPackageRemove(Context context, String pkg, boolean upgrade) {
		events.add("onPackageRemove " + pkg + " " + upgrade);
	}

	public void onCancelNotiId(int id) {
		events.add("onCancelNotiId " + id);
	}

	public void startPush(Object owner, Handler handler) {
		events.add("startPush");
	}

	public void logout() {
		account = null;
		report(1, "{\"code\":200}");
	}

	public void outGame(Activity activity) {
		Intent intent = new Intent().setClassName(activity, HOST);
		intent.putExtra("EXTRA_SWITCH", true);
		intent.putExtra("EXTRA_SWITCH_ACTIVITY", "EXITGAME_ACTIVITY");
		activity.startActivity(intent);
	}

	/** The floating user-centre icon on the game screen; tapping it offers logout. */
	public void addPop(final Activity activity, Object owner) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pop != null && pop.getParent() != null) {
					return;
				}
				pop = new TextView(activity);
				pop.setText("用户中心");
				pop.setTextColor(Color.WHITE);
				pop.setBackgroundColor(Color.rgb(255, 128, 0));
				pop.setPadding(16, 16, 16, 16);
				pop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(activity)
								.setTitle(account == null ? "未登录" : account)
								.setPositiveButton("注销", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										logout();
									}
								}).show();
					}
				});
				activity.addContentView(pop, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.START));
			}
		});
	}

	private void setPopVisibility(Activity activity, final int visibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pop != null) {
					pop.setVisibility(visibility);
				}
			}
		});
	}

	public void showPop(Activity activity, Object owner) {
		setPopVisibility(activity, View.VISIBLE);
	}

	public void hidePop(Activity activity, Object owner) {
		setPopVisibility(activity, View.GONE);
	}

	public void removePop(Activity activity, Object owner) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pop != null && pop.getParent() != null) {
					((ViewGroup) pop.getParent()).removeView(pop);
				}
			}
		});
	}
}
