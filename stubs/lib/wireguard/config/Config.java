// Stand-in for the maker's copy of WireGuard's Config: hands on to com.wireguard.config.Config of
// WireGuard's tunnel library, whose parser does the work.
package lib.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;

public final class Config {
  private final com.wireguard.config.Config mConfig;

  private Config(com.wireguard.config.Config config) {
    mConfig = config;
  }

  public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
    try {
      return new Config(com.wireguard.config.Config.parse(reader));
    } catch (com.wireguard.config.BadConfigException e) {
      throw new BadConfigException(e);
    }
  }

  public String toWgUserspaceString() {
    return mConfig.toWgUserspaceString();
  }
}
