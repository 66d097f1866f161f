package com.norroren.lingjing.mobile

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.norroren.lingjing.mobile.calls.ProactiveCallPackage
import com.norroren.lingjing.mobile.screencapture.ScreenCapturePackage
import com.norroren.lingjing.mobile.update.ApkIntegrityPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    // The app's own native modules, handed to React Native next to those of its libraries.
    override fun getPackages(): List<ReactPackage> =
      listOf(ApkIntegrityPackage(), ProactiveCallPackage(), ScreenCapturePackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
