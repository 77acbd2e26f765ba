/*
 * Names the preference store and the keys for OTA bookkeeping: the runtime, the pending, loading
 * and applied bundle ids with their sequences, the store link and the bundle file name.
 */
package com.torrerel.mobile

object OtaKeys {
  const val STORE = "aamg-ota"
  const val RUNTIME = "runtime_version"
  const val PENDING = "pending_sha"
  const val LOADING = "loading_sha"
  const val APPLIED = "applied_sha"
  const val PENDING_SEQUENCE = "pending_sequence"
  const val LOADING_SEQUENCE = "loading_sequence"
  const val APPLIED_SEQUENCE = "applied_sequence"
  const val STORE_UPDATE_URL = "store_update_url"
  const val BUNDLE = "index.android.bundle"
}
