// Stand-in for React Native's PromiseImpl: keeps what the promise was settled with, as the
// JavaScript side sees it.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  @Override
  public void resolve(Object value) {
    this.value = value;
  }

  @Override
  public void reject(String code, String message) {
    this.code = code;
    this.message = message;
  }
}
