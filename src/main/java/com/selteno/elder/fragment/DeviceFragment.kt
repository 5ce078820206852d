/*
 * Drives a Bluetooth connection screen with three looks: the not-connected or connected text, an
 * active search, and a search that timed out. The action button does one of three things, based on
 * whether the stored connectedAddress is empty: it starts a search, turns the adapter on, or asks
 * to forget the saved device. While a search runs, a 60-second runnable on the Handler waits to
 * switch to the retry look. A discovered-peripheral message or any ScanResult arriving over
 * EventBus cancels that timer and opens the device list page. The isSearching flag and the pending
 * runnable are shared state, reset in onResume and onPause.
 */
package com.selteno.elder.fragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selteno.elder.CommonUtil
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.connectedAddress
import com.selteno.elder.notificationDiscoveredPeripheral
import com.selteno.elder.notificationKey
import kotlinx.android.synthetic.main.fragment_device.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceFragment : Fragment() {
    private val TAG = DeviceFragment::class.java.simpleName

    /**
     * Handler() with no argument binds to the Looper of the thread that constructs the fragment,
     * which is where searchRunner later runs.
     */
    private val searchHandler = Handler()
    private val searchRunner = Runnable {
        loadUIReSearch()
    }

    /**
     * True only from loadUISearch until a timeout, a match or onResume; both event handlers ignore
     * messages while it is false, so scan results outside a search do not navigate away.
     */
    private var isSearching = false

    companion object {
        @JvmStatic
        fun newInstance() = DeviceFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backBtn.setOnClickListener {
            CommonUtil.dismiss()
        }

        actionBtn.setOnClickListener {
            // An empty stored address means no device is saved, so the button searches; otherwise
            // it offers to forget the saved device.
            if (CommonUtil.getString(connectedAddress).isEmpty()) {
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter.isEnabled) {
                    loadUISearch()
                } else {
                    // When Bluetooth is off, this only requests enabling it; the user has to press
                    // again to start the search.
                    BluetoothAdapter.getDefaultAdapter().enable()
                }
            } else {
                AlertDialog.Builder(context!!)
                        .setTitle(CommonUtil.getLangString("text_cancel_title"))
                        .setMessage(CommonUtil.getLangString("msg_cancel_device"))
                        .setPositiveButton(CommonUtil.getLangString("text_ok")) { dialog, _ ->
                            CommonUtil.setString(connectedAddress, "")
                            // The address is cleared first, so loadUIText picks the not-connected
                            // image and labels.
                            loadUIText()
                            dialog.dismiss()
                        }
                        .setNegativeButton(CommonUtil.getLangString("text_cancel")) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
            }


        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        EventBus.getDefault().register(this)
        loadUIText()
        // A search running before a pause is not resumed, because onPause already removed its
        // timeout runnable.
        isSearching = false
        CommonUtil.enableSeekHelp(false)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // EventBus throws if the same subscriber is registered twice, so this unregister must pair
        // with the register in onResume.
        EventBus.getDefault().unregister(this)
        searchHandler.removeCallbacks(searchRunner)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Map<String, String>) {
        val type = event[notificationKey]
        Log.d(TAG, "onMessageEvent $type")
        // Other map messages are only logged.
        if (type == notificationDiscoveredPeripheral && isSearching) {
            searchHandler.removeCallbacks(searchRunner)
            isSearching = false
            CommonUtil.goToPage(PageType.DeviceList)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(result: ScanResult) {
        Log.d(TAG, "onMessageEvent ScanResult $result")
        // This handler and the peripheral-notification handler end a search the same way;
        // whichever arrives first wins, and the other then sees isSearching false and does
        // nothing.
        if (isSearching) {
            searchHandler.removeCallbacks(searchRunner)
            isSearching = false
            CommonUtil.goToPage(PageType.DeviceList)
        }
    }

    internal fun loadUIText() {
        titleLabel.text = CommonUtil.getLangString("text_connect_device")
        if (CommonUtil.getString(connectedAddress).isEmpty()) {
            imageView.setImageResource(R.mipmap.pic_a1_7_3)
            textView.text = CommonUtil.getLangString("msg_ble_desc")
            actionBtn.text = CommonUtil.getLangString("text_start_search")
        } else {
            imageView.setImageResource(R.mipmap.pic_a1_7_7)
            textView.text = CommonUtil.getLangString("msg_connect_success")
            actionBtn.text = CommonUtil.getLangString("text_connect_cancel")
        }
        // This undoes the INVISIBLE set by loadUISearch.
        actionBtn.visibility = View.VISIBLE
    }

    internal fun loadUISearch() {
        imageView.setImageResource(R.mipmap.pic_a1_7_5)
        textView.text = CommonUtil.getLangString("msg_search_device")
        actionBtn.visibility = View.INVISIBLE
        // 60000 ms gives the search one minute before loadUIReSearch shows the no-device state.
        searchHandler.postDelayed(searchRunner, 60000)
        isSearching = true
    }

    private fun loadUIReSearch() {
        imageView.setImageResource(R.mipmap.pic_a1_7_6)
        textView.text = CommonUtil.getLangString("msg_no_device")
        actionBtn.text = CommonUtil.getLangString("text_research")
        actionBtn.visibility = View.VISIBLE
        // When this runs from the timer, the runnable has already fired; the call matters only if
        // this is called directly.
        searchHandler.removeCallbacks(searchRunner)
        isSearching = false
    }
}
