/*
 * Shows a titled web page in a WebView, taking the title and URL from the fragment arguments.
 * newInstance stores both in the argument bundle, onCreate reads them back, onViewCreated wires
 * the back button and configures the WebView, and onResume sets the title and loads the URL.
 * Because the load happens in onResume, the page is requested again each time the fragment
 * resumes.
 */
package com.selteno.elder.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.selteno.elder.CommonUtil
import com.selteno.elder.R

private const val ARG_TITLE = "ARG_TITLE"
private const val ARG_URL = "ARG_URL"

class ContentFragment : Fragment() {
    private val TAG = ContentFragment::class.java.simpleName
    private var paramTitle: String? = null
    private var paramUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, both params stay null, so the fragment is meant to be built through
        // newInstance.
        arguments?.let {
            paramTitle = it.getString(ARG_TITLE)
            paramUrl = it.getString(ARG_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back button hands closing over to CommonUtil.dismiss.
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            CommonUtil.dismiss()
        }

        requireView().findViewById<WebView>(R.id.webView).settings.setLoadsImagesAutomatically(true)
        requireView().findViewById<WebView>(R.id.webView).settings.setJavaScriptEnabled(true)
        // With no cache, each load fetches the URL again from the network.
        requireView().findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        requireView().findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume")
        // Seek-help is enabled only while CommonUtil.getMember returns non-null.
        CommonUtil.enableSeekHelp(CommonUtil.getMember() != null)

        requireView().findViewById<TextView>(R.id.titleLabel).setText(paramTitle)
        // This runs on every resume, so together with the no-cache mode, returning to the page
        // fetches fresh content.
        requireView().findViewById<WebView>(R.id.webView).loadUrl(paramUrl)
    }

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause")
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param title Title.
         * @param url Remote url.
         * @return A new instance of fragment ContentFragment.
         */
        @JvmStatic
        fun newInstance(title: String, url: String) =
            ContentFragment().apply {
                // Keeping the title and URL as arguments lets them survive when the system
                // recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_URL, url)
                }
            }
    }
}
