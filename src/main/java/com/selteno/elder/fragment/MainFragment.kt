/*
 * Acts as the entry screen and decides whether a stored member can be logged in automatically. On
 * each resume it registers for EventBus events and calls checkMemberStatus, which either sends an
 * auto-login request or opens the login page. A successful auto-login result sets push tags and
 * alias, asks for a location send, updates the language and opens the socket. The later
 * socket-connected event starts the connection timer and moves to the home page. A failed
 * auto-login clears stored data and goes to login.
 */
package com.selteno.elder.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.jpush.android.api.JPushInterface

import com.selteno.elder.CommonUtil
import com.selteno.elder.ConnectionUtil
import com.selteno.elder.JPushTag
import com.selteno.elder.notificationConnectionResult as NotificationConnectionResult
import com.selteno.elder.notificationKey as NotificationKey
import com.selteno.elder.notificationSocketConnected as NotificationSocketConnected
import com.selteno.elder.notificationSendLocation as NotificationSendLocation
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.refAutoLogin as RefAutoLogin
import com.selteno.elder.responseResult as ResponseResult
import com.selteno.elder.responseRef as ResponseRef
import com.selteno.elder.responseSuccess as ResponseSuccess
import com.selteno.elder.SIPClientKey

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainFragment : Fragment() {

    private val TAG = "MainFragment"

    companion object {
        @JvmStatic
        fun newInstance() = MainFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the image skips the auto-login and clears stored data before opening the login
        // page.
        getView()!!.findViewById<ImageView>(R.id.imageView).setOnClickListener{
            CommonUtil.resetData()
            CommonUtil.goToPage(PageType.Login)
        }
    }

    override fun onResume() {
        super.onResume()


        Log.d(TAG, "onResume")

        // Registering before checkMemberStatus ensures the auto-login result, which arrives as an
        // event, finds this subscriber.
        EventBus.getDefault().register(this)

        CommonUtil.enableSeekHelp(false)

        checkMemberStatus()
    }

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause")

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun onMessageEvent(event: MutableMap<String, String>) {
        Log.d(TAG, "onMessageEvent $event")
        val key = event[NotificationKey]
        // This event follows the startSocketConnection call made after a successful auto-login.
        if (key == NotificationSocketConnected) {
            ConnectionUtil.startConnectionTimer()
            CommonUtil.goToPage(PageType.Home)
        } else if (key == NotificationConnectionResult) {
            val result = event[ResponseResult]
            val ref = event[ResponseRef]
            if (result == ResponseSuccess) {
                if (ref == RefAutoLogin) {
                    JPushInterface.setTags(getContext(), 1, mutableSetOf(JPushTag))
                    // Only with a stored member does the member's phone become both the SIP client
                    // key and the push alias.
                    CommonUtil.getMember()?.let {
                        CommonUtil.setString(SIPClientKey,it.phone)
                        Log.d(TAG,"SIPClientKey :" + it.phone)
                        JPushInterface.setAlias(getContext(), 1, it.phone)
                    }

                    // The location request is posted as the same kind of string map, so any
                    // registered subscriber that handles NotificationSendLocation acts on it.
                    var map = HashMap<String,String>()
                    map.put(NotificationKey, NotificationSendLocation)
                    EventBus.getDefault().post(map)

                    ConnectionUtil.updateLanguageFromServer(CommonUtil.getLangId())
                    ConnectionUtil.startSocketConnection()
                }
            } else {
                // Failures for other refs are ignored.
                if (ref == RefAutoLogin) {
                    CommonUtil.resetData()
                    CommonUtil.goToPage(PageType.Login)
                }
            }
        }
    }

    fun checkMemberStatus() {
        // A null member means nothing is stored to log in with, so the user is sent to the login
        // page.
        val member = CommonUtil.getMember()

        if (member != null) {
            Log.d(TAG, "checkMemberStatus :$member")
            // The stored uno and pwdmd5 are sent as they are, and the reply comes back as a
            // connection result with ref RefAutoLogin.
            ConnectionUtil.autoLoginToServer(member.uno, member.pwdmd5)
        } else {
            CommonUtil.goToPage(PageType.Login)
        }
    }
}
