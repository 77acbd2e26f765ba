/*
 * Tracks OTA bundles by id in the store: a download is pending, becomes loading at the next start,
 * and becomes applied once confirmLaunch runs. Each id names a directory under root that holds the
 * bundle file. Sequences only rise, and only https store links are kept.
 */
package com.torrerel.mobile

import java.io.File

/**
 * Picks the OTA bundle to load at startup, promoting a pending download and
 * clearing state that no longer matches the runtime or the files on disk.
 */
fun selectStartupBundle(store: OtaStateStore, root: File, runtimeVersion: String): String? {
  // A runtime change deletes every bundle and resets all keys, so a bundle from another runtime is
  // never loaded. This start returns null.
  if (store.getString(OtaKeys.RUNTIME) != runtimeVersion) {
    root.listFiles()?.forEach { it.deleteRecursively() }
    store.write(
      strings = mapOf(
        OtaKeys.RUNTIME to runtimeVersion,
        OtaKeys.PENDING to null,
        OtaKeys.LOADING to null,
        OtaKeys.APPLIED to null,
        OtaKeys.STORE_UPDATE_URL to null,
      ),
      longs = mapOf(
        OtaKeys.PENDING_SEQUENCE to 0,
        OtaKeys.LOADING_SEQUENCE to 0,
        OtaKeys.APPLIED_SEQUENCE to 0,
      ),
    )
    return null
  }

  val applied = store.getString(OtaKeys.APPLIED)
  val loading = store.getString(OtaKeys.LOADING)

  // A bundle still marked loading at startup was never confirmed, so it is deleted and never
  // retried; the applied bundle, if any, loads again.
  if (loading != null && loading != applied) {
    File(root, loading).deleteRecursively()
    store.write(
      strings = mapOf(OtaKeys.LOADING to applied),
      longs = mapOf(OtaKeys.LOADING_SEQUENCE to store.getLong(OtaKeys.APPLIED_SEQUENCE, 0)),
    )
  }

  // Promotion carries the sequence over: pending 12 becomes loading 12, and the pending sequence
  // resets to 0.
  store.getString(OtaKeys.PENDING)?.let { downloaded ->
    store.write(
      strings = mapOf(
        OtaKeys.LOADING to downloaded,
        OtaKeys.PENDING to null,
      ),
      longs = mapOf(
        OtaKeys.LOADING_SEQUENCE to store.getLong(OtaKeys.PENDING_SEQUENCE, 0),
        OtaKeys.PENDING_SEQUENCE to 0,
      ),
    )
  }

  val candidate = store.getString(OtaKeys.LOADING) ?: return null
  val bundle = File(File(root, candidate), OtaKeys.BUNDLE)
  // Returns null when the loading id has no bundle file in its directory.
  if (!bundle.isFile) {
    // The named bundle is missing on disk, so forget it.
    store.write(strings = mapOf(OtaKeys.LOADING to null), longs = mapOf(OtaKeys.LOADING_SEQUENCE to 0))
    return null
  }
  return bundle.absolutePath
}

fun acceptsSequence(store: OtaStateStore, sequence: Long): Boolean {
  // With applied 5 and loading 7, only 8 or higher is accepted.
  val highest = maxOf(
    store.getLong(OtaKeys.APPLIED_SEQUENCE, 0),
    store.getLong(OtaKeys.LOADING_SEQUENCE, 0),
  )
  return sequence > highest
}

fun confirmLaunch(store: OtaStateStore, root: File): String? {
  val confirmed = store.getString(OtaKeys.LOADING) ?: return null
  store.write(
    strings = mapOf(OtaKeys.APPLIED to confirmed),
    longs = mapOf(OtaKeys.APPLIED_SEQUENCE to store.getLong(OtaKeys.LOADING_SEQUENCE, 0)),
  )

  // Only the confirmed bundle and any pending download survive; every other directory is removed,
  // including the previously applied one.
  val retained = setOfNotNull(confirmed, store.getString(OtaKeys.PENDING))
  root.listFiles()?.forEach { directory ->
    if (directory.name !in retained) {
      directory.deleteRecursively()
    }
  }
  return confirmed
}

fun savedStoreUpdateUrl(store: OtaStateStore): String? =
  store.getString(OtaKeys.STORE_UPDATE_URL)?.takeIf { it.startsWith("https://") }

fun recordStoreUpdate(store: OtaStateStore, updateUrl: String?): String? {
  // A null or non-https link clears the saved value, and the caller gets null back.
  val stored = updateUrl?.takeIf { it.startsWith("https://") }
  store.write(strings = mapOf(OtaKeys.STORE_UPDATE_URL to stored), longs = emptyMap())
  return stored
}
