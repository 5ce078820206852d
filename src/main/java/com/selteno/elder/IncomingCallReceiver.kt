package com.selteno.elder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.sip.SipAudioCall
import android.net.sip.SipProfile

/**
 * Listens for incoming SIP calls, intercepts and hands them off to MainActivity.
 */
class IncomingCallReceiver : BroadcastReceiver() {
    /**
     * Processes the incoming call, answers it, and hands it over to the
     * MainActivity.
     * @param context The context under which the receiver is running.
     * @param intent The intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val activity = context as MainActivity
        var call: SipAudioCall? = null
        try {
            call = activity.sipManager?.takeAudioCall(intent, listener)
            call?. let {
                it.answerCall(30)
                it.startAudio()
                it.setSpeakerMode(true)
                if (it.isMuted()) {
                    it.toggleMute()
                }
                activity.voipCall = it
                activity.updateStatus(it)
            }
        } catch (e: Exception) {
            if (call != null) {
                call.close()
            }
        }
    }

    private val listener: SipAudioCall.Listener = object : SipAudioCall.Listener() {
        override fun onRinging(call: SipAudioCall, caller: SipProfile) {
            try {
                call.answerCall(30)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
