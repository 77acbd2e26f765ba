/*
 * Stand-in for React Native's ReactHost: it holds the JS bundle to load and, once started, the
 * native modules that JS reaches by name.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule

interface ReactHost {
  /** The JS bundle file to load; null loads the bundle inside the APK. */
  val jsBundleFilePath: String?

  fun start()

  /** The module that JS's NativeModules gives under [name], once the host has started. */
  fun nativeModule(name: String): NativeModule?
}
