package com.norroren.lingjing.mobile.screencapture

import android.app.Activity
import android.content.Intent
import android.os.*
import com.norroren.lingjing.mobile.MainActivity
import com.norroren.lingjing.mobile.example.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = ReactJsSide(app)
  private val capture = js.modules.getValue("LJScreenCapture") as ScreenCaptureModule

  private fun call(method: String) = js.call("LJScreenCapture", method)
  private fun rejection(method: String) = (runCatching { call(method) }.exceptionOrNull() as Rejection).code
  /** The system consent screen's answer when the user allows: the projection token. */
  private fun allowed() = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())

  private fun authorize(resultCode: Int, data: Intent?): Answer {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val answer = Answer()
    capture.authorize(answer)
    val request = shadowOf(main).nextStartedActivityForResult
    assertEquals(7821, request.requestCode)
    shadowOf(main).receiveResult(request.intent, resultCode, data)
    return answer
  }

  @Before
  fun dropGrant() {
    call("release") // the grant lives in the module's companion, which outlives a test
  }

  @Test
  fun job14_consentThroughMainActivityAuthorizesUntilReleased() {
    assertEquals(false, call("isAuthorized"))
    assertEquals("NOT_AUTHORIZED", rejection("grabFrame"))
    assertEquals(true, authorize(Activity.RESULT_OK, allowed()).value)
    assertEquals(true, call("isAuthorized"))
    assertEquals(true, call("release"))
    assertEquals(false, call("isAuthorized"))
    assertEquals("NOT_AUTHORIZED", rejection("grabFrame"))
  }

  /**
   * Robolectric draws no frame into the ImageReader, so a capture that starts ends as NO_FRAME; a
   * second grab started before the first one's read keeps its own reader.
   */
  @Test
  fun grabFrame_afterConsentStartsTheCapture() {
    authorize(Activity.RESULT_OK, allowed())
    val frames = listOf(Answer(), Answer()).onEach { capture.grabFrame(it) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    assertTrue(settle { frames.all { it.settled } })
    assertEquals(listOf("NO_FRAME", "NO_FRAME"), frames.map { it.rejection?.code })
  }

  @Test
  fun authorize_needsAResumedActivityAndAGrantWithData() {
    assertEquals("NO_ACTIVITY", rejection("authorize"))
    assertEquals("USER_DENIED", authorize(Activity.RESULT_OK, null).rejection?.code)
    assertEquals(false, call("isAuthorized"))
  }
}
