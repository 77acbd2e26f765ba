/*
 * Checks under Robolectric how the application's start wires up OTA: the notification channel,
 * which JS bundle the React host loads, and the AAMGOta module that JS reaches. Each test first
 * seeds the OTA preferences and bundle files with pend and saveBundle. It then reads the host the
 * way React Native does, calls module methods directly, and asserts on the preferences and the ota
 * directory afterwards.
 */
package com.torrerel.mobile

import android.app.NotificationManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /** Reads the host as React Native does. */
  private fun reactHost() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

  /** Starts the host and reaches AAMGOta as JS would. */
  private fun otaModule(): OtaModule = reactHost().apply { start() }.nativeModule(OtaModule.NAME) as OtaModule

  @Test
  fun startMakesTheRunChannel() {
    // If the app's start did not create the channel, getNotificationChannel returns null and the
    // next line fails.
    val channel = app().getSystemService(NotificationManager::class.java)!!.getNotificationChannel("runs_v2")
    assertEquals("Run updates", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
  }

  @Test
  fun reactHostLoadsTheChosenBundleOnceAndHandsOutTheOtaModule() {
    // The bundle is pended before the host is first read, so the host's bundle choice sees it.
    val bundle = pend("0a1b2c3d", 3)
    val host = reactHost()
    assertEquals(bundle.absolutePath, host.jsBundleFilePath)
    // A second read gives the same host object, so the bundle path is chosen only once per
    // process.
    assertSame(host, reactHost())
    // The host's module map is empty until start, so the lookup below would return null without
    // this call.
    host.start()
    assertTrue(host.nativeModule("AAMGOta") is OtaModule)
  }

  @Test
  fun reactHostLoadsTheApkBundleWhenNoneIsSaved() {
    // With no OTA preferences or files, the path is null and React Native falls back to the bundle
    // inside the APK.
    assertNull(reactHost().jsBundleFilePath)
  }

  @Test
  fun constantsNameTheRuntimeAndTheBuiltInBundle() {
    assertEquals(mapOf("runtimeVersion" to RUNTIME, "gitSha" to BuildConfig.OTA_GIT_SHA), otaModule().getConstants())
  }

  @Test
  fun constantsNameTheLoadingOtaBundle() {
    // Reading the host promotes the pending bundle to loading, so the module reports its sha
    // rather than the build's.
    pend("0a1b2c3d", 3)
    assertEquals("0a1b2c3d", otaModule().getConstants()["gitSha"])
  }

  @Test
  fun markLaunchedAppliesTheLoadingBundleAndKeepsOnlyItAndAPendingOne() {
    // 0a1b2c3d at sequence 3 becomes the loading bundle when the host starts, while 5e6f7a8b is
    // the applied one at sequence 2. 99aa00bb is a stray directory, and c0ffee11 is pended after
    // the start, so it is not the one loading.
    pend("0a1b2c3d", 3)
    saveBundle("5e6f7a8b")
    prefs().edit().putString(OtaKeys.APPLIED, "5e6f7a8b").putLong(OtaKeys.APPLIED_SEQUENCE, 2).commit()
    val module = otaModule()
    saveBundle("99aa00bb")
    pend("c0ffee11", 4)

    module.markLaunched()

    assertEquals("0a1b2c3d", prefs().getString(OtaKeys.APPLIED, null))
    assertEquals(3, prefs().getLong(OtaKeys.APPLIED_SEQUENCE, 0))
    // The old applied bundle and the stray directory are deleted, leaving the new applied bundle
    // and the later pending download.
    assertEquals(setOf("0a1b2c3d", "c0ffee11"), otaDir().list()!!.toSet())
  }

  @Test
  fun getStoreUpdateUrlResolvesOnlyASavedHttpsLink() {
    val module = otaModule()
    fun resolved(): Any? {
      val promise = CapturedPromise()
      module.getStoreUpdateUrl(promise)
      return promise.value
    }
    assertNull(resolved())
    prefs().edit().putString(OtaKeys.STORE_UPDATE_URL, "https://store.example/app").commit()
    assertEquals("https://store.example/app", resolved())
    prefs().edit().putString(OtaKeys.STORE_UPDATE_URL, "http://store.example/app").commit()
    assertNull(resolved())
  }
}

private class CapturedPromise : Promise {
  /**
   * The initial value is not null, so a resolve(null) can be told apart from a promise that was
   * never resolved.
   */
  var value: Any? = "unresolved"

  override fun resolve(value: Any?) {
    this.value = value
  }
}
