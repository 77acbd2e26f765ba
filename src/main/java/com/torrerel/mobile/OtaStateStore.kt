/*
 * Reads OTA state by key, and writes string and long entries in a single call.
 */
package com.torrerel.mobile

interface OtaStateStore {
  fun getString(key: String): String?
  fun getLong(key: String, fallback: Long): Long
  fun write(strings: Map<String, String?>, longs: Map<String, Long>)
}
