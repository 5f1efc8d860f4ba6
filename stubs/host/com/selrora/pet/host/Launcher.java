// Stand-in for the device's launcher, for the start command (mvn -Pstart test): starts the server stand-in, launches the game, prints what the screen shows and writes target/screen.png, then opens the community window as the game does and writes target/community.png.
package com.selrora.pet.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Device.launch();
		Activity top = Device.top();
		System.out.println("=== screen: " + top.getClass().getName());
		System.out.println(Device.texts(top.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("=== dialog: " + Device.texts(dialog.getWindow().getDecorView()));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
		}
		shot(top, "target/screen.png");

		PageUtils.showNotificationPage();
		Device.settle();
		System.out.println("=== community window: " + Device.texts(PageHolder.getContainerView()));
		shot(top, "target/community.png");
	}

	/** Draws the activities and the shown dialogs into one picture. */
	private static void shot(Activity top, String file) throws Exception {
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < Device.stack.size(); i++) {
			Device.stack.get(i).get().getWindow().getDecorView().draw(canvas);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.getWindow().getDecorView().draw(canvas);
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== wrote " + file);
	}
}
