/*
 * Subclasses JPush's JCommonService without adding any behavior.
 */
package com.norroren.lingjing.mobile.calls

import cn.jpush.android.service.JCommonService

class CallPushService : JCommonService()
