/*
 * Hosts the React Native component named main, using a ReactActivityDelegateWrapper around the
 * default delegate, with Fabric on or off as the new-architecture entry point reports. Activity
 * results go to ScreenCaptureModule first, and React Native sees only the ones it does not take.
 */
package com.norroren.lingjing.mobile

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.norroren.lingjing.mobile.screencapture.ScreenCaptureModule

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {},
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Null is passed up instead of the saved bundle, so a recreated activity starts its React
    // views fresh rather than restoring their old state.
    super.onCreate(null)
  }

  // The screen-capture consent comes back here; other results go on as usual.
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (!ScreenCaptureModule.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
  }
}
