/*
 * Robolectric tests drive AaWireguardModule through GoBackend, which keeps its turned-on devices
 * in a static map keyed by handle. They cover VPN consent, loading configs, bringing the tunnel up
 * and down, adopting a handle, statistics and the notification. Each test takes the module from
 * the React context that MainApplication's host builds. State changes arrive as "WGstateChange"
 * events recorded in that context's jsCalls, so after Connect or Disconnect the tests poll with
 * awaitJsEvent rather than reading the state at once. Every test that brings a tunnel up waits for
 * DOWN before it ends.
 */
package com.melteto;

import static com.ralsavik.StartTest.awaitJsEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.PromiseImpl;
import com.ralsavik.StartTest;

import java.util.Map;

import lib.wireguard.android.backend.GoBackend;
import lib.wireguard.config.BadConfigException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AaWireguardModuleTest {
  /**
   * Map equality compares entries, not classes, so these match any emitted map whose only entry is
   * state=UP (or DOWN).
   */
  private static final Map<String, String> UP = Map.of("state", "UP");
  private static final Map<String, String> DOWN = Map.of("state", "DOWN");
  private AaWireguardModule module;

  @Before
  public void setUp() {
    // A null result makes VpnService.prepare report consent as already given, which
    // GoBackend.setState needs before it turns a device on; tests that set an Intent depend on
    // this reset.
    ShadowVpnService.setPrepareResult(null);
    module = StartTest.reactContext().getNativeModule(AaWireguardModule.class);
  }

  /**
   * Returns the handle under which the backend keeps the new device; GoBackend gives the lowest
   * free handle from 0.
   */
  private int connect() throws Exception {
    module.setConfigFromAssets("wg.conf");
    module.Connect();
    awaitJsEvent("WGstateChange", UP);
    return module.getRestoreHandleKey();
  }

  private void assertVpnServiceStopped() throws InterruptedException {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent stopped;
    // Polls 500 times at 10 ms, about five seconds; if nothing stops, stopped stays null and the
    // next line fails with a NullPointerException.
    for (int i = 0; (stopped = app.getNextStoppedService()) == null && i < 500; i++) {
      Thread.sleep(10);
    }
    assertEquals(GoBackend.VpnService.class.getName(), stopped.getComponent().getClassName());
  }

  @Test
  public void prepareAsksForConsentOnTheCurrentActivity() throws Exception {
    // No activity has resumed on the context yet, so prepare can only reject.
    PromiseImpl noActivity = new PromiseImpl();
    module.prepare(noActivity);
    assertEquals("E_ACTIVITY_DOES_NOT_EXIST", noActivity.code);

    // setup runs ReactActivity.onCreate, which calls onHostResume and so makes this the context's
    // current activity.
    ShadowActivity activity = shadowOf(StartTest.start());
    PromiseImpl held = new PromiseImpl();
    module.prepare(held);
    assertEquals(true, held.value);
    assertTrue(module.isPrepared());

    // A non-null prepare intent means consent is still pending, so isPrepared turns false.
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    assertFalse(module.isPrepared());
    PromiseImpl granted = new PromiseImpl();
    module.prepare(granted);
    // The consent intent goes out with request code 0, and receiveResult travels through
    // ReactActivity.onActivityResult to the listeners registered on the context.
    ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
    assertEquals(0, asked.requestCode);
    activity.receiveResult(asked.intent, Activity.RESULT_OK, null);
    assertEquals(true, granted.value);

    PromiseImpl cancelled = new PromiseImpl();
    module.prepare(cancelled);
    activity.receiveResult(activity.getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertEquals("PrepareError", cancelled.code);
  }

  @Test
  public void setConfigLoadsTheConfigThatGetWGConfigShowsAndRefusesABadOne() throws Exception {
    // "x" is not a valid key, so parsing fails before anything is stored.
    assertThrows(BadConfigException.class, () -> module.setConfig("[Interface]\nPrivateKey = x\n"));
    module.setConfig("[Interface]\nPrivateKey = AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI=\n"
        + "[Peer]\nPublicKey = AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=\n"
        + "AllowedIPs = 10.0.0.0/8\nEndpoint = 127.0.0.1:51820\n");
    module.Connect();
    awaitJsEvent("WGstateChange", UP);
    int handle = module.getRestoreHandleKey();
    // The userspace form is returned: keys in hex and lowercase key=value lines, followed by the
    // rx_bytes and tx_bytes counters.
    String config = module.getWGConfig(handle);
    assertTrue(config, config.contains("public_key=" + "01".repeat(32)));
    assertTrue(config, config.contains("endpoint=127.0.0.1:51820"));
    assertTrue(config, config.contains("allowed_ip=10.0.0.0/8"));
    module.Disconnect(false);
    awaitJsEvent("WGstateChange", DOWN);
    assertNull(module.getWGConfig(handle));
  }

  @Test
  public void connectBringsTheTunnelUpAndDisconnectTurnsItOff() throws Exception {
    // No config has been set in this test, so Connect brings nothing up; fixed sleeps are used
    // because no event is expected.
    module.Connect();
    Thread.sleep(100);
    assertEquals("DOWN", module.getState());
    // With consent pending, GoBackend.setState throws instead of turning a device on, so the state
    // stays DOWN even after consent comes back.
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    module.setConfigFromAssets("wg.conf");
    module.Connect();
    Thread.sleep(100);
    module.Disconnect(false);
    Thread.sleep(100);
    ShadowVpnService.setPrepareResult(null);
    Thread.sleep(100);
    assertEquals("DOWN", module.getState());

    int handle = connect();
    assertTrue(module.isConnected());
    assertEquals("UP", module.getState());
    module.Disconnect(false);
    awaitJsEvent("WGstateChange", DOWN);
    assertEquals("DOWN", module.getState());
    assertNull(module.getWGConfig(handle));
    // Disconnect(false) turns the device off but leaves the VpnService running, so no stop is
    // recorded.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
  }

  @Test
  public void disconnectWithTheServiceStopsTheVpnService() throws Exception {
    connect();
    module.Disconnect(true);
    awaitJsEvent("WGstateChange", DOWN);
    assertVpnServiceStopped();
    // terminateService stops the service again, which shows up as a second stopped-service intent.
    module.terminateService();
    assertVpnServiceStopped();
  }

  @Test
  public void initAdoptsADeviceThatIsStillOn() throws Exception {
    int handle = connect();
    // Handle -1 names no device, so nothing is adopted; the real handle names the device that
    // connect left on.
    module.init(-1);
    assertFalse(module.isConnected());
    module.init(handle);
    assertEquals("UP", module.getState());
    module.Disconnect(false);
    awaitJsEvent("WGstateChange", DOWN);
    assertNull(module.getWGConfig(handle));
  }

  @Test
  public void statisticsAreSentEachSecondWhileTrafficCounts() throws Exception {
    int handle = connect();
    // More than a second passes with zero counters; the count of one below shows that this idle
    // tick sent no statistics event.
    Thread.sleep(1100);
    GoBackend.countTraffic(handle, 100, 50);
    // The values are Doubles because the counters go out through putDouble, so Map.of must hold
    // 100.0 and 50.0, not longs.
    awaitJsEvent("statistics", Map.of("rx", 100.0, "tx", 50.0));
    assertEquals(1, StartTest.reactContext().jsCalls.stream()
        .filter(call -> call[0].equals("statistics")).count());
    module.Disconnect(false);
    awaitJsEvent("WGstateChange", DOWN);
  }

  @Test
  public void updateNotificationShowsTitleAndDescription() {
    module.updateNotification("Ralsavik", "Connected");
    Notification notification = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Ralsavik", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));
  }
}
