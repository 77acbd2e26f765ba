/*
 * Runs OtaUpdater.checkForUpdate against OtaServer, which serves a temporary folder as the update
 * host. The test returns the last AAMGOta log line once the check thread ends, and walks a
 * manifest through missing, malformed and unsigned states.
 */
package com.torrerel.mobile

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import otaserver.OtaServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
  /**
   * The served folder's root is where the manifest path below is created.
   */
  @get:Rule val served = TemporaryFolder()

  /** Runs one update check to its end and returns its last log line. */
  private fun check(): String {
    OtaUpdater.checkForUpdate(app())
    awaitUpdateThreads()
    return otaLog().last()
  }

  @Test
  fun aServedManifestIsRejectedUntilItsSignatureVerifiesAgainstTheCompiledKey() {
    // The wait keeps the check begun at app start from reaching the server started below.
    awaitUpdateThreads() // the check that the app's start began
    val manifestUrl = "https://ota-download.example/ota/android/$RUNTIME/latest.json"
    val manifest = File(served.root, "ota/android/$RUNTIME/latest.json")
    OtaServer(served.root).use {
      assertEquals("no manifest at $manifestUrl: keeping the current bundle", check())

      manifest.parentFile.mkdirs()
      // Parsing rejects the http bundle URL before any signature check runs.
      manifest.writeText(manifestJson("bundleUrl" to "http://ota-download.example/b.zip").toString())
      assertEquals("rejected manifest: it is not one the publish path can produce", check())

      manifest.writeText(manifestJson().toString())
      // The manifest is well formed, but its signature does not verify against the compiled key.
      assertTrue(check().startsWith("rejected manifest: signature does not verify"))
    }
    // None of the rejected checks wrote preferences or downloaded a bundle.
    assertEquals(emptyMap<String, Any>(), prefs().all)
    assertTrue(otaDir().list().isNullOrEmpty())
  }
}
