/*
 * Sends form-encoded POST requests through Volley, tagging each with a ref string, and runs every
 * result through one handler that stores parsed rows in Realm and posts a string map on the
 * default EventBus. Public methods such as loginToServer build endpoint-specific params,
 * sendRequest adds shared device and member params, and the listeners route the reply or error
 * back with the same ref. initialize must run before any request, since the queue is dereferenced
 * with !!. A second path keeps one WebSocketClientUtil, which startConnectionTimer pings or
 * reconnects on a repeating Handler loop until resetSocketConnection drops it.
 */
package com.selteno.elder

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import io.realm.Realm
import io.realm.RealmModel
import java.io.UnsupportedEncodingException
import java.net.URI
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import org.greenrobot.eventbus.EventBus
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.json.JSONObject

object ConnectionUtil {
    private var TAG: String = "ConnectionUtil"
    private var mRequestQueue: RequestQueue? = null
    private var webSocketClient: WebSocketClientUtil? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that first touches this object, so
     * pingRunner runs on that thread.
     */
    private val pingHandler = Handler()
    /**
     * Each run reconnects a closed client or pings an open one, then schedules itself again; with
     * socketConnectionTimeInterval 30 the next run is 30000 ms later. A null client ends the loop
     * because nothing is reposted.
     */
    private val pingRunner = object : Runnable {
        override fun run() {
            val wsc = webSocketClient
            if (wsc != null) {
                try {
                    if (wsc.isClosed) {
                        wsc.reconnect()
                    } else {
                        wsc.sendPing()
                    }
                    pingHandler.postDelayed(this, socketConnectionTimeInterval * 1000L) // Delayed in seconds
                } catch (e: WebsocketNotConnectedException) {
                    Log.d(TAG, "webSocketClient sendPing", e)
                    pingHandler.postDelayed(this, socketConnectionTimeInterval * 1000L)
                } catch (e: Exception) {
                    Log.d(TAG, "webSocketClient sendPing", e)
                }
            }

        }
    }

    fun initialize(context: Context) {
        // The application context keeps the queue from holding on to an Activity.
        mRequestQueue = Volley.newRequestQueue(context.applicationContext)
    }

    /**
     * Called from the Volley success listener. Builds a result map keyed by notificationKey,
     * message, status and ref, writes parsed rows to Realm only on success, and always ends by
     * posting the map.
     */
    fun handleResponse(response: String, resType: String) {
        Log.d(TAG, "handleResponse :" + response)
        val notificationMap = HashMap<String, String>()
        notificationMap[notificationKey] = notificationConnectionResult
        try {
            val jsonObj = JSONObject(response)
            // A missing or non-boolean status field throws here, and the catch below turns it into
            // a failure with ERROR_INVALID.
            val statusCode = if (jsonObj.getBoolean(responseStatus))
                1
            else
                0
            // The error text wins over the normal message when both exist; optString yields an
            // empty string if the chosen key is absent.
            val msgKey = if (jsonObj.has(responseError))
                responseError
            else
                responseMsg
            notificationMap[responseMsg] = jsonObj.optString(msgKey)
            notificationMap[responseStatus] = "" + statusCode
            notificationMap[responseRef] = resType
            // The success branch runs only when the mapped status equals ERROR_NONE. Refs with no
            // branch below, such as SMS code, language, logout and location, store nothing but
            // still report success.
            if (statusCode == ERROR_NONE) {
                Log.d(TAG, resType)
                var items: MutableList<RealmModel> = ArrayList()
                if (resType == refLogin) {
                    // Stored data is reset even when the reply carries no data object, so a login
                    // reply without data leaves no member saved.
                    CommonUtil.resetData()
                    val data = jsonObj.optJSONObject(responseData)
                    if (data != null) {
                        items.add(Member().apply {
                            id = data.optInt("id")
                            uno = data.optString("uno")
                            phone = data.optString("phone")
                            pwdmd5 = data.optString("pwdmd5")
                        })
                    }

                } else if (resType == refAutoLogin) {
                    val data = jsonObj.optJSONObject(responseData)
                    if (data != null) {
                        items.add(Member().apply {
                            id = data.optInt("id")
                            uno = data.optString("uno")
                            uname = data.optString("uname")
                            phone = data.optString("phone")
                            online = data.optString("online")
                            lastlogin = data.optString("lastlogin")
                            pwdmd5 = data.optString("pwdmd5")
                        })
                    }

                } else if (resType == refNewsList) {
                    // Old news rows are deleted in their own committed transaction before parsing,
                    // so an empty or missing array, or a later exception, leaves the table empty.
                    CommonUtil.realm?.let {
                        it.executeTransaction(Realm.Transaction {
                            CommonUtil.getNewsList().deleteAllFromRealm()
                        })
                    }
                    val data = jsonObj.optJSONArray(responseData)
                    if (data != null) {
                        // For a zero-length array the range 0..-1 is empty and the loop body never
                        // runs.
                        for (i in 0..data.length() - 1) {
                            val news = data.getJSONObject(i)
                            items.add(News().apply {
                                id = news.optInt("id")
                                title = news.optString("title")
                                picture = news.optString("picture")
                                intro = news.optString("intro")
                                createtime = news.optString("createtime")
                                updatetime = news.optString("updatetime")
                                content = news.optString("content")
                            })
                        }
                    }

                } else if (resType == refFAQList) {
                    CommonUtil.realm?.let {
                        it.executeTransaction(Realm.Transaction {
                            CommonUtil.getFAQList().deleteAllFromRealm()
                        })
                    }
                    val data = jsonObj.optJSONArray(responseData)
                    if (data != null) {
                        for (i in 0..data.length() - 1) {
                            val faq = data.getJSONObject(i)
                            items.add(FAQ().apply {
                                id = faq.optInt("id")
                                title = faq.optString("title")
                                picture = faq.optString("picture")
                                intro = faq.optString("intro")
                                content = faq.optString("content")
                            })
                        }
                    }

                } else if (resType == refUserList) {
                    // Unlike news and FAQ, user rows are not cleared first, so earlier rows stay
                    // alongside the new ones.
                    val data = jsonObj.optJSONArray(responseData)
                    if (data != null) {
                        for (i in 0..data.length() - 1) {
                            val user = data.getJSONObject(i)
                            items.add(User().apply {
                                id = user.optInt("id")
                                nickname = user.optString("nickname")
                                phone = user.optString("phone")
                                addtime = user.optString("addtime")
                                lastlogin = user.optString("lastlogin")
                                isdel = user.optString("isdel")
                            })
                        }
                    }

                }
                // All parsed items are written in one transaction. If CommonUtil.realm is null
                // here, the !! throws and the catch reports failure instead of success.
                if (!items.isEmpty()) {
                    CommonUtil.realm!!.executeTransaction(Realm.Transaction {
                        it.copyToRealmOrUpdate(items)
                    })
                }
                notificationMap[responseResult] = responseSuccess
            } else {
                notificationMap[responseResult] = responseFail
            }
        } catch (e: Exception) {
            Log.d(TAG, "ResponseListener JSON Exception", e)
            notificationMap[responseResult] = responseFail
            notificationMap[responseRef] = resType
            notificationMap[responseStatus] = ERROR_INVALID.toString()
            // Falls back to responseDefaultMsg because some exceptions carry a null message.
            notificationMap[responseMsg] = e.message ?: responseDefaultMsg
        }
        Log.d(TAG, "EventBus post :" + notificationMap)
        // Subscribers tell replies apart by notificationKey and the responseRef entry, since every
        // call posts the same map type.
        EventBus.getDefault().post(notificationMap)
    }

    /**
     * Binds resType into the listener so each reply is handled under the ref of the request that
     * sent it.
     */
    private fun getResponseListener(resType: String): Response.Listener<String> {
        return object : Response.Listener<String> {
            override fun onResponse(response: String) {
                handleResponse(response, resType)
            }
        }
    }

    private fun getErrorResponseListener(resType: String): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.d(TAG, "onErrorResponse :", error)
                val notificationMap = HashMap<String, String>()
                notificationMap[notificationKey] = notificationConnectionResult
                notificationMap[responseResult] = responseFail
                notificationMap[responseRef] = resType
                notificationMap[responseStatus] = ERROR_INVALID.toString()
                // This message is the server's body text when parseNetworkError below found
                // response data, otherwise Volley's own error message.
                notificationMap[responseMsg] = error.message ?: responseDefaultMsg
                EventBus.getDefault().post(notificationMap)
            }
        }
    }

    private fun sendRequest(url: String, ref: String) {
        sendRequest(url, null, ref)
    }

    /**
     * General params go in first and postParams are merged over them, so a caller's key replaces
     * the shared one; for example loginToServer's phone overrides the stored member's phone.
     */
    private fun sendRequest(url: String, postParams: HashMap<String, String>?, ref: String) {
        val params = getGeneralParams(ref)
        postParams?.let {
            params.putAll(postParams)
        }
        Log.d(TAG, url)
        Log.d(TAG, params.toString())
        val stringRequest = object : StringRequest(Request.Method.POST, url, getResponseListener(ref), getErrorResponseListener(ref)) {
            override fun getParams(): MutableMap<String, String> {
                return params
            }

            // Replaces the error with one whose message is the response body decoded as UTF-8, so
            // the error listener sees the server's text; without a body the original error passes
            // through.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                val data = volleyError.networkResponse?.data
                data?.let {
                    try {
                        return VolleyError(String(it, Charsets.UTF_8))
                    } catch (e: UnsupportedEncodingException) {
                        return VolleyError(e.message)
                    }
                } ?: return volleyError
            }
        }
        // Throws a NullPointerException if initialize has not been called yet.
        mRequestQueue!!.add(stringRequest)
    }

    private fun getGeneralParams(ref: String): HashMap<String, String> {
        // With no stored member, uno and phone are sent as empty strings.
        var uno = ""
        var phone = ""
        CommonUtil.getMember()?.let {
            uno = it.uno
            phone = it.phone
        }
        val params = HashMap<String, String>()
        params["uno"] = "" + uno
        params["phone"] = "" + phone
        params["app_ver"] = "" + CommonUtil.getAppversion()
        params["lang_id"] = "" + CommonUtil.getLangId()
        params["device_type"] = "" + deviceType
        params["device_id"] = CommonUtil.getUUID()
        // Manufacturer and model joined by a space.
        params["model"] = Build.MANUFACTURER + " " + Build.MODEL
        params["ref"] = ref
        return params
    }

    fun loginToServer(phone: String, code: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["code"] = code
        sendRequest(domainLogin, params, refLogin)
    }

    fun autoLoginToServer(uno: String, pwd: String) {
        val params = HashMap<String, String>()
        params["uno"] = uno
        // The value is sent as given under md5Pwd; no hashing happens here.
        params["md5Pwd"] = pwd
        sendRequest(domainAutoLogin, params, refAutoLogin)
    }

    fun sendSMSCodeFromServer(phone: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        sendRequest(domainSMSCode, params, refSMSCode)
    }

    fun getNewsListFromServer() {
        sendRequest(domainNewsList, refNewsList)
    }

    fun updateLanguageFromServer(langId: Int) {
        var language = ""
        // CHS maps to CH, CHT to HK, and every other id, including unknown ones, to EN.
        when (langId) {
            LangType.CHS.intVal -> language = "CH"
            LangType.CHT.intVal -> language = "HK"
            else -> language = "EN"
        }

        val params = HashMap<String, String>()
        params["language"] = language
        sendRequest(domainLanguage, params, refLanguage)
    }

    fun getFAQListFromServer() {
        sendRequest(domainFAQList, refFAQList)
    }

    fun getUserListFromServer() {
        sendRequest(domainUserList, refUserList)
    }

    fun logoutFromServer() {
        sendRequest(domainLogout, refLogout)
    }

    fun setLocationToServer(lng: String, lat: String) {
        val params = HashMap<String, String>()
        params["longitude"] = lng
        params["latitude"] = lat
        sendRequest(domainSetLocation, params, refSetLocation)
    }

    /**
     * Creates the client only when a member is stored, since the URI needs the member's uno in
     * place of the {uno} placeholder; with no member the call does nothing. A closed client is
     * reconnected, and an open one only triggers an immediate notificationSocketConnected post.
     */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun startSocketConnection() {
        Log.d(TAG, "startSocketConnection " + webSocketClient)
        if (webSocketClient == null) {
            CommonUtil.getMember()?.let {
                val uri = URI.create(socketPath.replace("{uno}", it.uno))
                webSocketClient = WebSocketClientUtil(uri)
                val sslContext = SSLContext.getInstance("TLS")
                // Null arguments make the TLS context use the platform's default key managers,
                // trust managers and random source.
                sslContext.init(null, null, null)
                val factory = sslContext.socketFactory
                // The socket factory has to be set before connect so the connection is made over
                // TLS.
                webSocketClient!!.setSocketFactory(factory)
                webSocketClient!!.connect()
            }
        } else {
            if (webSocketClient!!.isClosed) {
                Log.d(TAG, "startSocketConnection isClosed")
                webSocketClient!!.reconnect()
            } else {
                Log.d(TAG, "startSocketConnection isOpen")
                val notificationMap = HashMap<String, String>()
                notificationMap[notificationKey] = notificationSocketConnected
                EventBus.getDefault().post(notificationMap)
            }
        }
    }

    fun resetSocketConnection() {
        Log.d(TAG, "resetSocketConnection")
        // Clearing the field makes the next startSocketConnection build a fresh client for the
        // current member, and makes the ping loop stop on its next run.
        webSocketClient?.close()
        webSocketClient = null
    }

    fun startConnectionTimer() {
        // Each call posts another copy of the runner, so calling it twice makes two loops ping
        // side by side.
        pingHandler.post(pingRunner)
    }
}
