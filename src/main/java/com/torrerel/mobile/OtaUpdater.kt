/*
 * Chooses which JS bundle the app boots and, on a daemon thread, pulls signed bundle updates into
 * app-private storage. checkForUpdate first checks the compiled runtime version, key and host.
 * install then runs a fixed chain: download and parse the manifest, check its Ed25519 signature
 * and sequence, handle a store-update request, skip a bundle already running, download the
 * archive, match its sha256, unzip it and record it as pending. State lives in the "aamg-ota"
 * SharedPreferences through PrefsStore and in per-sha directories under filesDir/ota.
 * startupBundlePath, markLaunched and storeUpdateUrl hold this object's monitor around their store
 * access.
 */
package com.torrerel.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Android-side OTA updater: fetch, verify, install, and pick the bundle to boot.
 *
 * The lifecycle this class owns:
 *
 *   1. [startupBundlePath] decides which JS bundle the app boots: a saved OTA
 *      bundle for the runtime version this build ships, or the bundle
 *      embedded in the APK.
 *   2. [checkForUpdate] fetches the channel manifest on a background thread,
 *      verifies its Ed25519 signature against the compiled public key, checks
 *      the sequence is above the last applied one, downloads the bundle archive,
 *      verifies its sha256 against the signed manifest, and installs it. The
 *      new bundle loads on the next cold start.
 *   3. [markLaunched] confirms the current bundle.
 *
 * Every failure during an update check is logged and swallowed: the current
 * bundle is kept.
 */
object OtaUpdater {
  /**
   * Cap on a downloaded bundle archive: 64 MiB (64 × 1024 × 1024); past it, httpGet returns null.
   */
  private const val MAX_BUNDLE_BYTES = 67_108_864
  /**
   * Cap on the manifest body: 64 KiB.
   */
  private const val MAX_MANIFEST_BYTES = 65_536
  private const val TAG = "AAMGOta"

  /**
   * Accepts exactly 64 lowercase hex characters; checkForUpdate turns OTA off when
   * OTA_RUNTIME_VERSION does not match.
   */
  private val RUNTIME_VERSION = Regex("^[0-9a-f]{64}\$")

  /** The version this build serves; fixed per binary. */
  private const val OTA_RUNTIME_VERSION = BuildConfig.OTA_RUNTIME_VERSION

  private const val DOWNLOAD_HOST = "https://ota-download.example"

  /**
   * Base64 of a DER SubjectPublicKeyInfo; rawPublicKey checks its 12-byte header and extracts the
   * 32 raw key bytes.
   */
  private const val PUBLIC_KEY_B64 = BuildConfig.OTA_PUBLIC_KEY

  /** The git sha of the bundle embedded in the APK. */
  private const val BUILT_WITH_BUNDLE_SHA = BuildConfig.OTA_GIT_SHA

  /**
   * Each installed bundle unpacks to ota/<gitSha> under filesDir, and runningGitSha and install
   * both build paths from this root.
   */
  private fun bundleDir(context: Context): File = File(context.filesDir, "ota")

  // Reads and writes of the OTA state that must not interleave are serialised
  // on this object's monitor.
  private fun store(context: Context): OtaStateStore =
    PrefsStore(context.getSharedPreferences(OtaKeys.STORE, Context.MODE_PRIVATE))

  /**
   * Returns the JS bundle path the app should boot, or null to boot the
   * bundle embedded in the APK.
   */
  fun startupBundlePath(context: Context): String? {
    // The monitor keeps the runtime-version read and bundle selection from interleaving with
    // markLaunched or storeUpdateUrl.
    return synchronized(this) {
      val store = this.store(context)
      // Read before selectStartupBundle runs, so the log below compares against the value saved
      // before this call.
      val previousVersion = store.getString(OtaKeys.RUNTIME)
      val sha = selectStartupBundle(store, bundleDir(context), OTA_RUNTIME_VERSION)

      // Saved bundles from another runtime version are discarded.
      if (previousVersion != OTA_RUNTIME_VERSION) {
        Log.i(
          TAG,
          "runtime version changed (${previousVersion ?: "none"} -> $OTA_RUNTIME_VERSION): discarded saved bundles",
        )
      }
      // null means no saved bundle was chosen, and the caller boots the APK's embedded bundle.
      if (sha == null) {
        Log.i(TAG, "using the embedded bundle")
      } else {
        Log.i(TAG, "loading OTA bundle $sha")
      }
      sha
    }
  }

  /**
   * The sha of the OTA bundle the app is running, or null when the saved state
   * belongs to another runtime version or no saved bundle is being loaded.
   */
  fun runningGitSha(context: Context): String? {
    val store = this.store(context)
    // A loading_sha saved under another runtime version is ignored, so a bundle built for a
    // different binary is never reported as running.
    if (store.getString(OtaKeys.RUNTIME) != OTA_RUNTIME_VERSION) return null
    val loading = store.getString(OtaKeys.LOADING) ?: return null
    // The sha is reported only while its directory still holds index.android.bundle; a missing
    // bundle file yields null.
    if (File(File(bundleDir(context), loading), OtaKeys.BUNDLE).isFile) return loading
    return null
  }

  /** Record that the current bundle booted. */
  fun markLaunched(context: Context) {
    synchronized(this) {
      val sha = confirmLaunch(this.store(context), bundleDir(context))
      if (sha != null) {
        Log.i(TAG, "bundle $sha confirmed launched")
      }
    }
  }

  /** The saved store-update url, if the server asked for a store update. */
  fun storeUpdateUrl(context: Context): String? =
    synchronized(this) { savedStoreUpdateUrl(this.store(context)) }

  /**
   * Start an asynchronous update check. A no-op when OTA is not configured.
   */
  fun checkForUpdate(context: Context) {
    // These three checks are cheap and run on the caller's thread; only the network work goes to
    // the background.
    if (!OTA_RUNTIME_VERSION.matches(RUNTIME_VERSION)) {
      Log.w(TAG, "no usable runtime version ($OTA_RUNTIME_VERSION); OTA is off")
      return
    }
    val publicKey = rawPublicKey()
    if (publicKey == null) {
      Log.w(TAG, "no compiled OTA public key; OTA is off")
      return
    }
    if (DOWNLOAD_HOST.isEmpty()) {
      Log.w(TAG, "no OTA download host for this build; OTA is off")
      return
    }
    // applicationContext is passed so the thread holds no Activity, and daemon status lets the
    // process exit without waiting for it.
    Thread({ install(context.applicationContext, DOWNLOAD_HOST, OTA_RUNTIME_VERSION, publicKey) }, "aamg-ota")
      .apply {
        isDaemon = true
      }
      .start()
  }

  /**
   * Fetch the channel manifest and, when it names another bundle, install it.
   * Never throws: every failure keeps the current bundle.
   */
  private fun install(context: Context, host: String, runtime: String, publicKey: ByteArray) {
    try {
      // The path is per platform and runtime version, so a build with another runtime version
      // never reads this manifest.
      val manifestUrl = "$host/ota/android/$runtime/latest.json"
      val body = httpGet(manifestUrl, MAX_MANIFEST_BYTES)
      if (body == null) {
        Log.i(TAG, "no manifest at $manifestUrl: keeping the current bundle")
        return
      }
      val manifest =
        OtaManifest.parse(JSONObject(body.toString(Charsets.UTF_8)))

      // A manifest the parser rejects is treated like an unsigned one: nothing
      // read from it is acted on.
      if (manifest == null) {
        Log.w(TAG, "rejected manifest: it is not one the publish path can produce")
        return
      }

      // 1. The signature is what decides whether anything below is allowed to
      // happen.
      val signature = Base64.decode(manifest.signature, Base64.DEFAULT)
      try {
        // The signature is checked over manifest.canonicalBytes() rather than the received body;
        // Ed25519Verify.verify throws GeneralSecurityException on a mismatch.
        Ed25519Verify(publicKey).verify(signature, manifest.canonicalBytes())
      } catch (e: Exception) {
        Log.w(TAG, "rejected manifest: signature does not verify (${e.message})")
        return
      }
      val store = this.store(context)
      // The sequence is checked only after the signature passes, so an unsigned manifest never
      // reaches the sequence decision.
      if (!acceptsSequence(store, manifest.sequence)) {
        Log.w(TAG, "rejected manifest: sequence ${manifest.sequence} is not above the applied sequence")
        return
      }

      // 2. storeUpdateRequired asks for the APK to be replaced; no bundle is
      // downloaded.
      if (manifest.storeUpdateRequired) {
        // The logged url is whatever recordStoreUpdate returns, and storeUpdateUrl reads the saved
        // value later.
        val stored = recordStoreUpdate(store, manifest.updateUrl)
        Log.i(TAG, "server requires a store update: download nothing, update at $stored")
        return
      }
      // Called with null whenever the signed manifest does not require a store update.
      recordStoreUpdate(store, null)
      // Skipping a bundle that is already running stops this check from
      // re-downloading and re-installing it.
      if (
        manifest.gitSha == (runningGitSha(context) ?: BUILT_WITH_BUNDLE_SHA)
      ) {
        Log.i(TAG, "already running bundle ${manifest.gitSha}")
        return
      }

      // 3. The archive must match the sha256 in the signed manifest.
      val bundleBytes = httpGet(manifest.bundleUrl, MAX_BUNDLE_BYTES)
      if (bundleBytes == null) {
        Log.w(TAG, "rejected update: the bundle at ${manifest.bundleUrl} could not be downloaded")
        return
      }
      val actualSha = sha256Hex(bundleBytes)
      // sha256Hex yields lowercase hex, so manifest.sha256 must also be lowercase to match.
      if (actualSha != manifest.sha256) {
        Log.w(TAG, "rejected update: sha256 $actualSha does not match the manifest ${manifest.sha256}")
        return
      }

      // 4. Unpack into the bundle directory named after the sha.
      val target = File(bundleDir(context), manifest.gitSha)
      if (!unzip(bundleBytes, target)) {
        // A partial unpack is removed so no half-written directory remains under that sha.
        target.deleteRecursively()
        Log.w(TAG, "rejected update: the bundle archive is not a usable bundle")
        return
      }

      // 5. Remember it as pending; it loads on the next cold start.
      store.write(
        strings = mapOf(
          OtaKeys.PENDING to manifest.gitSha,
          OtaKeys.RUNTIME to runtime,
        ),
        longs = mapOf(OtaKeys.PENDING_SEQUENCE to manifest.sequence),
      )
      Log.i(TAG, "installed bundle ${manifest.gitSha} (sequence ${manifest.sequence}); it loads on the next cold start")
    } catch (e: Exception) {
      // Any unexpected error keeps the current bundle.
      Log.w(TAG, "update check failed: ${e.javaClass.simpleName}: ${e.message}")
    }
  }

  /**
   * The compiled key, or null when none applies.
   *
   * A key of the wrong shape is reported and treated as
   * absent rather than handed to Tink: "OTA is off" is a safe state, a crash
   * in this class is not.
   */
  private fun rawPublicKey(): ByteArray? {
    if (PUBLIC_KEY_B64.isEmpty()) return null
    val der =
      try {
        Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
      } catch (e: IllegalArgumentException) {
        Log.w(TAG, "compiled OTA public key is not base64: ${e.message}")
        return null
      }
    // SubjectPublicKeyInfo for Ed25519 is a 12-byte header then 32 key bytes.
    val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    // Example: a valid value decodes to 44 bytes, 12 header bytes then 32 key bytes; any other
    // length or header returns null.
    if (der.size != 32 + 12 || !der.copyOfRange(0, 12).contentEquals(prefix)) {
      Log.w(TAG, "compiled OTA public key is not an Ed25519 SPKI key")
      return null
    }
    // Indices 12 until 44 are the raw 32-byte Ed25519 key that Ed25519Verify expects.
    return der.copyOfRange(12, 32 + 12)
  }

  /** GET a resource, or null on 404, on another non-200 status, or when it exceeds [limit] bytes. */
  private fun httpGet(url: String, limit: Int): ByteArray? {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 10_000
      connection.readTimeout = 20_000
      // HttpURLConnection follows redirects only within the same protocol, never from HTTPS to
      // HTTP or back.
      connection.instanceFollowRedirects = true
      connection.setRequestProperty("Accept", "application/json, application/zip, */*")
      val responseCode = connection.responseCode
      // Every non-200 status returns null; a 404 is not logged here, and install reports it as no
      // manifest.
      when (responseCode) {
        200 -> Unit
        404 -> return null
        else -> {
          Log.w(TAG, "GET $url answered HTTP $responseCode")
          return null
        }
      }
      // Refuse obvious oversize from headers; a lying header is also caught by
      // the stream bound below.
      if (connection.contentLengthLong > limit) {
        Log.w(TAG, "GET $url is larger than $limit bytes")
        return null
      }
      connection.inputStream.use { input ->
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        var read = input.read(chunk)
        while (read >= 0) {
          out.write(chunk, 0, read)
          // The size is checked after each write, so at most one 16 KiB chunk past the limit is
          // buffered before the method returns null.
          if (out.size() > limit) {
            Log.w(TAG, "GET $url exceeded $limit bytes")
            return null
          }
          read = input.read(chunk)
        }
        return out.toByteArray()
      }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Each byte formats as two lowercase hex digits, so a 32-byte digest gives 64 characters.
   */
  private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
      .digest(bytes)
      .joinToString("") { "%02x".format(it) }

  /**
   * Unpack the zip into [target]. Entry names are checked against [target] so
   * a crafted archive cannot write outside it. Returns true only when
   * the result looks like a bundle - it must contain the entry bundle file.
   */
  private fun unzip(bytes: ByteArray, target: File): Boolean {
    // The canonical path resolves symlinks and '..', so the containment check below compares real
    // locations.
    val targetCanonical = target.canonicalFile
    // Any earlier content for this sha is wiped, so files from an older unpack cannot mix in.
    targetCanonical.deleteRecursively()
    if (!targetCanonical.mkdirs()) return false

    var entries = 0
    ZipInputStream(bytes.inputStream()).use { zip ->
      var entry = zip.nextEntry
      while (entry != null) {
        entries += 1
        // Example: the 5,001st entry returns false, and the caller then deletes the target.
        if (entries > MAX_ENTRIES) return false

        val entryFile = File(targetCanonical, entry.name).canonicalFile
        // Appending the separator stops a sibling such as ota/abc-x from passing as inside
        // ota/abc; an entry that resolves to the root itself is also rejected.
        if (entryFile == targetCanonical || !entryFile.path.startsWith(targetCanonical.path + File.separator)) {
          Log.w(TAG, "rejected bundle entry ${entry.name}: outside the bundle directory")
          return false
        }
        if (entry.isDirectory) {
          entryFile.mkdirs()
        } else {
          entryFile.parentFile?.mkdirs()
          // copyTo reads only the current entry, because ZipInputStream reports end of stream at
          // each entry boundary.
          FileOutputStream(entryFile).use { zip.copyTo(it) }
        }
        entry = zip.nextEntry
      }
    }
    // The archive passes only when index.android.bundle sits directly in the target directory.
    return File(targetCanonical, OtaKeys.BUNDLE).isFile
  }

  private const val MAX_ENTRIES = 5_000

  /**
   * SharedPreferences-backed [OtaStateStore].
   */
  private class PrefsStore(private val prefs: SharedPreferences) : OtaStateStore {
    /**
     * The null fallback lets callers treat an absent key as never recorded.
     */
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun getLong(key: String, fallback: Long): Long = prefs.getLong(key, fallback)

    override fun write(strings: Map<String, String?>, longs: Map<String, Long>) {
      val editor = prefs.edit()
      for ((key, value) in strings) {
        // A null value removes the key instead of storing it.
        if (value == null) editor.remove(key) else editor.putString(key, value)
      }
      for ((key, value) in longs) {
        editor.putLong(key, value)
      }
      // apply updates the in-memory preferences at once and writes to disk asynchronously.
      editor.apply()
    }
  }
}
