package com.elmetia.collection.detail;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.elmetia.core.base.PageHolder;
import com.elmetia.core.base.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final KTNetRequestAdapter IGNORE = new KTNetRequestAdapter() {
        @Override
        public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
        }
    };

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
    }

    @Test
    public void explore() throws Exception {
        LoginManager.registerUser("tom", "pw", null);
        Device.settle();
        ContentApi.createTopic("First", "Hello pets", 0, null, IGNORE);
        ContentApi.createTopic("Second", "Cats and dogs", 0, null, IGNORE);
        Device.settle();
        PageUtils.showNotificationPage();
        Device.settle();
        View root = PageHolder.getContainerView();
        System.out.println("TEXTS " + Device.texts(root));
    }
}
