/*
 * Keeps app-wide state in one singleton: string-encoded settings in SharedPreferences, a default
 * Realm instance for the stored data, and two language property tables for localized text.
 * initialize must run first, because preferences and realm start null. updateLangConfig fills the
 * language tables that getLangString reads. The navigation and status helpers send HashMaps on the
 * default EventBus, where notificationKey names the event and the entry under that event's key
 * holds its value.
 */
package com.selteno.elder

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.view.inputmethod.InputMethodManager
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Properties
import java.util.UUID

object CommonUtil {

    private var TAG = "CommonUtil"

    /**
     * Until initialize sets this, the setters do nothing and the getters return their defaults.
     */
    var preferences: SharedPreferences? = null
    /**
     * Query methods below dereference this with !!, so calling them before initialize throws.
     */
    var realm: Realm? = null

    /**
     * Holds entries for the selected language; langConfigDefault holds the English fallback read
     * when a key is absent here.
     */
    private val langConfigLocal = Properties()
    private val langConfigDefault = Properties()

    fun initialize(context: Context) {
        // Realm.init has to come before getDefaultInstance, which relies on the initialized
        // library.
        Realm.init(context.applicationContext)

        preferences = context.getSharedPreferences("MP_Pref", Context.MODE_PRIVATE)
        realm = Realm.getDefaultInstance()

        // If the version lookup fails, the error is swallowed and the last stored value under
        // appVersionKey is kept.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28; older devices use the int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            setString(appVersionKey,  "" + versionCode)
        } catch (e: Exception) {
        }

        ConnectionUtil.initialize(context)
    }

    /**
     * Ints are stored as strings, so getInt parses them with toInt and throws
     * NumberFormatException on a non-numeric value.
     */
    fun setInt(key: String, value: Int) {
        preferences?.edit()?.putString(key, "" + value)?.apply()
    }
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return getString(key, "" + defaultValue).toInt()
    }

    fun setString(key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }
    fun getString(key: String, defaultValue: String = ""): String {
        val value = preferences?.getString(key, defaultValue)
        // A stored empty string counts as missing: a stored "" with default "5" returns "5".
        return if (value.isNullOrEmpty()) {
            defaultValue
        } else {
            value
        }
    }

    fun getUUID(): String {
        var uuid = getString("mp_uuid")
        // The UUID is created once and then reused, but while preferences is null, nothing is
        // saved and each call returns a new UUID.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            setString("mp_uuid", uuid)
        }

        return uuid
    }

    fun resetLangConfig(context: Context) {
        val langId = getInt(langIdKey)
        updateLangConfig(context, langId)
    }

    fun updateLangConfig(context: Context, lId: Int) {
        var langCode = Locale.getDefault().language.toUpperCase(Locale.getDefault())
        if (langCode.equals("ZH", true)) {
            // Chinese is split by country: zh_CN gives CN, and any other country, such as zh_HK,
            // gives TW.
            langCode = if (Locale.getDefault().country.equals(Locale.SIMPLIFIED_CHINESE.country, true)) "CN" else "TW"
        }

        var langId = lId
        // A langId of 0 means "derive from the device locale". The result is saved, so
        // resetLangConfig later reloads the same language.
        if (langId == 0) {
            langId = getLangId(langCode)
        }
        setInt(langIdKey, langId)

        Log.d(TAG, "updateLangConfig LangId :$langId langCode :$langCode")

        // reload language config
        langConfigLocal.clear()
        // Both tables are cleared first so keys from the previous language can't remain. If a load
        // fails, that table stays empty and lookups fall through.
        langConfigDefault.clear()
        try {
            Log.i(TAG, "updateLangConfig langConfigLocal load")
            val resources = context.resources
            val rawResource = resources.openRawResource(getRawResId(langId))
            InputStreamReader(rawResource, "UTF-8").use { langConfigLocal.load(it) }
        } catch (e: IOException) {
            Log.w(TAG, "updateLangConfig langConfigLocal :", e)
        }
        try {
            Log.i(TAG, "updateLangConfig langConfigDefault load")
            val resources = context.resources
            val rawResource = resources.openRawResource(R.raw.eng)
            InputStreamReader(rawResource, "UTF-8").use { langConfigDefault.load(it) }
        } catch (e: IOException) {
            Log.w(TAG, "updateLangConfig langConfigDefault :", e)
        }
    }

    private fun getLangId(langCode: String): Int {
        // Only "cn" and "tw" have their own mappings, and every other code falls back to English.
        val tag = langCode.toLowerCase(Locale.getDefault())
        if (tag == "cn")
            return LangType.CHS.intVal
        if (tag == "tw")
            return LangType.CHT.intVal
        return LangType.ENG.intVal
    }

    private fun getRawResId(langId: Int): Int {
        // Unknown ids load the English file, the same one used for the fallback table.
        return when (langId) {
            LangType.CHS.intVal -> R.raw.chs
            LangType.CHT.intVal -> R.raw.cht
            else -> R.raw.eng
        }
    }

    private fun getLangStringInternal(props: Properties, key: String, defaultValue: String): String {
        // The quoted form of the key is tried first, then the bare key. Quotes and semicolons are
        // stripped from the value: the line "title" = "Hello"; gives key "title" and value
        // "Hello";, which is returned as Hello.
        var value = props.getProperty("\"" + key + "\"", "")
        if (value.isEmpty())
            value = props.getProperty(key, defaultValue)

        return value.replace("\"", "").replace(";", "")
    }

    fun getLangInt(key: String, defaultValue: Int = 0): Int {
        // Throws NumberFormatException if the translated value isn't numeric.
        return getLangString(key, "" + defaultValue).toInt()
    }

    fun getLangString(key: String, defaultValue: String = ""): String {
        // Lookup order is the selected language, then English, then defaultValue.
        val localStr = getLangStringInternal(langConfigLocal, key, "")
        val value = if (localStr.isEmpty()) {
            getLangStringInternal(langConfigDefault, key, "")
        } else {
            localStr
        }

        return if (value.isEmpty()) {
            defaultValue
        } else {
            value
        }
    }

    fun getLangId(): Int {
        // Falls back to English when no language has been saved yet.
        return getInt(langIdKey, LangType.ENG.intVal)
    }
    fun getAppversion(): String {
        return getString(appVersionKey)
    }

    fun getMember(): Member? {
        // Returns the first stored Member, or null when none exists.
        return realm!!.where(Member::class.java).findFirst()
    }

    /**
     * get News list, sort by id desc
     * @param limit not pass or pass 0 means no limit(all), bigger than 0 means maximum
     */
    fun getNewsList(limit: Long = 0): RealmResults<News> {
        // Only a positive limit caps the results, so 0 or a negative value returns every News
        // item.
        return if (limit > 0) {
            val query = realm!!.where(News::class.java)
            query
                    .sort("id", Sort.DESCENDING)
                    .limit(limit)
                    .findAll()
        } else {
            val query = realm!!.where(News::class.java)
            query
                    .sort("id", Sort.DESCENDING)
                    .findAll()
        }
    }

    fun getNewsRead(id: Int = 0): Boolean {
        val query = realm!!.where(NewsRead::class.java)
        // True when at least one NewsRead row has this id.
        return query
                .equalTo("id", id)
                .count() > 0
    }

    fun getReadList(): RealmResults<NewsRead> {
        return realm!!.where(NewsRead::class.java).findAll()
    }

    fun getFAQList(): RealmResults<FAQ> {
        return realm!!.where(FAQ::class.java).findAll()
    }

    fun getUserList(): RealmResults<User> {
        return realm!!.where(User::class.java).findAll()
    }

    fun hideKeyboard(activity: Activity) {
        // Does nothing when no view in the activity has focus.
        val view = activity.currentFocus
        view?.apply{
            clearFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    /**
     * @param page PageType for which page
     */
    fun goToPage(page: PageType) {
        val result = HashMap<String, String>()
        // The event type is stored under notificationKey, and the target page under the event's
        // own key.
        result[notificationKey] = notificationLoadPage
        result[notificationLoadPage] = page.strVal
        EventBus.getDefault().post(result)
    }

    fun goToContent(title: String, url: String) {
        val result = HashMap<String, String>()
        result[notificationKey] = notificationLoadPage
        result[notificationLoadPage] = PageType.Content.strVal
        // Content pages also carry a title and url in the same map.
        result["title"] = title
        result["url"] = url
        EventBus.getDefault().post(result)
    }

    /**
     * @param enable whether to enable seek help
     */
    fun enableSeekHelp(enable: Boolean = true) {
        val result = HashMap<String, String>()
        result[notificationKey] = notificationEnableHelp
        // The flag is sent as "1" or "0" because the map holds only strings.
        result[notificationEnableHelp] = if (enable) "1" else "0"
        EventBus.getDefault().post(result)
    }

    fun updateVOIPStatus(status: VOIPStatus) {
        val result = HashMap<String, String>()
        result[notificationKey] = notificationVOIPStatus
        result[notificationVOIPStatus] = status.strVal
        EventBus.getDefault().post(result)
    }

    fun dismiss() {
        // Dismissal is sent as a navigation to PageType.Dismiss.
        goToPage(PageType.Dismiss)
    }

    fun getStringFrom(date: Date, format: String = "yyyy-MM-dd"): String {
        // Locale.US keeps digits and formatting the same on every device locale.
        return SimpleDateFormat(format, Locale.US).format(date)
    }

    fun canBLEEnable() : Boolean {
        val mBluetoothAdapter : BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // True only when an adapter exists and is currently off. Both a missing adapter and an
        // adapter that is already on give false.
        return mBluetoothAdapter
                ?.let {  !it.isEnabled }
                ?: false
    }

    fun resetData() {
        // Wipes every Realm object in one transaction, then resets the socket connection.
        realm!!.executeTransaction { realm!!.deleteAll() }
        ConnectionUtil.resetSocketConnection()
    }
}
