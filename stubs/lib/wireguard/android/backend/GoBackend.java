// Stand-in for the maker's copy of WireGuard's GoBackend. The WireGuard device (the Go userspace
// tunnel behind JNI) is not rebuilt: each device turned on in this process is kept under the lowest
// free handle from 0, with the config text it was turned on with and rx/tx counters that only
// countTraffic adds to, as no traffic flows here.
package lib.wireguard.android.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.TreeMap;

import lib.wireguard.config.Config;

public final class GoBackend {
  private static final Map<Integer, Device> sDevices = new TreeMap<>();
  private final Context mContext;
  private final Tunnel mTunnel;
  private int mHandle;

  public GoBackend(Context context, Tunnel tunnel, int restoreHandle) {
    mContext = context;
    mTunnel = tunnel;
    mHandle = restoreHandle;
  }

  /** The system's always-on VPN never starts the service here, so the callback is not kept. */
  public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
  }

  /** What the device counts as received and sent; a test's call plays its traffic. */
  public static synchronized void countTraffic(int handle, long rx, long tx) {
    Device device = sDevices.get(handle);
    device.rx += rx;
    device.tx += tx;
  }

  public int getRestoreHandleKey() {
    return mHandle;
  }

  public Tunnel.State getState(Tunnel tunnel) {
    synchronized (GoBackend.class) {
      return sDevices.containsKey(mHandle) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }
  }

  public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
    Tunnel.State current = getState(tunnel);
    if (state != Tunnel.State.UP || current == Tunnel.State.UP) {
      return current;
    }
    if (VpnService.prepare(mContext) != null) {
      throw new Exception("VPN permission not granted");
    }
    mContext.startService(new Intent(mContext, VpnService.class));
    synchronized (GoBackend.class) {
      int handle = 0;
      while (sDevices.containsKey(handle)) {
        handle++;
      }
      sDevices.put(handle, new Device(config.toWgUserspaceString()));
      mHandle = handle;
    }
    tunnel.onStateChange(Tunnel.State.UP);
    return Tunnel.State.UP;
  }

  public void _wgTurnOff(int handle) {
    synchronized (GoBackend.class) {
      if (sDevices.remove(handle) == null || handle != mHandle) {
        return;
      }
    }
    mTunnel.onStateChange(Tunnel.State.DOWN);
  }

  public String _wgGetConfig(int handle) {
    synchronized (GoBackend.class) {
      Device device = sDevices.get(handle);
      return device == null ? null
          : device.config + "rx_bytes=" + device.rx + "\ntx_bytes=" + device.tx + "\n";
    }
  }

  public Statistics getStatistics(Tunnel tunnel) {
    synchronized (GoBackend.class) {
      Device device = sDevices.get(mHandle);
      return device == null ? new Statistics(0, 0) : new Statistics(device.rx, device.tx);
    }
  }

  public void updateNotification(String title, String description) {
    NotificationManager manager = mContext.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
    manager.notify(1, new Notification.Builder(mContext, "vpn")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(description)
        .build());
  }

  public void terminateService() {
    mContext.stopService(new Intent(mContext, VpnService.class));
  }

  private static final class Device {
    final String config;
    long rx;
    long tx;

    Device(String config) {
      this.config = config;
    }
  }

  public interface AlwaysOnCallback {
    void alwaysOnTriggered();
  }

  public static class VpnService extends android.net.VpnService {
  }
}
