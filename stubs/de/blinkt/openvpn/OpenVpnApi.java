// Stand-in for the OpenVPN client library's OpenVpnApi. The OpenVPN process and its VPN service are
// not rebuilt: the profile handed to startVpn is kept as the one that runs. The service's state
// reports are "connectionState" local broadcasts with a "state" extra.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

public class OpenVpnApi {
  /** The running profile's config text, user and password; null while none runs. */
  public static volatile String[] runningProfile;

  public static void startVpn(Context context, String config, String country, String user,
      String password) throws RemoteException {
    if (TextUtils.isEmpty(config)) {
      throw new RemoteException("config is empty");
    }
    runningProfile = new String[] {config, user, password};
  }
}
