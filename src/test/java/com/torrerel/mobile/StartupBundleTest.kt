/*
 * Exercises OtaUpdater.startupBundlePath, which runs at app start and picks the bundle file to
 * load from the OTA preferences and bundle directories, rewriting those keys as it goes. Each test
 * seeds preferences and files, calls it on the Robolectric app, and then checks the returned path,
 * the preferences and the ota directory.
 */
package com.torrerel.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupBundleTest {
  private fun save(vararg strings: Pair<String, String>) {
    // commit writes synchronously, so the values are stored before the code under test reads them.
    prefs().edit().apply { strings.forEach { (key, value) -> putString(key, value) } }.commit()
  }

  @Test
  fun aPendingDownloadIsPromotedToLoadingWithItsSequence() {
    val bundle = pend("0a1b2c3d", 12)

    assertEquals(bundle.absolutePath, OtaUpdater.startupBundlePath(app()))
    assertEquals("0a1b2c3d", prefs().getString(OtaKeys.LOADING, null))
    assertEquals(12, prefs().getLong(OtaKeys.LOADING_SEQUENCE, 0))
    assertFalse(prefs().contains(OtaKeys.PENDING))
    // The -1 fallback tells a key reset to 0 apart from an absent key.
    assertEquals(0, prefs().getLong(OtaKeys.PENDING_SEQUENCE, -1))
  }

  @Test
  fun anotherRuntimeWipesEveryBundleAndResetsTheKeys() {
    // The stored runtime is taken as differing from this build's RUNTIME.
    save(OtaKeys.RUNTIME to "0".repeat(64), OtaKeys.PENDING to "0a1b2c3d", OtaKeys.APPLIED to "5e6f7a8b",
      OtaKeys.STORE_UPDATE_URL to "https://store.example/app")
    prefs().edit().putLong(OtaKeys.APPLIED_SEQUENCE, 9).commit()
    saveBundle("0a1b2c3d")
    saveBundle("5e6f7a8b")

    assertNull(OtaUpdater.startupBundlePath(app()))
    assertEquals(emptyList<String>(), otaDir().list()!!.toList())
    // Only the runtime and three zeroed sequences remain, so the applied sha, the pending sha and
    // the store link are all gone.
    assertEquals(
      mapOf(OtaKeys.RUNTIME to RUNTIME, OtaKeys.PENDING_SEQUENCE to 0L, OtaKeys.LOADING_SEQUENCE to 0L,
        OtaKeys.APPLIED_SEQUENCE to 0L),
      prefs().all,
    )
  }

  @Test
  fun aLoadingBundleNeverConfirmedIsDeletedAndTheAppliedOneLoadsAgain() {
    // LOADING differs from APPLIED, meaning the last launch never confirmed its bundle.
    save(OtaKeys.RUNTIME to RUNTIME, OtaKeys.LOADING to "0a1b2c3d", OtaKeys.APPLIED to "5e6f7a8b")
    prefs().edit().putLong(OtaKeys.APPLIED_SEQUENCE, 5).commit()
    saveBundle("0a1b2c3d")
    val applied = saveBundle("5e6f7a8b")

    assertEquals(applied.absolutePath, OtaUpdater.startupBundlePath(app()))
    assertFalse(bundleDir("0a1b2c3d").exists())
    assertEquals("5e6f7a8b", prefs().getString(OtaKeys.LOADING, null))
    // The loading key and sequence are rewound to the applied bundle's values.
    assertEquals(5, prefs().getLong(OtaKeys.LOADING_SEQUENCE, 0))
  }

  @Test
  fun aConfirmedBundleLoadsUntilItsFileIsGone() {
    // LOADING equal to APPLIED is a confirmed bundle, and it keeps loading on later starts.
    save(OtaKeys.RUNTIME to RUNTIME, OtaKeys.LOADING to "0a1b2c3d", OtaKeys.APPLIED to "0a1b2c3d")
    val bundle = saveBundle("0a1b2c3d")
    assertEquals(bundle.absolutePath, OtaUpdater.startupBundlePath(app()))

    bundle.delete()
    assertNull(OtaUpdater.startupBundlePath(app()))
    // A missing file clears LOADING, so the next start falls back to the APK bundle.
    assertFalse(prefs().contains(OtaKeys.LOADING))
  }
}
