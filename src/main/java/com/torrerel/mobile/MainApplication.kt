/*
 * Builds the React Native host with the autolinked packages plus the push and OTA packages,
 * loading whichever JS bundle the OTA updater selects for startup. On create it registers the run
 * notification channel, then loads React Native, then starts an update check.
 */
package com.torrerel.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * Lazy, so the startup bundle path is chosen once, the first time the host is read, and not
   * again for this process.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages.apply {
      add(PushPackage())
      add(OtaPackage())
    }

    getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
      jsBundleFilePath = OtaUpdater.startupBundlePath(this),
    )
  }

  override fun onCreate() {
    super.onCreate()
    ensureRunChannel()
    loadReactNative(this)
    OtaUpdater.checkForUpdate(this)
  }

  private fun ensureRunChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val mgr = getSystemService(NotificationManager::class.java) ?: return
      mgr.createNotificationChannel(
        NotificationChannel("runs_v2", "Run updates", NotificationManager.IMPORTANCE_HIGH),
      )
    }
  }
}
