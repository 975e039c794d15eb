/*
 * Exposes a WireGuard tunnel to React Native JavaScript. The script supplies a config as INI text
 * or an asset path, then calls Connect or Disconnect, which run setState on fresh threads so the
 * bridge call returns at once. One anonymous Tunnel object is shared by the backend, the state
 * queries and the event emitter. Its state changes and a once-per-second traffic poll reach
 * JavaScript as "WGstateChange" and "statistics" events. Failed transitions are retried on short
 * timers, and the volatile requestedState lets a later opposite request stop pending retries.
 */
package com.melteto;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.VpnService;
import android.os.StrictMode;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import lib.wireguard.android.backend.GoBackend;
import lib.wireguard.android.backend.Statistics;
import lib.wireguard.android.backend.Tunnel;
import lib.wireguard.config.BadConfigException;
import lib.wireguard.config.Config;

@ReactModule(name = AaWireguardModule.NAME)
public class AaWireguardModule extends ReactContextBaseJavaModule implements GoBackend.AlwaysOnCallback {
  public static final String NAME = "AaWireguard";
  private ReactApplicationContext mContext;
  /**
   * Passed to the backend calls in this class; each state change the backend delivers is forwarded
   * to JavaScript with the state's toString under the key "state".
   */
  private Tunnel WgTunnel = new Tunnel() {
    @Override
    public void onStateChange(Tunnel.State newState) {
      WritableMap params = Arguments.createMap();
      params.putString("state", newState.toString());
      sendEvent("WGstateChange", params);
    }

    @Override
    public String getName() {
      return "AaWireguardTunnel";
    }
  };
  /**
   * Set by setConfig or setConfigFromAssets; until then an UP request makes setState return null
   * without acting.
   */
  private Config mConfig;
  private GoBackend goBackend;
  private Timer statisticsTimer;
  /**
   * Period of the statistics poll in milliseconds.
   */
  private final int statisticsCheckInterval = 1000;
  // The state that Connect or Disconnect asked for last; a retry for the other one is dropped.
  private volatile Tunnel.State requestedState;

  public AaWireguardModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
    // Registers this module for always-on notifications, which alwaysOnTriggered ignores.
    GoBackend.setAlwaysOnCallback(this);
    setTunnel(WgTunnel);
    // Lifts StrictMode checks for the constructing thread, so work run on it is not flagged.
    setPolicyStriction();
    // A handle of -1 means no restore handle, and destroyVPN then turns off handle 0.
    goBackend = new GoBackend(mContext, WgTunnel, -1);
    // Any failure starting the poll is swallowed, so module creation still completes.
    try{
      runStatisticsUpdate();
    }catch(Exception e){
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void multiply(int a, int b, Promise promise) {
    // Plain int multiplication that wraps on overflow, e.g. 3 and 4 resolve 12.
    promise.resolve(a * b);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void init(final int restoreHandle) {
    // Replaces the backend built in the constructor with one given restoreHandle; the shared
    // tunnel object is kept.
    goBackend = new GoBackend(mContext, WgTunnel, restoreHandle);
  }

  @ReactMethod
  public void prepare(Promise promise) {
    // The consent dialog needs a foreground activity to launch from.
    Activity currentActivity = getCurrentActivity();

    if (currentActivity == null) {
      promise.reject("E_ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");
      return;
    }

    // Initialize listener for the onActivityResult
    ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Detaches on the first result it sees, so one prepare call settles its promise once; only
        // request code 0 with RESULT_OK resolves, and every other result rejects.
        mContext.removeActivityEventListener(this);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
          promise.resolve(true);
        } else {
          promise.reject("PrepareError", "Failed to prepare");
        }
      }
    };

    // A null intent means VPN consent is already granted, so the promise resolves without any
    // dialog.
    Intent intent = VpnService.prepare(currentActivity);
    if (intent != null) {
      mContext.addActivityEventListener(mActivityEventListener);
      currentActivity.startActivityForResult(intent, 0);
    } else {
      promise.resolve(true);
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isPrepared() {
    // True when no consent intent is returned; unlike prepare, this never shows a dialog.
    Intent intent = GoBackend.VpnService.prepare(mContext);
    if (intent == null) {
      return true;
    }
    return false;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setConfig(String ini) throws IOException, BadConfigException {
    StringReader sr = new StringReader(ini);
    // The field is assigned only after parsing succeeds, so a bad config leaves the previous one
    // in place and the exception goes back to the bridge.
    mConfig = Config.parse(new BufferedReader(sr));
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setConfigFromAssets(String path) throws IOException, BadConfigException {
    AssetManager mAsset = mContext.getAssets();
    // try-with-resources closes the asset stream even when parsing throws.
    try (InputStream is = mAsset.open(path)) {
      InputStreamReader sr = new InputStreamReader(is);
      mConfig = Config.parse(new BufferedReader(sr));
    }
  }

  /**
   * A DOWN request is handled even without a config. Other requests return null when the config or
   * tunnel is missing, and any state other than UP returns DOWN without acting. Failures, and an
   * UP request that ends in DOWN, schedule the same request again after 10 ms, repeating until it
   * succeeds or Connect or Disconnect asks for the other state.
   */
  private Tunnel.State setState(Tunnel.State state) {
    // Returned unchanged on the DOWN path and for any request other than UP.
    Tunnel.State newState = Tunnel.State.DOWN;
    if (state == Tunnel.State.DOWN && WgTunnel != null) {
      try {
        destroyVPN();
      } catch (Exception e) {
        e.printStackTrace();
        postDelayReRun(Tunnel.State.DOWN, 10);
      }
    } else if (mConfig == null || WgTunnel == null) {
      return null;
    } else {
      try {
        if (state == Tunnel.State.UP) {
          // The state the backend reports decides both the return value and whether to retry.
          newState = goBackend.setState(WgTunnel, Tunnel.State.UP, mConfig);
          if (newState == Tunnel.State.DOWN) {
            postDelayReRun(state, 10);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        postDelayReRun(Tunnel.State.UP, 10);
      }
    }
    return newState;
  }

  @ReactMethod
  public void terminateService() {
    goBackend.terminateService();
  }

  private void destroyVPN() throws Exception {
    // A key of -1 or less falls back to handle 0, e.g. a key of 3 turns off handle 3 and a key of
    // -1 turns off handle 0.
    if (this.goBackend.getRestoreHandleKey() > -1) {
      this.goBackend._wgTurnOff(this.goBackend.getRestoreHandleKey());
    } else {
      this.goBackend._wgTurnOff(0);
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public int getRestoreHandleKey() {
    return this.goBackend.getRestoreHandleKey();
  }

  /**
   * Not annotated as a React method, so only Java callers reach it.
   */
  public String getWGConfig(int tunnelHandle) {
    return this.goBackend._wgGetConfig(tunnelHandle);
  }

  @ReactMethod
  public void Connect() {
    // Recorded before the thread starts, so any pending DOWN retry sees the change and stops.
    requestedState = Tunnel.State.UP;
    new Thread(
        new Runnable() {
          public void run() {
            setState(Tunnel.State.UP);
          }
        })
        .start();
  }

  // Brings the tunnel down and optionally terminates the service
  @ReactMethod
  public void Disconnect(final boolean isDisconnectService) {
    // Recorded first so pending UP retries are dropped; terminateService runs after setState
    // returns, on the same worker thread.
    requestedState = Tunnel.State.DOWN;
    new Thread(
        new Runnable() {
          public void run() {
            setState(Tunnel.State.DOWN);
            if (isDisconnectService) {
              terminateService();
            }
          }
        })
        .start();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isConnected() {
    // Asks the backend about the shared tunnel; any state other than UP counts as not connected.
    return goBackend.getState(WgTunnel) == Tunnel.State.UP;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getState() {
    return goBackend.getState(WgTunnel).toString();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void updateNotification(String title, String description) {
    goBackend.updateNotification(title, description);
  }

  private void setPolicyStriction() {
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
  }

  private void runStatisticsUpdate() {
    statisticsTimer = new Timer();
    // Starts after 10 ms and then runs every statisticsCheckInterval ms on the timer's own thread;
    // a poll with zero bytes received and zero sent emits nothing.
    statisticsTimer.scheduleAtFixedRate(new TimerTask() {
       @Override
       public void run() {
         Statistics statistics = goBackend.getStatistics(WgTunnel);
         if (statistics.totalRx() != 0 || statistics.totalTx() != 0) {
            WritableMap params = Arguments.createMap();
              params.putDouble("rx", statistics.totalRx());
              params.putDouble("tx", statistics.totalTx());
              sendEvent("statistics",params);
         }
       }
     }, 10, this.statisticsCheckInterval);
  }

  private GoBackend getBackend() {
    return this.goBackend;
  }

  private void setTunnel(Tunnel tunnel) {
    WgTunnel = tunnel;
  }

  /**
   * time is in milliseconds, and each call creates its own Timer, cancelled once it fires.
   */
  private void postDelayReRun(Tunnel.State state, int time) {
    // Each retry gets its own timer, and cancelling it inside run ends that timer's thread after
    // its single firing.
    Timer timer = new Timer();
    timer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            timer.cancel();
            // Compares against the latest Connect or Disconnect request, e.g. an UP retry queued
            // before Disconnect set DOWN is dropped here.
            if (state != requestedState) {
              return;
            }
            // The retry runs setState on a fresh thread, as Connect and Disconnect do.
            new Thread(
                new Runnable() {
                  public void run() {
                    setState(state);
                  }
                })
                .start();
          }
        },
        time);
  }

  private void sendEvent(String eventName, WritableMap params) {
    // Emits through the React Native device event emitter, where JavaScript listens by event name.
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  /**
   * Required by AlwaysOnCallback; takes no action here.
   */
  @Override
  public void alwaysOnTriggered() {
  }
}
