/*
 * The application owns a single React Native host. The host's package list names the WireGuard and
 * OpenVPN packages, so the context it builds carries one module from each. Tests reach that
 * context through getReactNativeHost.
 */
package com.ralsavik;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.melteto.AaWireguardPackage;
import com.telsator.AliakhgarOpenvpnPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new AaWireguardPackage(), new AliakhgarOpenvpnPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
