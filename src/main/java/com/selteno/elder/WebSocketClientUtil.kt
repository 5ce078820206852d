/*
 * Wraps a WebSocket client and turns connection and server events into EventBus posts. Each post
 * is a fresh map whose notificationKey entry names the event: notificationSocketConnected once the
 * handshake completes, and notificationSendLocation for a matching incoming message. Close and
 * error are only logged, so subscribers receive no event for them.
 */
package com.selteno.elder

import android.util.Log
import org.greenrobot.eventbus.EventBus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

class WebSocketClientUtil(serverUri: URI) : WebSocketClient(serverUri) {
    private val TAG = WebSocketClientUtil::class.java.simpleName
    override fun onOpen(handshakedata: ServerHandshake) {
        Log.d(TAG, "Connected")
        val map: MutableMap<String, Any> = HashMap()
        map[notificationKey] = notificationSocketConnected
        EventBus.getDefault().post(map)
    }

    override fun onMessage(message: String) {
        Log.d(TAG, "got: $message")
        // This is a substring match, so any text message containing RequestLocation anywhere
        // triggers the post, and other messages are ignored.
        if (message.contains("RequestLocation")) {
            val map: MutableMap<String, Any> = HashMap()
            map[notificationKey] = notificationSendLocation
            EventBus.getDefault().post(map)
        }
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        Log.d(TAG, "Disconnected :$reason")
    }

    override fun onError(ex: java.lang.Exception) {
        Log.d(TAG, "onError", ex)
    }
}
