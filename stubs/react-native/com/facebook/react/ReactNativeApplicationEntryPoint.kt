/*
 * Stand-in for React Native's entry point, which loads its native libraries. There are none to load
 * on the JVM.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
