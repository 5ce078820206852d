/*
 * Lists Bluetooth devices found by a scan so the user can pick one to save as the connected
 * address. newInstance can take a ScanResult, which travels in the arguments bundle, is read in
 * onCreate and is added to the adapter first in onViewCreated. Each ScanResult posted on EventBus
 * while the fragment is resumed adds one more device. The adapter keeps a map keyed by address to
 * reject duplicates and a list that holds display order. Tapping a row saves that device's address
 * and dismisses the page.
 */
package com.selteno.elder.fragment

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selteno.elder.CommonUtil
import com.selteno.elder.R
import com.selteno.elder.connectedAddress
import kotlinx.android.synthetic.main.fragment_device_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * This is the Bundle key for the seed scan result, used by both newInstance and onCreate.
 */
private const val ARG_SCAN_RESULT = "ARG_SCANRESULT"

class DeviceListFragment : Fragment() {

    private val TAG = DeviceListFragment::class.java.simpleName

    private var listAdapter: DeviceListAdapter? = null

    private var paramResult: ScanResult? = null

    companion object {
        @JvmStatic
        fun newInstance(result: ScanResult? = null): DeviceListFragment {

            val fragment = DeviceListFragment()
            // With no result the fragment gets no arguments at all, so onCreate leaves paramResult
            // null.
            if (result != null) {
                val args = Bundle()
                args.putParcelable(ARG_SCAN_RESULT, result)
                fragment.arguments = args
            }

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramResult = it.getParcelable(ARG_SCAN_RESULT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backBtn.setOnClickListener {
            CommonUtil.dismiss()
        }

        // A new adapter is built each time the view is created, so devices added to an earlier
        // view are lost and only the seed result is added again.
        listAdapter = DeviceListAdapter(context)
        if (paramResult != null) {
            listAdapter!!.addDevice(paramResult!!.device)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = listAdapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(result: ScanResult) {
        // Repeats of the same address are filtered in addDevice.
        listAdapter?.addDevice(result.device)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        EventBus.getDefault().register(this)
        loadUIText()
        CommonUtil.enableSeekHelp(false)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // This unregister pairs with the register in onResume; EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().unregister(this)
    }

    private fun loadUIText() {
        titleLabel.text = CommonUtil.getLangString("text_connect_device")
    }

    /**
     * The holder looks up the two labels once per row view, so binding only sets text.
     */
    class DeviceListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameLabel: TextView = itemView.findViewById(R.id.nameLabel)
        val addressLabel: TextView = itemView.findViewById(R.id.addressLabel)
    }

    class DeviceListAdapter(val context: Context?): RecyclerView.Adapter<DeviceListViewHolder>() {

        private val TAG = DeviceListAdapter::class.java.simpleName
        /**
         * The map is keyed by hardware address and used only for the duplicate check; items gives
         * the adapter positions.
         */
        val mDeviceList = HashMap<String, BluetoothDevice>()
        var items = ArrayList<BluetoothDevice>()

        fun addDevice(device: BluetoothDevice) {
            // Example: two ScanResults from one device carry the same address, so the second is
            // skipped and no refresh happens.
            if (!mDeviceList.containsKey(device.address)) {
                mDeviceList[device.address] = device
                items.add(device)
                // A full refresh redraws every row, even though only one item was appended.
                notifyDataSetChanged()
            }
        }

        fun clear() {
            mDeviceList.clear()
            items.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false)
            return DeviceListViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DeviceListViewHolder, position: Int) {
            val device = items[position]
            // A device whose name is null or empty shows the fixed text Unknown.
            holder.nameLabel.text = if (device.name == null || device.name.isEmpty()) "Unknown" else device.name
            holder.addressLabel.text = device.address
            holder.itemView.setOnClickListener {
                // DeviceFragment's loadUIText reads this saved address, so that screen shows the
                // connected state when it is next resumed.
                CommonUtil.setString(connectedAddress, device.address)
                CommonUtil.dismiss()
            }

        }

    }
}
