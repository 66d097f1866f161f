/*
 * An exception carrying the HTTP status of a failed call request.
 */
package com.norroren.lingjing.mobile.calls

class CallHttpError(val status: Int) : Exception("call_http_$status")
