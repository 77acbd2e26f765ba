/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module with its context and the
 * constants that JS reads.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  open fun getConstants(): MutableMap<String, Any>? = null
}
