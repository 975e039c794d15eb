// Stand-in for the maker's copy of WireGuard's BadConfigException: a config that was refused.
package lib.wireguard.config;

public class BadConfigException extends Exception {
  BadConfigException(com.wireguard.config.BadConfigException cause) {
    super(cause.getSection() + " " + cause.getLocation() + ": " + cause.getReason(), cause);
  }
}
