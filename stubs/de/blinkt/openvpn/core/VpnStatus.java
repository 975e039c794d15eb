// Stand-in for the OpenVPN client library's VpnStatus. No OpenVPN process writes a log here, so
// initLogCache keeps nothing.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
  public static void initLogCache(File cacheDir) {
  }
}
