/*
 * Shows the settings screen: labels in the current language, the member's phone, device connection
 * status, a language spinner and navigation rows. loadUIText runs on every onResume and again
 * after a language change. Each run refills texts and rebuilds the spinner adapter and all row
 * listeners. Picking a new language updates the local config, tells the server, redraws this
 * screen and posts a notificationLoadLang event on EventBus for other subscribers.
 */
package com.selteno.elder.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView

import com.selteno.elder.CommonUtil
import com.selteno.elder.ConnectionUtil
import com.selteno.elder.LangType
import com.selteno.elder.PageType
import com.selteno.elder.R
import com.selteno.elder.isBLE
import com.selteno.elder.connectedAddress
import com.selteno.elder.domainAboutUs
import com.selteno.elder.notificationKey
import com.selteno.elder.notificationLoadLang

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

class SettingFragment : Fragment() {

    private val TAG = "SettingFragment"

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These two buttons are wired once here; the other rows are wired in loadUIText on each
        // resume.
        view.findViewById<TextView>(R.id.newsBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.NewsList)
        }

        view.findViewById<TextView>(R.id.helpBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.Home)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        CommonUtil.enableSeekHelp()

        loadUIText()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
    }

    private fun loadUIText() {

        view!!.findViewById<TextView>(R.id.titleLabel).text = CommonUtil.getLangString("text_app_name")

        view!!.findViewById<TextView>(R.id.newsBtn).text = CommonUtil.getLangString("text_news")
        view!!.findViewById<TextView>(R.id.helpBtn).text = CommonUtil.getLangString("text_seek_help")
        view!!.findViewById<TextView>(R.id.settingBtn).text = CommonUtil.getLangString("text_setting")

        CommonUtil.getMember()?.let {
            view!!.findViewById<TextView>(R.id.profileLabel).text = it.phone
        }

        // The row is only ever hidden; nothing here sets it visible again.
        if (!isBLE()) {
            view!!.findViewById<FrameLayout>(R.id.connectBtn).visibility = View.GONE
        }

        view!!.findViewById<TextView>(R.id.connectLabel).text = CommonUtil.getLangString("text_connect_device")
        view!!.findViewById<TextView>(R.id.faqLabel).text = CommonUtil.getLangString("text_faq")
        view!!.findViewById<TextView>(R.id.aboutLabel).text = CommonUtil.getLangString("text_about_us")

        // The status is chosen by whether the stored connectedAddress string is non-empty.
        if (CommonUtil.getString(connectedAddress).length > 0) {
            view!!.findViewById<TextView>(R.id.statusLabel).text = CommonUtil.getLangString("text_connected")
        } else {
            view!!.findViewById<TextView>(R.id.statusLabel).text = CommonUtil.getLangString("text_not_connected")
        }

        // This order must match both position mappings below: 0 is English, 1 is CHT, 2 is CHS.
        val items = arrayOf(
            CommonUtil.getLangString("text_lang_eng"),
            CommonUtil.getLangString("text_lang_cht"),
            CommonUtil.getLangString("text_lang_chs")
        )

        val adapter = ArrayAdapter<String>(context!!, R.layout.item_lang_list, items)
        view!!.findViewById<Spinner>(R.id.spinner).adapter = adapter

        val langId = CommonUtil.getLangId()
        var selectedPos = 0
        // An unknown langId falls back to position 0, the English entry.
        when(langId) {
            LangType.ENG.intVal -> selectedPos = 0

            LangType.CHT.intVal -> selectedPos = 1

            LangType.CHS.intVal -> selectedPos = 2

            else -> selectedPos = 0
        }
        // The selection is set before the listener is attached. Spinner may still report this
        // initial selection once laid out; the check in onItemSelected turns that into a no-op.
        view!!.findViewById<Spinner>(R.id.spinner).setSelection(selectedPos)

        view!!.findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position outside 0 to 2 keeps the English default.
                var selectedLangId = LangType.ENG.intVal
                when (position) {
                    0 -> selectedLangId = LangType.ENG.intVal

                    1 -> selectedLangId = LangType.CHT.intVal

                    2 -> selectedLangId = LangType.CHS.intVal
                }

                // Acts only when the choice differs from CommonUtil.getLangId(). This stops the
                // initial selection, and the reselection made by the nested loadUIText call, from
                // repeating the update, as long as updateLangConfig changes what getLangId
                // returns.
                if (selectedLangId != CommonUtil.getLangId()) {
                    CommonUtil.updateLangConfig(context!!, selectedLangId)
                    ConnectionUtil.updateLanguageFromServer(selectedLangId)
                    // Redraws this screen in the new language, which also replaces the spinner
                    // adapter and this listener.
                    loadUIText()

                    // Uses the same Map<String, String> shape that EventBus subscribers such as
                    // ProfileFragment accept. That fragment's handler ignores this key.
                    var params = HashMap<String, String>()
                    params.put(notificationKey, notificationLoadLang)
                    EventBus.getDefault().post(params)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setting listeners on each loadUIText call replaces the earlier ones, so repeated resumes
        // do not stack handlers.
        view!!.findViewById<FrameLayout>(R.id.profileBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.Profile)
        }

        view!!.findViewById<FrameLayout>(R.id.connectBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.Connect)
        }

        view!!.findViewById<FrameLayout>(R.id.faqListBtn).setOnClickListener {
            CommonUtil.goToPage(PageType.FAQList)
        }

        view!!.findViewById<FrameLayout>(R.id.aboutBtn).setOnClickListener {
            // The about page opens only when a member exists, with the {uno} placeholder in
            // domainAboutUs replaced by that member's uno.
            CommonUtil.getMember()?.let {
                CommonUtil.goToContent(
                    CommonUtil.getLangString("text_about_us"),
                    domainAboutUs.replace("{uno}", it.uno)
                )
            }
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(): SettingFragment =
                SettingFragment()
    }
}
