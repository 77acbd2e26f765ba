/*
 * Stand-in for React Native's DefaultReactHost. Its host keeps the bundle path and, when started,
 * makes one ReactApplicationContext and gathers each package's native modules by name.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String? = null,
  ): ReactHost = Host(context, packageList, jsBundleFilePath)

  private class Host(
    private val context: Context,
    private val packages: List<ReactPackage>,
    override val jsBundleFilePath: String?,
  ) : ReactHost {
    private var modules: Map<String, NativeModule> = emptyMap()

    override fun start() {
      val reactContext = ReactApplicationContext(context)
      modules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
    }

    override fun nativeModule(name: String): NativeModule? = modules[name]
  }
}
