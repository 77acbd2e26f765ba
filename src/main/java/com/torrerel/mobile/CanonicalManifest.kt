/*
 * Builds the exact text that the manifest's Ed25519 signature covers: every signed field in
 * alphabetical key order on one line with no whitespace, with string values escaped by jsonString.
 */
package com.torrerel.mobile

/**
 * The canonical text of the manifest's signed fields: one line, fixed key
 * order.
 */
fun canonicalManifestText(manifest: OtaManifest): String =
  buildString {
    append("{")
    append("\"bundleUrl\":").append(jsonString(manifest.bundleUrl))
    append(",\"createdAt\":").append(jsonString(manifest.createdAt))
    append(",\"gitSha\":").append(jsonString(manifest.gitSha))
    // sequence and storeUpdateRequired are written as a bare JSON number and boolean, and a
    // missing updateUrl becomes the literal null.
    append(",\"sequence\":").append(manifest.sequence)
    append(",\"sha256\":").append(jsonString(manifest.sha256))
    append(",\"signing_key_id\":").append(jsonString(manifest.signingKeyId))
    append(",\"storeUpdateRequired\":").append(if (manifest.storeUpdateRequired) "true" else "false")
    append(",\"updateUrl\":").append(manifest.updateUrl?.let { jsonString(it) } ?: "null")
    append("}")
  }

/** [value] as a quoted JSON string, with control characters escaped. */
private fun jsonString(value: String): String {
  val builder = StringBuilder("\"")
  for (c in value) {
    when {
      c == '"' -> builder.append("\\\"")
      c == '\\' -> builder.append("\\\\")
      c == '\n' -> builder.append("\\n")
      c == '\r' -> builder.append("\\r")
      c == '\t' -> builder.append("\\t")
      c.code < 32 -> builder.append("\\u%04x".format(c.code))
      else -> builder.append(c)
    }
  }
  return builder.append('"').toString()
}
