/*
 * Stand-in for React Native's ReactNativeHost, the old architecture's host, which this app does not
 * build.
 */
package com.facebook.react

abstract class ReactNativeHost
