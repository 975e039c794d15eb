// Stand-in for the maker's copy of WireGuard's Tunnel: a tunnel that hears its state changes.
package lib.wireguard.android.backend;

public interface Tunnel {
  String getName();

  void onStateChange(State newState);

  enum State {
    DOWN,
    TOGGLE,
    UP
  }
}
