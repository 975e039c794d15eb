// Stand-in for the OpenVPN client library's DisconnectVPNActivity: stops the running profile,
// reports the state DISCONNECTED and finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DisconnectVPNActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    OpenVpnApi.runningProfile = null;
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent("connectionState").putExtra("state", "DISCONNECTED"));
    finish();
  }
}
