/*
 * What the tests share: the app Robolectric started from the manifest, its OTA preferences and
 * bundle files, the update thread, the AAMGOta log, and a manifest to vary.
 */
package com.torrerel.mobile

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

const val RUNTIME = BuildConfig.OTA_RUNTIME_VERSION

fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

fun prefs(): SharedPreferences = app().getSharedPreferences(OtaKeys.STORE, Context.MODE_PRIVATE)

fun otaDir() = File(app().filesDir, "ota")

fun bundleDir(sha: String) = File(otaDir(), sha)

/** Writes a bundle directory that holds index.android.bundle, and returns the bundle file. */
fun saveBundle(sha: String): File =
  File(bundleDir(sha), OtaKeys.BUNDLE).apply {
    parentFile.mkdirs()
    writeText("// bundle $sha")
  }

/** Saves [sha] as a pending download for this runtime, and returns its bundle file. */
fun pend(sha: String, sequence: Long): File {
  prefs().edit().putString(OtaKeys.RUNTIME, RUNTIME).putString(OtaKeys.PENDING, sha)
    .putLong(OtaKeys.PENDING_SEQUENCE, sequence).commit()
  return saveBundle(sha)
}

/** Waits for every update check still running, so none reaches a server started after it. */
fun awaitUpdateThreads() {
  Thread.getAllStackTraces().keys.filter { it.name == "aamg-ota" }.forEach { it.join(30_000) }
}

fun otaLog(): List<String> = ShadowLog.getLogsForTag("AAMGOta").map { it.msg }

/** A well-formed manifest, with each change put in (a null value removes the key). */
fun manifestJson(vararg changes: Pair<String, Any?>): JSONObject =
  JSONObject()
    .put("sequence", 4)
    .put("gitSha", "0a1b2c3d")
    .put("bundleUrl", "https://ota-download.example/bundles/0a1b2c3d.zip")
    .put("sha256", "ab".repeat(32))
    .put("createdAt", "2026-12-01T10:00:00Z")
    .put("storeUpdateRequired", false)
    .put("signing_key_id", "release-1")
    .put("signature", Base64.getEncoder().encodeToString(ByteArray(64)))
    .apply { changes.forEach { (key, value) -> put(key, value) } }

class MapStore(vararg entries: Pair<String, Any>) : OtaStateStore {
  private val values = mutableMapOf(*entries)

  override fun getString(key: String): String? = values[key] as String?

  override fun getLong(key: String, fallback: Long): Long = values[key] as Long? ?: fallback

  override fun write(strings: Map<String, String?>, longs: Map<String, Long>) {
    strings.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
    values.putAll(longs)
  }
}
