/*
 * Exercises the pure OTA rules without Android storage or the network. It covers which manifests
 * parse, the exact canonical text that is signed, which sequences are accepted, and how a store
 * update link is recorded. MapStore takes the place of the preferences so state can be seeded from
 * a plain map.
 */
package com.torrerel.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules an update check rests on, run without the network. */
class OtaRulesTest {
  @Test
  fun parseRejectsWhatThePublishPathCannotProduce() {
    // Each pair changes one field of the valid manifest, and a null value removes that key. The
    // changes are: no sequence, an uppercase gitSha, a 62-character sha256 instead of 64, an empty
    // key id, no signature, an http bundle URL, and a store update with no link.
    val rejected = listOf(
      "sequence" to null,
      "gitSha" to "0A1B2C3D",
      "sha256" to "ab".repeat(31),
      "signing_key_id" to "",
      "signature" to null,
      "bundleUrl" to "http://ota-download.example/b.zip",
      "storeUpdateRequired" to true,
    )
    // The message names the pair, so a failure shows which change was wrongly accepted.
    rejected.forEach { change -> assertNull("$change", OtaManifest.parse(manifestJson(change))) }
    // A store update with only an http link is rejected as well.
    assertNull(OtaManifest.parse(manifestJson("storeUpdateRequired" to true, "updateUrl" to "http://store.example")))

    val plain = OtaManifest.parse(manifestJson())
    assertNotNull(plain)
    // A plain manifest without storeUpdateRequired has no update link.
    assertNull(plain!!.updateUrl)
    val storeUpdate = OtaManifest.parse(manifestJson("storeUpdateRequired" to true, "updateUrl" to "https://store.example"))
    assertEquals("https://store.example", storeUpdate!!.updateUrl)
  }

  @Test
  fun canonicalBytesFixTheKeyOrderAndEscapeStrings() {
    val manifest = OtaManifest(
      sequence = 7,
      gitSha = "0a1b2c3d",
      bundleUrl = "https://ota-download.example/a\"b\\c",
      sha256 = "ab",
      createdAt = "line\nnext\u0001",
      storeUpdateRequired = false,
      updateUrl = null,
      signingKeyId = "release-1",
      signature = "ignored",
    )
    // The raw string holds the escapes as literal text, and the signature field does not appear,
    // because the signed text excludes it.
    assertEquals(
      """{"bundleUrl":"https://ota-download.example/a\"b\\c","createdAt":"line\nnext\u0001",""" +
        """"gitSha":"0a1b2c3d","sequence":7,"sha256":"ab","signing_key_id":"release-1",""" +
        """"storeUpdateRequired":false,"updateUrl":null}""",
      String(manifest.canonicalBytes()),
    )
  }

  @Test
  fun onlyASequenceAboveBothTheAppliedAndTheLoadingOneIsAccepted() {
    // A candidate must exceed the larger of the two stored sequences. Here the larger is 7, so 7
    // fails and 8 passes.
    val loadingHigher = MapStore(OtaKeys.APPLIED_SEQUENCE to 5L, OtaKeys.LOADING_SEQUENCE to 7L)
    assertFalse(acceptsSequence(loadingHigher, 7))
    assertTrue(acceptsSequence(loadingHigher, 8))
    // Here the applied sequence is the larger one, at 9, so 9 fails and 10 passes.
    val appliedHigher = MapStore(OtaKeys.APPLIED_SEQUENCE to 9L, OtaKeys.LOADING_SEQUENCE to 7L)
    assertFalse(acceptsSequence(appliedHigher, 9))
    assertTrue(acceptsSequence(appliedHigher, 10))
  }

  @Test
  fun recordStoreUpdateKeepsOnlyAnHttpsLink() {
    val store = MapStore()
    assertEquals("https://store.example/app", recordStoreUpdate(store, "https://store.example/app"))
    assertEquals("https://store.example/app", store.getString(OtaKeys.STORE_UPDATE_URL))
    // An http link is refused, and it also erases the previously stored https link.
    assertNull(recordStoreUpdate(store, "http://store.example/app"))
    assertNull(store.getString(OtaKeys.STORE_UPDATE_URL))
    recordStoreUpdate(store, "https://store.example/app")
    // A manifest with no link clears any link stored earlier.
    assertNull(recordStoreUpdate(store, null))
    assertNull(store.getString(OtaKeys.STORE_UPDATE_URL))
  }
}
