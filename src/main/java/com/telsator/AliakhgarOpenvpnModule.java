/*
 * Bridges an OpenVPN client to React Native JavaScript. setCredentials stores the profile text or
 * file path and the login; connect then checks them, makes sure VPN consent is granted, loads the
 * profile and hands it to OpenVpnApi.startVpn. Disconnecting starts DisconnectVPNActivity, with a
 * "force" extra in forceDisconnect. Connection progress arrives as local broadcasts with the
 * action "connectionState". The receiver registered in the constructor and removed in invalidate
 * maps them to the isConnected flag and to "AAOpenVpnState" events for JavaScript.
 */
package com.telsator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

@ReactModule(name = AliakhgarOpenvpnModule.NAME)
public class AliakhgarOpenvpnModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  public static final String NAME = "AliakhgarOpenvpn";
  /**
   * Changed only by the broadcast receiver, so it reflects reported CONNECTED or DISCONNECTED
   * states, not connect calls.
   */
  private boolean isConnected = false;

  public AliakhgarOpenvpnModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Sets up the VPN status log cache in the app cache directory; connect repeats this before
    // each start.
    VpnStatus.initLogCache(reactContext.getCacheDir());
    // Uses the app-local broadcast manager, so only broadcasts sent within this app reach the
    // receiver.
    LocalBroadcastManager.getInstance(reactContext)
      .registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void invalidate() {
    // Balances the registration made in the constructor when the module is torn down.
    LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(broadcastReceiver);
  }

  //GET External Storage Path
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getExternalStoragePath() {
    // Returns the external storage root as a path string.
    return Environment.getExternalStorageDirectory().toString();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isPrepared() {
    // A null intent means VPN consent is already granted.
    Intent intent = VpnService.prepare(this.reactContext);
    if (intent == null) {
      return true;
    } else {
      return false;
    }

  }

  //PREPARE VPN
  @ReactMethod
  public boolean prepareVpn() {
    Intent intent = VpnService.prepare(this.reactContext);
    if (intent != null) {

      // Opens the consent dialog with request code 1; the result is not observed here.
      this.reactContext.startActivityForResult(intent, 1, null);
      // False tells the caller that consent is still pending.
      return false;

    } else {
      return true;
    }
  }


  //REQUESTED CREDENTIALS
  protected String mUsername = null;
  protected String mPwd = null;
  protected String mPath = null;
  protected String mConfigString = null;


  @ReactMethod
  public void setCredentials(final ReadableMap config) {
    // A key that is absent leaves its field null.
    try {
      // get ConfigString (ovpn string)
      mConfigString = config.hasKey("ovpnString") ? config.getString("ovpnString") : null;
      // get Path (local path for ovpn config file)
      mPath = config.hasKey("ovpnFilePath") ? config.getString("ovpnFilePath") : null;
      // get Username
      mUsername = config.hasKey("username") ? config.getString("username") : null;
      // get Password
      mPwd = config.hasKey("password") ? config.getString("password") : null;
    } catch (Exception e) {
      // Fields are set in order, so a failure part way leaves the earlier ones updated and the
      // later ones as they were.
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void forceDisconnect() {
    try {
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
      // context rather than from an activity.
      Intent intent = new Intent(this.reactContext, DisconnectVPNActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The "force" extra is what sets this apart from disconnect.
      intent.putExtra("force", true);
      reactContext.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  //DISCONNECT FROM VPN
  @ReactMethod
  public void disconnect(final Promise promise) {
    try {
      Intent intent = new Intent(this.reactContext, DisconnectVPNActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      reactContext.startActivity(intent);
      // Resolves once the activity is launched; the disconnect itself is reported later through
      // the receiver.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("0", "ERROR 01 : Disconnect" + e.toString());
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isConnected() {
    return this.isConnected;
  }

  //CONNECT TO VPN
  @ReactMethod
  public void connect(final Promise promise) {
    // Needs both a username and a password, plus either a config string or a file path.
    if ((mUsername == null || mPwd == null) || (mPath == null && mConfigString == null)) {
      promise.reject("0", "ERROR 04 : " + "No Credentials or Config");
      return;
    }

    // Without VPN consent this opens the dialog and rejects, so connect must be called again.
    if (!isPrepared()) {
      this.prepareVpn();
      promise.reject("0", "ERROR 05 : " + "VPN not prepared");
      return;
    }

    Log.d("CACHE DIR", this.reactContext.getCacheDir() + "");
    VpnStatus.initLogCache(this.reactContext.getCacheDir());
    String config = "";

    try {
      // A config string is used only when it is longer than 10 characters; otherwise the file at
      // mPath is read, and a short string with no path ends in ERROR 02 because the File
      // constructor rejects null.
      if (mConfigString != null && mConfigString.length() > 10) {
        config = mConfigString;
      } else {
        File file = new File(mPath);
        FileInputStream instream = new FileInputStream(file);
        InputStreamReader inputreader = new InputStreamReader(instream);
        try (BufferedReader buffreader = new BufferedReader(inputreader)) {

          String line;

          while ((line = buffreader.readLine()) != null) {
            // Lines are rejoined with "\n", so a file that ends without a newline gains one.
            config += line + "\n";
          }
        }
      }
    } catch (Exception e) {
      promise.reject("0", "ERROR 02 : " + "Parsing OVPN file" + e.toString());
      Log.i("ER ", "error");
      e.printStackTrace();
      return;
    }


    try {
      // Resolving below only means the start request went through; connection progress arrives
      // through the broadcast receiver.
      OpenVpnApi.startVpn(this.reactContext, config, null, mUsername, mPwd);
    } catch (RemoteException e) {

      promise.reject("0", "ERROR 03 : " + "Internal Error");
      Log.i("ERROR", "ERROR");
      return;
    }
    promise.resolve(true);

  }

  //RECEIVER FOR UPDATING STATUS
  BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      try {
        // A broadcast without a "state" extra yields null, which setStatus ignores.
        String state = intent.getStringExtra("state");
        setStatus(state);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private void setStatus(String connectionState) {
    if (connectionState != null) {
      // Only CONNECTED and DISCONNECTED change isConnected; WAIT, AUTH and RECONNECTING are
      // forwarded unchanged, and any other value is dropped.
      switch (connectionState) {
        case "DISCONNECTED":
          isConnected = false;
          sendState("DISCONNECTED");
          break;
        case "CONNECTED":
          isConnected = true;
          sendState("CONNECTED");
          break;
        case "WAIT":
          sendState("WAIT");
          break;
        case "AUTH":
          sendState("AUTH");
          break;
        case "RECONNECTING":
          sendState("RECONNECTING");
          break;
        default:
      }
    }

  }

  /**
   * Emits the bare state string, not a map, under "AAOpenVpnState".
   */
  private void sendState(String state) {
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("AAOpenVpnState", state);
  }


  @ReactMethod
  public void multiply(int a, int b, Promise promise) {
    // Plain int product that wraps on overflow, e.g. 6 and 7 resolve 42.
    promise.resolve(a * b);
  }

  public static native int nativeMultiply(int a, int b);
}
