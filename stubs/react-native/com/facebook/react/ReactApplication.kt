/*
 * Stand-in for React Native's ReactApplication (React Native is a host program that cannot load on
 * the JVM): the application hands React Native its host.
 */
package com.facebook.react

interface ReactApplication {
  /** The old architecture's host; this app runs the new architecture and uses [reactHost]. */
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("the new architecture has no ReactNativeHost")

  val reactHost: ReactHost
}
