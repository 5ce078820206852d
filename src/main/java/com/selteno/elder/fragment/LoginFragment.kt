/*
 * Drives a phone-number login screen: the user picks one of two country prefixes, asks for an SMS
 * code, then submits the number with that code. Requests go out through ConnectionUtil, and their
 * outcomes come back as EventBus string maps handled in onMessageEvent. That handler hides the
 * loading overlay and then starts the SMS countdown, finishes the login, or shows an error toast.
 * SMSCountdown is shared by SMSRunner, the phone text watcher and the view setup. Events are
 * received only between onResume and onPause, so results posted while paused never reach this
 * fragment.
 */
package com.selteno.elder.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.selteno.elder.CommonUtil
import com.selteno.elder.ConnectionUtil
import com.selteno.elder.DomainTNC
import com.selteno.elder.notificationConnectionResult as NotificationConnectionResult
import com.selteno.elder.notificationKey as NotificationKey
import com.selteno.elder.R
import com.selteno.elder.refLogin as RefLogin
import com.selteno.elder.refSMSCode as RefSMSCode
import com.selteno.elder.responseDefaultMsg as ResponseDefaultMsg
import com.selteno.elder.responseMsg as ResponseMsg
import com.selteno.elder.responseRef as ResponseRef
import com.selteno.elder.responseResult as ResponseResult
import com.selteno.elder.responseSuccess as ResponseSuccess
import com.selteno.elder.SMSCodeTimeInterval

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginFragment : Fragment() {

    private val TAG = "LoginFragment"
    /**
     * Equals SMSCodeTimeInterval while idle and is lower while a countdown runs; it reaches 0, and
     * the next run of SMSRunner puts it back to the interval.
     */
    private var SMSCountdown = SMSCodeTimeInterval
    private val SMSHandler = Handler()
    // Counts down once per second on the code button, then re-enables it
    private val SMSRunner: Runnable = object : Runnable {
        override fun run() {
            // With an interval of 60, the first run drops the count to 59, schedules the next run,
            // shows "59" and disables the button because 59 is not 60. The run after the one that
            // shows "0" resets to 60, restores the label and re-enables the button.
            if (SMSCountdown > 0) {
                SMSCountdown--
                SMSHandler.postDelayed(this, 1000)
                getView()!!.findViewById<TextView>(R.id.codeBtn)?.let { it.text = SMSCountdown.toString() }
            } else {
                SMSCountdown = SMSCodeTimeInterval
                getView()!!.findViewById<TextView>(R.id.codeBtn).text = CommonUtil.getLangString("text_code_send")
            }

            getView()!!.findViewById<TextView>(R.id.codeBtn)?.let { it.isEnabled = SMSCountdown == SMSCodeTimeInterval  }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = LoginFragment()
    }

    /**
     * Only the code button's background changes here, never its enabled state. During the one
     * second the count sits at 0 before SMSRunner resets it, typing leaves the background as it
     * was.
     */
    private val telInputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (SMSCountdown > 0) {
                if (s.isNullOrEmpty()) {
                    getView()!!.findViewById<TextView>(R.id.codeBtn).setBackgroundResource(R.drawable.btn_rounded_small_disable)
                } else {
                    getView()!!.findViewById<TextView>(R.id.codeBtn).setBackgroundResource(R.drawable.btn_rounded_small)
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        // The watcher is attached to each newly inflated view, so a recreated view keeps the same
        // background behaviour.
        view.findViewById<EditText>(R.id.telInput).addTextChangedListener(telInputWatcher)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the watcher's background rule once, for text already present when the view is
        // created.
        if (SMSCountdown > 0) {
            if (getView()!!.findViewById<EditText>(R.id.telInput).text.isNullOrEmpty()) {
                getView()!!.findViewById<TextView>(R.id.codeBtn).setBackgroundResource(R.drawable.btn_rounded_small_disable)
            } else {
                getView()!!.findViewById<TextView>(R.id.codeBtn).setBackgroundResource(R.drawable.btn_rounded_small)
            }
        }

        getView()!!.findViewById<TextView>(R.id.codeBtn).setOnClickListener {
            val tel = getView()!!.findViewById<EditText>(R.id.telInput).text
            if (!tel.isNullOrEmpty()) {
                // Position 0 maps to "+852" and any other position to "+86", following the item
                // order set in loadUIText. For example, position 0 with input 91234567 sends
                // "+85291234567".
                val countryCode = if (getView()!!.findViewById<Spinner>(R.id.spinner).selectedItemPosition == 0) {"+852"} else {"+86"}
                // The overlay stays until a connection-result event reaches onMessageEvent and
                // calls showLoading(false).
                showLoading(true)
                ConnectionUtil.sendSMSCodeFromServer(countryCode + getView()!!.findViewById<EditText>(R.id.telInput).text)
            }

            // The keyboard is hidden even when the phone field is empty and nothing is sent.
            CommonUtil.hideKeyboard(getActivity()!!)
        }

        getView()!!.findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            // Stored data is cleared on every tap, including taps where a field is empty and no
            // request is sent.
            CommonUtil.resetData()
            val tel = getView()!!.findViewById<EditText>(R.id.telInput).text
            val code = getView()!!.findViewById<EditText>(R.id.codeInput).text
            if (!tel.isNullOrEmpty() && !code.isNullOrEmpty()) {
                val countryCode = if (getView()!!.findViewById<Spinner>(R.id.spinner).selectedItemPosition == 0) {"+852"} else {"+86"}
                showLoading(true)
                // The reply comes back through onMessageEvent with ref RefLogin.
                ConnectionUtil.loginToServer(countryCode + getView()!!.findViewById<EditText>(R.id.telInput).text, getView()!!.findViewById<EditText>(R.id.codeInput).text.toString())
            }
            CommonUtil.hideKeyboard(getActivity()!!)
            // Shown on every tap, also when nothing was sent.
            Toast.makeText(getContext(), CommonUtil.getLangString("msg_loading"), Toast.LENGTH_SHORT).show()
        }

        getView()!!.findViewById<TextView>(R.id.tncBtn).setOnClickListener {
            CommonUtil.goToContent(CommonUtil.getLangString("text_tnc"), DomainTNC)
        }
    }

    override fun onResume() {
        super.onResume()


        Log.d(TAG, "onResume")
        // Paired with unregister in onPause. EventBus throws if the same subscriber is registered
        // twice, so these calls must stay balanced.
        EventBus.getDefault().register(this)

        CommonUtil.resetData()
        CommonUtil.enableSeekHelp(false)
        // Labels and spinner items are rebuilt on every resume, so a language change made
        // elsewhere shows here.
        loadUIText()
    }

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause")
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown reads this view; a new view starts idle.
        SMSHandler.removeCallbacks(SMSRunner)
        SMSCountdown = SMSCodeTimeInterval
    }

    fun loadUIText() {
        getView()!!.findViewById<EditText>(R.id.telInput).hint = CommonUtil.getLangString("text_phone_input")
        getView()!!.findViewById<EditText>(R.id.codeInput).hint = CommonUtil.getLangString("text_code_input")
        getView()!!.findViewById<TextView>(R.id.codeBtn).text = CommonUtil.getLangString("text_code_send")
        getView()!!.findViewById<TextView>(R.id.loginBtn).text = CommonUtil.getLangString("text_login")
        getView()!!.findViewById<TextView>(R.id.tncBtn).text = CommonUtil.getLangString("text_tnc")

        val spinnerItems = arrayOf(CommonUtil.getLangString("text_hongkong"),CommonUtil.getLangString("text_china"))
        // The order of spinnerItems fixes the position-to-prefix mapping used by both click
        // listeners.
        val adapter = ArrayAdapter<String>(getContext()!!, android.R.layout.simple_spinner_item, spinnerItems)
        getView()!!.findViewById<Spinner>(R.id.spinner).adapter = adapter
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            getView()!!.findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        } else {
            getView()!!.findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MutableMap<String, String>) {
        val key = event[NotificationKey]
        Log.d(TAG, "onMessageEvent $key")
        if (key == NotificationConnectionResult) {
            showLoading(false)
            val result = event[ResponseResult]
            val ref = event[ResponseRef]

            if (result == ResponseSuccess) {
                if (ref == RefLogin) {
                    // The countdown is stopped before dismissing, so no later tick touches the
                    // view.
                    SMSHandler.removeCallbacks(SMSRunner)
                    CommonUtil.dismiss()
                } else if (ref == RefSMSCode) {
                    // The first run happens on a later pass of the main loop and lowers the count
                    // by one from the full interval.
                    SMSHandler.post(SMSRunner)
                    Toast.makeText(getContext(), CommonUtil.getLangString("msg_sms_sent"), Toast.LENGTH_SHORT).show()
                }
            } else {
                // Falls back to ResponseDefaultMsg when the reply carries no message.
                var message = event[ResponseMsg]
                if (message == null) {
                    message = ResponseDefaultMsg
                }
                
                // Failures for other refs only hide the overlay and are otherwise dropped.
                if (ref == RefLogin || ref == RefSMSCode) {
                     Toast.makeText(getContext(), message , Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
