/*
 * Shows the signed-in member's phone and a list of users' phones in a RecyclerView, with a logout
 * row at the end. Each onResume registers with EventBus and asks ConnectionUtil for the user list.
 * The reply comes back as a Map event on the main thread. On success for the user-list ref, the
 * adapter re-reads CommonUtil.getUserList() and redraws; on failure for that ref, a toast appears.
 * onPause unregisters, so results that arrive while paused never reach this fragment.
 */
package com.selteno.elder.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.selteno.elder.CommonUtil
import com.selteno.elder.ConnectionUtil
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.User
import com.selteno.elder.notificationKey
import com.selteno.elder.notificationConnectionResult
import com.selteno.elder.responseResult
import com.selteno.elder.responseRef
import com.selteno.elder.responseSuccess
import com.selteno.elder.refUserList
import com.selteno.elder.responseMsg
import com.selteno.elder.responseDefaultMsg

import io.realm.RealmResults

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFragment : Fragment() {

    private val TAG = "ProfileFragment"

    /**
     * Every row layout returned by getItemViewType must contain R.id.titleLabel, because this
     * non-null property is filled when the holder is built.
     */
    class ProfileListViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
    }

    class ProfileListAdapter(val context: Context?)
        : RecyclerView.Adapter<ProfileListViewHolder>() {

        private val TAG = "ProfileListAdapter"
        /**
         * Read once when the adapter is built; only refreshData replaces it.
         */
        var items: RealmResults<User> = CommonUtil.getUserList()

        fun refreshData() {
            Log.d(TAG, "refreshData")
            items = CommonUtil.getUserList()

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileListViewHolder {
            // viewType is itself a layout resource id from getItemViewType, so it is inflated
            // directly.
            val itemView = LayoutInflater.from(context).inflate(viewType, parent, false)
            return ProfileListViewHolder(itemView)
        }

        // header, own phone, user list header, users..., logout button
        override fun getItemCount(): Int {
            // With 0 users the count is 4 (header, phone, list header, logout); with 3 users it is
            // 7, and the users sit at positions 3 to 5.
            return items.size + 4
        }

        override fun getItemViewType(position: Int): Int {
            val endPos = itemCount - 1
            // Positions 0 and 2 share the header layout, and the last position gets the button
            // layout. Every other position, including row 1 with the member's phone, uses the list
            // layout.
            if (position == 0 || position == 2) {
                return R.layout.item_profile_header
            } else if (position == endPos) {
                return R.layout.item_profile_btn
            } else {
                return R.layout.item_profile_list
            }
        }

        override fun onBindViewHolder(holder: ProfileListViewHolder, position: Int) {
            val endPos = itemCount - 1
            if (position == 0) {
                holder.titleLabel.text = ""

            } else if (position == 1) {
                // Row 1 shows the member's phone at 18sp, while user rows use 16sp.
                CommonUtil.getMember()?.let {
                    holder.titleLabel.text = it.phone
                    holder.titleLabel.textSize = 18f
                }

            } else if (position == 2) {
                holder.titleLabel.text = CommonUtil.getLangString("text_user_list")

            } else if (position == endPos) {
                holder.titleLabel.text = CommonUtil.getLangString("text_logout")
                // The listener is attached to the label on each bind. It calls the server logout
                // before clearing local data and then leaves for the landing page.
                holder.titleLabel.setOnClickListener {
                    ConnectionUtil.logoutFromServer()
                    CommonUtil.resetData()
                    CommonUtil.goToPage(PageType.Landing)
                }

            } else {
                // Subtracting the three leading rows gives the list index: with 3 users, position
                // 3 maps to items[0] and position 5 to items[2]. Position 6 is the logout row and
                // was already handled above.
                val user = items.get(position - 3)
                holder.titleLabel.text = user?.phone
                holder.titleLabel.textSize = 16f
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            CommonUtil.dismiss()
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Building the adapter loads the current user list from CommonUtil straight away, before
        // any server reply.
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = ProfileListAdapter(context)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Paired with unregister in onPause, so the subscription exists only while the fragment is
        // resumed.
        EventBus.getDefault().register(this);

        loadUIText()
        CommonUtil.enableSeekHelp()

        // The request is sent after registering, so its result event can reach onMessageEvent.
        ConnectionUtil.getUserListFromServer()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        EventBus.getDefault().unregister(this);
    }

    private fun loadUIText() {

        // view!! relies on onResume running after onViewCreated, when the fragment's view exists.
        view!!.findViewById<TextView>(R.id.titleLabel).text = CommonUtil.getLangString("text_setting")

    }

    /**
     * MAIN mode keeps the adapter refresh and the Toast on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Map<String, String>) {
        val notification = event.get(notificationKey)
        Log.d(TAG, "onMessageEvent ${notification}")

        when (notification) {
            notificationConnectionResult -> {
                val result = event.get(responseResult)
                val ref = event.get(responseRef)
                if (result == responseSuccess) {
                    if (ref == refUserList) {
                        // The as? cast means refreshData is skipped if the RecyclerView holds some
                        // other adapter.
                        val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter
                        (adapter as? ProfileListAdapter)?.refreshData()
                    }

                } else {
                    var msg = event.get(responseMsg)
                    if (msg == null) {
                        // Fallback text used when the failure event carries no message.
                        msg = responseDefaultMsg
                    }
                    // Failures for other refs are ignored here.
                    if (ref == refUserList) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): ProfileFragment =
                ProfileFragment()
    }
}
