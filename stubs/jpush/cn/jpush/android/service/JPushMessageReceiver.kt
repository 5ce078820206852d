// Stand-in for the push service's Android client: the receiver that hands the app its
// registration id and the results of its tag and alias operations.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val registrationId = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID)
        val message = intent.getSerializableExtra(JPushInterface.EXTRA_MESSAGE) as JPushMessage?
        when {
            registrationId != null -> onRegister(context, registrationId)
            message?.alias != null -> onAliasOperatorResult(context, message)
            message != null -> onTagOperatorResult(context, message)
        }
    }

    open fun onRegister(context: Context, registrationId: String) {}

    open fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {}

    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {}
}
