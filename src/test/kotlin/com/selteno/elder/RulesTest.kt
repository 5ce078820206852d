/*
 * Checks rules in CommonUtil and ConnectionUtil without an activity: loading the language file and
 * its string fallbacks, and how handleResponse reports results and stores lists. The test
 * registers itself on the default EventBus, so each result map that handleResponse posts is
 * collected in order in results. Realm is emptied before each test, so stored lists start blank.
 */
package com.selteno.elder

import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    val results = ArrayList<Map<String, String>>()

    /**
     * Receives every HashMap<String, String> posted on the bus, which is how handleResponse
     * reports; the first answer lands at index 0.
     */
    @Subscribe
    fun onResult(event: HashMap<String, String>) {
        results.add(event)
    }

    @Before
    fun setUp() {
        CommonUtil.initialize(RuntimeEnvironment.getApplication())
        Realm.getDefaultInstance().deleteAll()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    @Config(qualifiers = "zh-rCN")
    fun simplifiedChineseLocaleLoadsTheSimplifiedFileAndMissingKeysGiveTheDefault() {
        // Under the zh-rCN locale, resetting the language config picks CHS. An empty key gives an
        // empty string, and an unknown key gives the default passed in.
        CommonUtil.resetLangConfig(RuntimeEnvironment.getApplication())
        assertEquals(LangType.CHS.intVal, CommonUtil.getLangId())
        assertEquals("设置", CommonUtil.getLangString("text_setting"))
        assertEquals("", CommonUtil.getLangString(""))
        assertEquals("fallback", CommonUtil.getLangString("no_such_key", "fallback"))
    }

    @Test
    fun failedOrUnreadableAnswersKeepTheStoredList() {
        Realm.getDefaultInstance().insertOrUpdate(News().apply { id = 7 })
        // A status false answer reports fail with status 0 and takes its message from the error
        // field, Closed, rather than from msg. An answer with no status reports ERROR_INVALID.
        // Neither answer removes the stored item with id 7.
        ConnectionUtil.handleResponse("{\"status\":false,\"msg\":\"Busy\",\"error\":\"Closed\"}", refNewsList)
        ConnectionUtil.handleResponse("{\"data\":[]}", refNewsList)
        assertEquals(listOf("Closed", "fail", "0"), listOf(results[0][responseMsg], results[0][responseResult], results[0][responseStatus]))
        assertEquals(listOf(responseFail, ERROR_INVALID.toString()), listOf(results[1][responseResult], results[1][responseStatus]))
        assertEquals(1, CommonUtil.getNewsList().size)
    }

    @Test
    fun userListsAddToTheStoredUsers() {
        // The second list changes user 1's phone to 3 and adds user 2, so users merge by id
        // instead of being replaced; they read back as 3, then 2.
        ConnectionUtil.handleResponse("{\"status\":true,\"data\":[{\"id\":1,\"phone\":\"1\"}]}", refUserList)
        ConnectionUtil.handleResponse("{\"status\":true,\"data\":[{\"id\":2,\"phone\":\"2\"},{\"id\":1,\"phone\":\"3\"}]}", refUserList)
        assertEquals(listOf("3", "2"), CommonUtil.getUserList().map { it.phone })
    }
}
