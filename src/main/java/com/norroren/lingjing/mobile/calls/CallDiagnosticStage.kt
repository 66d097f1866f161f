/*
 * Lists the diagnostic stages of an incoming call, from push receipt to ringing.
 */
package com.norroren.lingjing.mobile.calls

enum class CallDiagnosticStage {
  PUSH,
  ADMISSION,
  FOREGROUND,
  VERIFICATION,
  RINGING,
}
