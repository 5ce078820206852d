/*
 * Shows a scrolling list of FAQ titles and opens a detail page when one is tapped. The adapter
 * starts from the FAQ list stored locally. Each resume registers with EventBus and asks the server
 * for a fresh list. When a connection-result event tagged with the FAQ-list ref arrives, success
 * makes the adapter re-query and redraw, and failure shows a toast. Registration is undone in
 * onPause, so results that arrive while the screen is paused are not delivered here.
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
import com.selteno.elder.FAQ
import com.selteno.elder.R
import com.selteno.elder.domainFAQDetail
import com.selteno.elder.notificationConnectionResult
import com.selteno.elder.notificationKey
import com.selteno.elder.refFAQList
import com.selteno.elder.responseDefaultMsg
import com.selteno.elder.responseMsg
import com.selteno.elder.responseRef
import com.selteno.elder.responseResult
import com.selteno.elder.responseSuccess
import io.realm.RealmResults
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FAQListFragment : Fragment() {
    private val TAG = "FAQListFragment"

    companion object {
        @JvmStatic
        fun newInstance(): FAQListFragment {
            return FAQListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_faq_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                CommonUtil.dismiss()
            }
        })

        // RecyclerView lays out no rows without a layout manager; this one stacks items vertically
        // in normal, not reversed, order.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The adapter is built once per view and fills its rows right away from local data, before
        // any server reply.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = FAQListAdapter(context)

    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Registering here and unregistering in onPause keeps the pair balanced; EventBus throws
        // if the same subscriber is registered twice.
        EventBus.getDefault().register(this)

        loadUIText()

        CommonUtil.enableSeekHelp()

        // The request is sent after registration, so the reply event has a subscriber when it
        // reaches onMessageEvent.
        ConnectionUtil.getFAQListFromServer()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        EventBus.getDefault().unregister(this)
    }

    private fun loadUIText() {
        requireView().findViewById<TextView>(R.id.titleLabel)!!.text = CommonUtil.getLangString("text_faq")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Map<String, String>) {
        // Events are string maps, and notificationKey holds the kind of event.
        val noti = event[notificationKey]
        Log.d(TAG, "onMessageEvent " + noti)
        if (noti == notificationConnectionResult) {
            val result = event[responseResult]
            val ref = event[responseRef]
            if (result == responseSuccess) {
                // Connection results from other requests come through the same event, so the ref
                // keeps only replies to the FAQ-list request.
                if (ref == refFAQList) {
                    (requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter as? FAQListAdapter)?.refreshData()
                }
            } else {
                // If the failure event carries no message, responseDefaultMsg is shown instead.
                val msg = event[responseMsg] ?: responseDefaultMsg
                // Failures for other refs are ignored here.
                if (ref == refFAQList) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    class FAQListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleLabel = itemView.findViewById<TextView>(R.id.faqLabel)
    }

    class FAQListAdapter(val context: Context?) : RecyclerView.Adapter<FAQListViewHolder>() {
        private val TAG = "FAQListAdapter"
        /**
         * Holds a query result; getItemCount and onBindViewHolder read it directly, so rows follow
         * this collection.
         */
        var items: RealmResults<FAQ> = CommonUtil.getFAQList()

        fun refreshData() {
            Log.d(TAG,"refreshData")
            // Replaces the query with a new one, then redraws every row, because there is no
            // per-item change tracking.
            items = CommonUtil.getFAQList()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FAQListViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_faq_list, parent, false)
            return FAQListViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: FAQListViewHolder, position: Int) {
            val faq = items.get(position)
            holder.titleLabel.text = faq?.title
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val user = CommonUtil.getMember()
                    // Taps do nothing while getMember returns no user.
                    if (user != null) {
                        // Fills both placeholders in the detail template. For example, with uno u7
                        // and id 12, a template path/{uno}/{id} becomes path/u7/12.
                        val surl = domainFAQDetail.replace("{uno}", user.uno)

                        CommonUtil.goToContent(faq?.title ?: "", surl.replace("{id}", faq?.id.toString()))
                    }
                }
            })
        }

    }
}
