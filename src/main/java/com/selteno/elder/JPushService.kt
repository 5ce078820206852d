/*
 * Gives the app its own subclass of the push SDK's JCommonService, without adding any behavior.
 */
package com.selteno.elder

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
