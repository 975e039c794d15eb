// Stand-in for React Native's ReadableMap: a map that JavaScript hands in.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);
}
