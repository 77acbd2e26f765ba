/*
 * Stand-in for React Native's autolinking output. No autolinked package's native code is in this
 * checkout, so the list starts empty.
 */
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf()
}
