package com.syvanex.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syvanex.stub.TunerDevice;
import com.syvanex.stub.TvProvider;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The app's start: launches App in its host, Robolectric, with a tuner device stand-in on 127.0.0.1, and prints what
 * the screen holds. Not part of the default test run; run it with {@code mvn -q test -Dtest=StartApp}.
 * {@code -Dstart.devices=0} starts it with no device on the network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.setProperty("syvanex.ssdp.group", "127.0.0.1");
        TunerDevice device = new TunerDevice(0x1012ABCD, "start-auth")
                .channel("5.1", "KFIVE", "8vsb", true)
                .channel("7.1", "KSEVEN", "qam256", false)
                .start();
        if (Integer.getInteger("start.devices", 1) > 0) {
            TunerDevice.publish(device);
        }
        TvProvider.register();

        // What Android sets up before the launcher starts the app: the install-time permissions and a Wi-Fi network.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        App activity = Robolectric.buildActivity(App.class).setup().get();
        // Discovery runs on its own thread and posts the player screen, or a dialog, back to the main thread.
        for (int i = 0; i < 1000 && activity.viewUi == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        } else if (activity.viewUi != null) {
            // The host hands the laid-out video surface to the app, which sets up the player and loads the page.
            Surface surface = new Surface(new SurfaceTexture(false));
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            System.out.println("Page loaded: " + shadowOf(activity.viewUi).getLastLoadedUrl());

            // The page asks the bridge object "external" for the devices, as its script does.
            Object external = shadowOf(activity.viewUi).getJavascriptInterface("external");
            call(external, "RegisterDiscoverAsync", "discover");
            call(external, "DiscoverAsync");
            for (int i = 0; i < 500 && !String.valueOf(shadowOf(activity.viewUi).getLastEvaluatedJavascript()).contains("'discover'"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("Devices found: " + shadowOf(activity.viewUi).getLastEvaluatedJavascript());
        } else {
            System.out.println("Nothing shown yet");
        }
        device.close();
        TunerDevice.publish();
    }

    private static void call(Object external, String name, Object... args) throws Exception {
        for (Method method : external.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(external, args);
                return;
            }
        }
    }
}
