/*
 * The app's start, run by the README's start command and left out of the test run. Robolectric
 * boots MainApplication from the manifest as Android does, while the update server's replacement
 * serves the folder that -Dota.root names. This then plays React Native's part: it reads the host,
 * starts it and calls AAMGOta as JS would, waits for the update check and prints the app's log.
 */
package com.torrerel.mobile

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import otaserver.OtaServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
  companion object {
    private lateinit var server: OtaServer

    @JvmStatic
    @BeforeClass
    fun serve() {
      server = OtaServer(File(System.getProperty("ota.root") ?: error("name the served folder: -Dota.root=DIR")))
    }

    @JvmStatic
    @AfterClass
    fun stop() = server.close()
  }

  @Test
  fun start() {
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    println("JS bundle: ${host.jsBundleFilePath ?: "the one inside the APK"}")
    host.start()
    val ota = host.nativeModule(OtaModule.NAME) as OtaModule
    println("${OtaModule.NAME} constants: ${ota.getConstants()}")
    ota.markLaunched()
    ota.getStoreUpdateUrl(object : Promise {
      override fun resolve(value: Any?) = println("store update url: $value")
    })
    awaitUpdateThreads()
    otaLog().forEach { println("${OtaModule.NAME}: $it") }
  }
}
