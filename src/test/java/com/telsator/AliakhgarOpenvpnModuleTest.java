/*
 * Robolectric tests drive AliakhgarOpenvpnModule against OpenVpnApi, which records the profile
 * passed to startVpn. Credentials go in as a map and connect either resolves or rejects with a
 * coded error. Consent is requested with request code 1, disconnecting goes through
 * DisconnectVPNActivity, and connection states are forwarded to JavaScript as "AAOpenVpnState"
 * events. States arrive as "connectionState" local broadcasts, so reportState idles the main
 * looper to deliver them before a test asserts.
 */
package com.telsator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.ralsavik.StartTest;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.OpenVpnApi;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AliakhgarOpenvpnModuleTest {
  private AliakhgarOpenvpnModule module;

  @Before
  public void setUp() {
    ShadowVpnService.setPrepareResult(null);
    module = StartTest.reactContext().getNativeModule(AliakhgarOpenvpnModule.class);
  }

  /**
   * Arguments are key, value pairs, so ("username", "user") becomes {username: user}; an odd count
   * would index past the end.
   */
  private PromiseImpl connect(String... credentials) {
    JavaOnlyMap config = new JavaOnlyMap();
    for (int i = 0; i < credentials.length; i += 2) {
      config.putString(credentials[i], credentials[i + 1]);
    }
    // Credentials must be set before connect, which reads them.
    module.setCredentials(config);
    PromiseImpl promise = new PromiseImpl();
    module.connect(promise);
    return promise;
  }

  private void reportState(String state) {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
        .sendBroadcast(new Intent("connectionState").putExtra("state", state));
    // LocalBroadcastManager delivers through a main-looper handler, so the broadcast is not
    // received until the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Object[] sentStates() {
    // The second element of each recorded call is the state payload.
    return StartTest.reactContext().jsCalls.stream()
        .filter(call -> call[0].equals("AAOpenVpnState")).map(call -> call[1]).toArray();
  }

  @Test
  public void getExternalStoragePathIsTheExternalStorageFolder() {
    assertEquals(Environment.getExternalStorageDirectory().getPath(),
        module.getExternalStoragePath());
  }

  @Test
  public void prepareVpnAsksForConsentWithRequestCode1() throws Exception {
    // Without an activity or pending consent, both checks report that the VPN is ready.
    assertTrue(module.isPrepared());
    assertTrue(module.prepareVpn());

    ShadowActivity activity = shadowOf(StartTest.start());
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    assertFalse(module.isPrepared());
    // With consent pending, prepareVpn returns false and starts the consent intent with request
    // code 1, where the WireGuard module uses 0.
    assertFalse(module.prepareVpn());
    assertEquals(1, activity.getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void connectStartsTheConfigStringOrTheFile() throws Exception {
    // An empty ovpnFilePath makes the inline ovpnString the profile that is started.
    PromiseImpl inline = connect("ovpnString", "client\nremote 127.0.0.1 1194",
        "ovpnFilePath", "", "username", "user", "password", "secret");
    assertEquals(true, inline.value);
    assertArrayEquals(new String[] {"client\nremote 127.0.0.1 1194", "user", "secret"},
        OpenVpnApi.runningProfile);

    File file = File.createTempFile("profile", ".ovpn");
    Files.writeString(file.toPath(), "client\r\nremote 127.0.0.1 1194");
    // A non-empty file path wins over the inline string "client".
    PromiseImpl fromFile = connect("ovpnString", "client", "ovpnFilePath", file.getPath(),
        "username", "user", "password", "secret");
    assertEquals(true, fromFile.value);
    assertEquals("client\nremote 127.0.0.1 1194\n", OpenVpnApi.runningProfile[0]);
  }

  @Test
  public void connectRejectsWhatItCannotStart() throws Exception {
    // These cases cover a missing password (04), a file that does not exist (02) and an empty file
    // (03).
    assertTrue(connect("ovpnString", "client\nremote 127.0.0.1 1194", "ovpnFilePath", "",
        "username", "user").message.startsWith("ERROR 04"));
    assertTrue(connect("ovpnString", "", "ovpnFilePath", "/no/such.ovpn", "username", "user",
        "password", "secret").message.startsWith("ERROR 02"));
    File empty = File.createTempFile("empty", ".ovpn");
    assertTrue(connect("ovpnString", "", "ovpnFilePath", empty.getPath(), "username", "user",
        "password", "secret").message.startsWith("ERROR 03"));

    ShadowActivity activity = shadowOf(StartTest.start());
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    // Consent pending: the module asks for it and rejects with ERROR 05 rather than starting the
    // profile.
    PromiseImpl unprepared = connect("ovpnString", "client\nremote 127.0.0.1 1194",
        "ovpnFilePath", "", "username", "user", "password", "secret");
    assertEquals(1, activity.getNextStartedActivityForResult().requestCode);
    assertTrue(unprepared.message.startsWith("ERROR 05"));
  }

  @Test
  public void disconnectLaunchesDisconnectVPNActivityWhichStopsTheVpn() {
    connect("ovpnString", "client\nremote 127.0.0.1 1194", "ovpnFilePath", "",
        "username", "user", "password", "secret");
    reportState("CONNECTED");
    PromiseImpl promise = new PromiseImpl();
    module.disconnect(promise);
    assertEquals(true, promise.value);
    Intent disconnect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(DisconnectVPNActivity.class.getName(), disconnect.getComponent().getClassName());
    // The activity is started from a non-activity context, which requires FLAG_ACTIVITY_NEW_TASK.
    assertTrue((disconnect.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // forceDisconnect starts the same activity with the extra force=true.
    module.forceDisconnect();
    Intent force = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertTrue(force.getBooleanExtra("force", false));

    // Robolectric does not run started activities by itself, so the test builds this one; its
    // onCreate clears the profile and broadcasts DISCONNECTED, which the idle delivers.
    Robolectric.buildActivity(DisconnectVPNActivity.class, force).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(OpenVpnApi.runningProfile);
    assertFalse(module.isConnected());
    assertArrayEquals(new Object[] {"CONNECTED", "DISCONNECTED"}, sentStates());
  }

  @Test
  public void stateReportsSetIsConnectedAndAreForwarded() {
    reportState("CONNECTED");
    assertTrue(module.isConnected());
    // NOPROCESS and a null state are not forwarded, and none of these states clears isConnected;
    // only DISCONNECTED does.
    for (String state : new String[] {"WAIT", "AUTH", "RECONNECTING", "NOPROCESS", null}) {
      reportState(state);
    }
    assertTrue(module.isConnected());
    reportState("DISCONNECTED");
    assertFalse(module.isConnected());
    assertArrayEquals(new Object[] {"CONNECTED", "WAIT", "AUTH", "RECONNECTING", "DISCONNECTED"},
        sentStates());
  }
}
