/*
 * Shows a vertical list of news items read from Realm through CommonUtil, with two header buttons
 * for page navigation. Each resume subscribes the fragment to EventBus, sets the localized labels
 * and asks ConnectionUtil to fetch the news list. The fetch result comes back as a Map event on
 * the main thread. On success the adapter re-queries its data; on failure a toast appears. The
 * adapter binds each News row, loads its picture with Glide, records a NewsRead on tap and opens a
 * detail page built from a URL template.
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

import com.bumptech.glide.Glide
import com.selteno.elder.CommonUtil
import com.selteno.elder.ConnectionUtil
import com.selteno.elder.News
import com.selteno.elder.NewsRead
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.domainNewsDetail
import com.selteno.elder.notificationConnectionResult
import com.selteno.elder.notificationKey
import com.selteno.elder.refNewsList
import com.selteno.elder.responseDefaultMsg
import com.selteno.elder.responseMsg
import com.selteno.elder.responseRef
import com.selteno.elder.responseResult
import com.selteno.elder.responseSuccess

import io.realm.Realm
import io.realm.RealmResults

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewsListFragment : Fragment() {
    private val TAG = "NewsListFragment"

    companion object {
        @JvmStatic
        fun newInstance(): NewsListFragment {
            return NewsListFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button shown as helpBtn navigates to PageType.Home, while settingBtn goes to
        // PageType.Setting.
        this.view!!.findViewById<TextView>(R.id.helpBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.Home)
        }

        this.view!!.findViewById<TextView>(R.id.settingBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.Setting)
        }

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter queries CommonUtil.getNewsList() as soon as it is built, so rows can show
        // before the server fetch in onResume finishes.
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = NewsListAdapter(context)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // Registration is paired with the unregister in onPause, so the fragment is subscribed
        // only while resumed. EventBus rejects registering the same subscriber twice, and any
        // result posted while paused is lost.
        EventBus.getDefault().register(this)

        loadUIText()
        CommonUtil.enableSeekHelp()
        // The fetch starts only after registration, so the result event cannot arrive before the
        // fragment is subscribed.
        ConnectionUtil.getNewsListFromServer()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        EventBus.getDefault().unregister(this)
    }

    private fun loadUIText() {
        view!!.findViewById<TextView>(R.id.titleLabel).text = CommonUtil.getLangString("text_app_name")
        view!!.findViewById<TextView>(R.id.newsBtn).text = CommonUtil.getLangString("text_news")
        view!!.findViewById<TextView>(R.id.helpBtn).text = CommonUtil.getLangString("text_seek_help")
        view!!.findViewById<TextView>(R.id.settingBtn).text = CommonUtil.getLangString("text_setting")
    }

    /**
     * The event is a flat string map. notificationKey names the kind of notification, and
     * responseResult, responseRef and responseMsg carry the outcome, which request it answers and
     * an optional error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Map<String, String>) {
        val notificationResult = event[notificationKey]
        Log.d(TAG, "onMessageEvent " + notificationResult)

        if (notificationResult == notificationConnectionResult) {

            val result = event[responseResult]
            val ref = event[responseRef]
            if (result == responseSuccess) {
                when(ref) {
                    refNewsList -> {
                        // The safe cast and the ?. call make this a no-op if the RecyclerView
                        // holds no NewsListAdapter.
                        val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as? NewsListAdapter
                        adapter?.refreshData()
                    }
                }
            } else {
                // If the failure carries no message, responseDefaultMsg is shown instead, so the
                // toast is never empty.
                var msg = event[responseMsg]
                if (msg == null) {
                    msg = responseDefaultMsg
                }

                when(ref) {
                    refNewsList -> {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    class NewsListAdapter(val context: Context?): RecyclerView.Adapter<NewsListViewHolder>() {
        private val TAG = "NewsListAdapter"

        /**
         * A RealmResults snapshot of the stored news. refreshData replaces it and redraws every
         * row, because notifyDataSetChanged gives no per-item diff.
         */
        var items : RealmResults<News> = CommonUtil.getNewsList()

        fun refreshData() {
            Log.d(TAG, "refreshData")
            items = CommonUtil.getNewsList()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsListViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_news_list, parent,false)
            return NewsListViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: NewsListViewHolder, position: Int) {
            val item = items[position]
            holder.titleLabel.text = item?.title
            holder.dateLabel.text = item?.updatetime
            holder.descLabel.text = item?.intro
            // A null title or date sets an empty text. These checks only clear fields whose stored
            // value is the literal string "null".
            if (holder.dateLabel.text == "null") {
                holder.dateLabel.text = ""
            }
            if (holder.descLabel.text == "null") {
                holder.descLabel.text = ""
            }

            val img = item?.picture
            // A missing, empty or literal "null" picture hides the image. Both branches set
            // visibility explicitly, because holders are recycled and a reused row would otherwise
            // keep the previous row's state.
            if (img.isNullOrEmpty() || img == "null") {
                holder.imageView2.visibility = View.GONE
            } else {
                Log.d(TAG, "item.picture " + img)
                Glide.
                with(context!!).
                load(item?.picture).
                centerCrop().
                placeholder(R.mipmap.icon_a1_1_logo).
                into(holder.imageView2)

                holder.imageView2.visibility = View.VISIBLE
            }

            // Nothing happens unless a member is stored. Otherwise the tap saves a NewsRead keyed
            // by the item id (-1 if the item is null) and opens the detail page. The URL is made
            // by replacing {uno} with the member's uno and {id} with the item id. For example, id
            // 42 becomes "42", while a null item gives "null".
            holder.itemView.setOnClickListener {
                val thisUser = CommonUtil.getMember()
                if (thisUser != null) {
                    CommonUtil.realm?.executeTransaction { r: Realm ->
                        val newsRead = NewsRead()
                        newsRead.id = item?.id ?: -1
                        r.insertOrUpdate(newsRead)

                    }
                    var title = item?.title ?: ""
                    val intentUrl = domainNewsDetail.replace("{uno}", thisUser.uno)
                    var url = intentUrl.replace("{id}", item?.id.toString())
                    CommonUtil.goToContent(title, url)
                }
            }

            // The read marker is set on every bind so that recycled rows show the current state. A
            // null item is looked up as id 0.
            if (CommonUtil.getNewsRead(item?.id ?: 0)) {
                holder.imageView.setImageResource(R.mipmap.dot_a1_6_01a)
            } else {
                holder.imageView.setImageResource(R.mipmap.dot_a1_6_01b)
            }
        }
    }
    /**
     * Looks up each row's child views once per holder, so binding reuses them rather than
     * searching the layout again.
     */
    class NewsListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
        val descLabel: TextView = itemView.findViewById(R.id.descLabel)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val imageView2: ImageView = itemView.findViewById(R.id.imageView2)
    }
}
