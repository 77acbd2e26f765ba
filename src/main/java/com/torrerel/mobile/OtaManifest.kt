/*
 * Parses an OTA manifest from JSON and returns null, rather than throwing, when a field is missing
 * or malformed. canonicalBytes encodes the text from canonicalManifestText as UTF-8 bytes.
 */
package com.torrerel.mobile

import org.json.JSONObject

data class OtaManifest(
  val sequence: Long,
  val gitSha: String,
  val bundleUrl: String,
  val sha256: String,
  val createdAt: String,
  val storeUpdateRequired: Boolean,
  val updateUrl: String?,
  val signingKeyId: String,
  val signature: String,
) {
  fun canonicalBytes(): ByteArray = canonicalManifestText(this).toByteArray()

  companion object {
    // Lower-case hex only, so 7 to 40 characters allows both short and full git hashes.
    private val GIT_SHA = Regex("^[0-9a-f]{7,40}\$")
    private val SHA256_HEX = Regex("^[0-9a-f]{64}\$")

    fun parse(json: JSONObject): OtaManifest? {
      // Absent keys get defaults that the checks below reject, such as sequence -1 or an empty
      // sha256.
      val manifest = OtaManifest(
        sequence = json.optLong("sequence", -1),
        gitSha = json.optString("gitSha", ""),
        bundleUrl = json.optString("bundleUrl", ""),
        sha256 = json.optString("sha256", ""),
        createdAt = json.optString("createdAt", ""),
        storeUpdateRequired = json.optBoolean("storeUpdateRequired", false),
        updateUrl = if (json.isNull("updateUrl")) null else json.optString("updateUrl", ""),
        signingKeyId = json.optString("signing_key_id", ""),
        signature = json.optString("signature", ""),
      )

      if (
        manifest.sequence < 0 ||
        !GIT_SHA.matches(manifest.gitSha) ||
        !SHA256_HEX.matches(manifest.sha256) ||
        manifest.signingKeyId.isEmpty() ||
        manifest.signature.isEmpty() ||
        !manifest.bundleUrl.startsWith("https://")
      ) {
        return null
      }

      // A required store update must carry an https link. isNull is true both for JSON null and
      // for a missing key, so updateUrl is null in either case.
      if (
        manifest.storeUpdateRequired &&
        (manifest.updateUrl == null ||
          manifest.updateUrl.isEmpty() ||
          !manifest.updateUrl.startsWith("https://"))
      ) {
        return null
      }

      return manifest
    }
  }
}
