/*
 * Starts the app from the launcher intent in its manifest and gives the module tests their shared
 * helpers: a resumed activity, the host's single React context, and a poll for events sent to
 * JavaScript. Its own test checks that both modules are registered under their JavaScript names,
 * that the started activity is the context's current one, and that each module's multiply resolves
 * its promise.
 */
package com.ralsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melteto.AaWireguardModule;
import com.telsator.AliakhgarOpenvpnModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a device does: the launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  public static Activity start() throws ClassNotFoundException {
    // The package manager answers with the intent for the activity the manifest marks as launcher.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // setup() takes the activity through create, start and resume, so ReactActivity.onCreate
    // registers it on the context.
    return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
        .asSubclass(Activity.class), launch).setup().get();
  }

  public static ReactApplicationContext reactContext() {
    // The host builds its context on first use and returns the same one afterwards, so every
    // caller shares its modules and jsCalls.
    return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
        .getReactContext();
  }

  /** Waits up to five seconds for JavaScript to receive the event. */
  public static void awaitJsEvent(String name, Object data) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      for (Object[] call : reactContext().jsCalls) {
        // Arrays.equals compares the name and the data with equals, so a Map payload matches by
        // its entries, whatever its class.
        if (Arrays.equals(call, new Object[] {name, data})) {
          return;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no event " + name + " " + data + " in " + reactContext().jsCalls);
  }

  @Test
  public void startsMainActivityWithBothModules() throws Exception {
    Activity activity = start();
    ReactApplicationContext context = reactContext();
    assertEquals("AaWireguard", context.getNativeModule(AaWireguardModule.class).getName());
    assertEquals("AliakhgarOpenvpn",
        context.getNativeModule(AliakhgarOpenvpnModule.class).getName());
    assertSame(activity, context.getCurrentActivity());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The root view shows the main component's name, since no JavaScript bundle runs.
    assertEquals("ralsavik", ((TextView) content.getChildAt(0)).getText().toString());

    PromiseImpl wireguard = new PromiseImpl();
    PromiseImpl openvpn = new PromiseImpl();
    context.getNativeModule(AaWireguardModule.class).multiply(6, 7, wireguard);
    context.getNativeModule(AliakhgarOpenvpnModule.class).multiply(3, 5, openvpn);
    assertEquals(42, wireguard.value);
    assertEquals(15, openvpn.value);
  }
}
