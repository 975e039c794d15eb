// Stand-in for React Native's JavaOnlyMap: the plain map behind ReadableMap and WritableMap. As
// on the bridge, reading an absent key throws.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public String getString(String name) {
    if (!containsKey(name)) {
      throw new NoSuchElementException(name);
    }
    return (String) get(name);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }
}
