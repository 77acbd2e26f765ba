/*
 * Stand-in for React Native's ReactApplicationContext, the context that native modules are made with.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)
