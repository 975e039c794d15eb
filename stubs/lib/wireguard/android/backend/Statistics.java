// Stand-in for the maker's copy of WireGuard's Statistics: bytes a tunnel received and sent.
package lib.wireguard.android.backend;

public class Statistics {
  private final long mRx;
  private final long mTx;

  Statistics(long rx, long tx) {
    mRx = rx;
    mTx = tx;
  }

  public long totalRx() {
    return mRx;
  }

  public long totalTx() {
    return mTx;
  }
}
