// Stand-in for the push service's Android client (only its server SDK is served). init gives
// the device a registration id; each of it, setTags and setAlias is reported to the app's
// receiver, found by the action it declares in the manifest.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import java.util.UUID

object JPushInterface {
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    const val EXTRA_REGISTRATION_ID = "registrationId"
    const val EXTRA_MESSAGE = "message"

    private var registrationId: String? = null

    @JvmStatic
    fun setDebugMode(debug: Boolean) {}

    @JvmStatic
    fun init(context: Context?) {
        val id = registrationId ?: UUID.randomUUID().toString().also { registrationId = it }
        report(context, Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_REGISTRATION_ID, id))
    }

    @JvmStatic
    fun setTags(context: Context?, sequence: Int, tags: Set<String>) {
        report(context, Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_MESSAGE, JPushMessage(sequence, HashSet(tags), null)))
    }

    @JvmStatic
    fun setAlias(context: Context?, sequence: Int, alias: String) {
        report(context, Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_MESSAGE, JPushMessage(sequence, null, alias)))
    }

    private fun report(context: Context?, intent: Intent) {
        context?.sendBroadcast(intent.setPackage(context.packageName))
    }
}
