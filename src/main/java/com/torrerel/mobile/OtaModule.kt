/*
 * Exposes OTA state to JavaScript as the AAMGOta module: constants with the runtime version and
 * running git sha, a call that confirms the launch, and a promise for the saved store link.
 */
package com.torrerel.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OtaModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
    "runtimeVersion" to BuildConfig.OTA_RUNTIME_VERSION,
    "gitSha" to (OtaUpdater.runningGitSha(reactApplicationContext) ?: BuildConfig.OTA_GIT_SHA),
  )

  @ReactMethod
  fun markLaunched() {
    OtaUpdater.markLaunched(reactApplicationContext)
  }

  @ReactMethod
  fun getStoreUpdateUrl(promise: Promise) {
    promise.resolve(OtaUpdater.storeUpdateUrl(reactApplicationContext))
  }

  companion object {
    const val NAME = "AAMGOta"
  }
}
