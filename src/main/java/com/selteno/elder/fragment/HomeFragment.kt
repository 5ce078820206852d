/*
 * Home screen with SOS, news and settings buttons, plus a status panel that follows voice-call
 * state sent as VOIPStatus events on the EventBus. updateStatus switches the panel between
 * calling, talking, failing and hidden. Talking starts a once-per-second elapsed-time display.
 * Failing starts a countdown that ends by dialing serverPhoneNum. Both timers are Handler
 * runnables that share their counter fields with updateStatus, which resets each counter before
 * posting. Events arrive only between onResume and onPause, and onDestroyView drops pending timer
 * ticks.
 */
package com.selteno.elder.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.selteno.elder.CommonUtil
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.VOIPStatus
import com.selteno.elder.notificationKey
import com.selteno.elder.notificationVOIPStatus
import com.selteno.elder.serverPhoneNum
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : Fragment() {
    private val TAG = "HomeFragment"

    companion object {
        @JvmStatic
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.sosBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d(TAG,"sosBtn OnClick")
                // The SOS button opens the seek-help page in its SeekHelpOnly form.
                CommonUtil.goToPage(PageType.SeekHelpOnly)
            }
        })

        requireView().findViewById<TextView>(R.id.newsBtn).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                CommonUtil.goToPage(PageType.NewsList)
            }
        })

        requireView().findViewById<TextView>(R.id.settingBtn).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                CommonUtil.goToPage(PageType.Setting)
            }
        })

        // Sets the panel to Closing, the same status the fail countdown ends on, so the panel
        // starts as it looks after a finished failed call.
        updateStatus(VOIPStatus.Closing.strVal)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        EventBus.getDefault().register(this)
        // Passes false, where the FAQ screen calls enableSeekHelp with no argument.
        CommonUtil.enableSeekHelp(false)
        loadUIText()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The runners read this view, which is gone once another screen replaces Home.
        talkHandler.removeCallbacks(talkRunner)
        failHandler.removeCallbacks(failRunner)
    }

    private fun loadUIText() {
        // Labels are reloaded on each resume, so they show whatever getLangString returns at that
        // time.
        requireView().findViewById<TextView>(R.id.titleLabel)!!.text = CommonUtil.getLangString("text_app_name")
        requireView().findViewById<TextView>(R.id.sosLabel)!!.text = CommonUtil.getLangString("text_tap_help")
        requireView().findViewById<TextView>(R.id.descLabel)!!.text = CommonUtil.getLangString("msg_seek_desc")
        requireView().findViewById<TextView>(R.id.newsBtn)!!.text = CommonUtil.getLangString("text_news")
        requireView().findViewById<TextView>(R.id.helpBtn)!!.text = CommonUtil.getLangString("text_seek_help")
        requireView().findViewById<TextView>(R.id.settingBtn)!!.text = CommonUtil.getLangString("text_setting")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Map<String, String>) {
        val noti = event[notificationKey]
        Log.d(TAG, "onMessageEvent " + noti)
        if (noti == notificationVOIPStatus) {
            // The status text is stored under the same key that names the event kind.
            updateStatus(event[notificationVOIPStatus])
        }
    }

    fun updateStatus(status: String?) {
        // The talking timer runs only until the next status.
        talkHandler.removeCallbacks(talkRunner)
        // Statuses arrive as strings in the event map, so they are compared with each VOIPStatus
        // strVal.
        if (status == VOIPStatus.Calling.strVal) {
            requireView().findViewById<FrameLayout>(R.id.statusLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.imageLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageView)!!.setImageResource(R.mipmap.pic_a1_5_02)
            requireView().findViewById<TextView>(R.id.textView)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView2)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView3)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView)!!.text = CommonUtil.getLangString("")
            requireView().findViewById<TextView>(R.id.textView2)!!.text = CommonUtil.getLangString("text_voip_calling")
            requireView().findViewById<TextView>(R.id.textView3)!!.text = CommonUtil.getLangString("")
        } else if (status == VOIPStatus.Talking.strVal) {
            // Resets the counter, so every new talk starts from 0:0.
            talkCount = 0
            requireView().findViewById<FrameLayout>(R.id.statusLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.imageLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageView)!!.setImageResource(R.mipmap.pic_a1_5_01)
            requireView().findViewById<TextView>(R.id.textView)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView2)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView3)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView)!!.text = CommonUtil.getLangString("")
            requireView().findViewById<TextView>(R.id.textView2)!!.text = CommonUtil.getLangString("text_voip_talking")
            requireView().findViewById<TextView>(R.id.textView3)!!.text = CommonUtil.getLangString("text_talking_count")
            // post runs the first tick at once, and later ticks follow every second.
            talkHandler.post(talkRunner)
        } else if (status == VOIPStatus.Failing.strVal) {
            // Each failure restarts the countdown at 5. The runner shows 5, 4, 3, 2, 1, 0 and then
            // dials, which is six ticks, about five seconds after the first number appears.
            failCount = 5
            requireView().findViewById<FrameLayout>(R.id.statusLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.imageLayout)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView2)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView3)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView)!!.text = CommonUtil.getLangString("msg_voip_fail")
            requireView().findViewById<TextView>(R.id.textView2)!!.text = CommonUtil.getLangString("")
            requireView().findViewById<TextView>(R.id.textView3)!!.text = CommonUtil.getLangString("")
            // Drops any pending tick first, so a repeated Failing event restarts the countdown
            // instead of running two at once and counting down twice per second.
            failHandler.removeCallbacks(failRunner)
            failHandler.post(failRunner)
        } else {
            // Closing and any unrecognised status hide the whole panel.
            requireView().findViewById<FrameLayout>(R.id.statusLayout)!!.visibility = View.GONE
        }
    }

    /**
     * Shared with updateStatus, which resets it to 5 before each countdown.
     */
    private var failCount = 5
    /**
     * A no-argument Handler runs its callbacks on the looper of the thread that creates it.
     */
    private val failHandler = Handler()

    // Counts down once per second, then dials the server phone number
    private val failRunner = object : Runnable {
        override fun run() {
            // The text is written only when the view lookup finds the label.
            if (requireView().findViewById<TextView>(R.id.textView2) != null) {
                requireView().findViewById<TextView>(R.id.textView2).text = failCount.toString()
            }
            failCount--
            if (failCount < 0) {
                if (requireView().findViewById<TextView>(R.id.textView2) != null) {
                    // The panel is hidden before dialing, so it is gone when the user returns to
                    // the screen.
                    updateStatus(VOIPStatus.Closing.strVal)
                }
                // ACTION_CALL places the call directly rather than opening the dialer, and it needs
                // the CALL_PHONE permission.
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + serverPhoneNum)))
            } else {
                // Re-posts itself one second later until the count runs out.
                failHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Seconds since the talking state began, reset by updateStatus.
     */
    private var talkCount = 0
    private val talkHandler = Handler()

    // Shows the elapsed talking time, updated once per second
    private val talkRunner = object : Runnable {
        override fun run() {
            // Formats minutes and seconds with no zero-padding: 75 gives 1:15, and 65 gives 1:5.
            val time = ""+(talkCount/60)+":"+(talkCount%60)
            if (requireView().findViewById<TextView>(R.id.textView3) != null) {
                // The language string holds a {time} placeholder that is replaced with the
                // formatted value.
                requireView().findViewById<TextView>(R.id.textView3).text = CommonUtil.getLangString("text_talking_count").replace("{time}", time)
            }
            // The runner never stops itself; only removeCallbacks in updateStatus or onDestroyView
            // ends the ticking.
            talkCount++
            talkHandler.postDelayed(this, 1000)
        }
    }
}
