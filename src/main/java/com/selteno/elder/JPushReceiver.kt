/*
 * Handles the push SDK's registration callback by tagging this device with JPushTag. When a Member
 * is stored in the default Realm, it also sets the push alias to the first member's phone. The
 * results of both operations arrive later in the two operator callbacks, which only log them.
 */
package com.selteno.elder

import android.content.Context
import android.util.Log

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.service.JPushMessageReceiver

import io.realm.Realm

class JPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String) {
        Log.d("JPushReceiver", "onRegister")
        JPushInterface.setTags(context, 0, mutableSetOf(JPushTag))
        val realm = Realm.getDefaultInstance()
        val member = realm.where(Member::class.java).findFirst()
        member?.let {
            JPushInterface.setAlias(context, 0, it.phone)
        }
    }

    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.d("JPushReceiver", "onTagOperatorResult " + jPushMessage)
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Log.d("JPushReceiver", "onAliasOperatorResult " + jPushMessage)
    }

}
