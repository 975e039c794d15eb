// Stand-in for the OpenVPN client library's VpnStatus: keeps the log cache folder.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
  public static File logCacheDir;

  public static void initLogCache(File cacheDir) {
    logCacheDir = cacheDir;
  }
}
