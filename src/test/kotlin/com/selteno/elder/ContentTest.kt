/*
 * Drives the content screens with the user's taps against the Backend: the news and FAQ lists, the
 * web content page, terms, about-us, the settings language choice and profile with logout. Each
 * test signs in, or only launches for terms, through AppTestBase, then clicks buttons by id and
 * waits for the fragment in the container. Rows are read from the RecyclerView's bound view
 * holders, so a row counts only once it is laid out. Content pages are checked by their title and
 * by the URL the WebView last loaded, built from serverPath and the member's uno.
 */
package com.selteno.elder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.selteno.elder.backend.Backend
import com.selteno.elder.fragment.ContentFragment
import com.selteno.elder.fragment.FAQListFragment
import com.selteno.elder.fragment.LoginFragment
import com.selteno.elder.fragment.NewsListFragment
import com.selteno.elder.fragment.ProfileFragment
import com.selteno.elder.fragment.SettingFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ContentTest : AppTestBase() {
    /**
     * Waits until the adapter holds exactly count items and the last one is bound, then returns
     * every row's item view. For example, count 3 needs positions 0 to 2 bound.
     */
    private fun rows(count: Int): List<View> {
        val list = view(R.id.recyclerView) as RecyclerView
        waitFor("$count rows") { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(count - 1) != null }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.label(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the resource id the row's drawable was created from, so the read-state dots can be
     * compared by id.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun assertContent(title: String, url: String) {
        waitForScreen<ContentFragment>()
        assertEquals(title, text(R.id.titleLabel))
        assertEquals(url, shadowOf(view(R.id.webView) as WebView).lastLoadedUrl)
    }

    private fun openSettings(): Backend.Member {
        val member = signIn()
        click(R.id.settingBtn)
        waitForScreen<SettingFragment>()
        return member
    }

    @Test
    fun newsListIsNewestFirstAndATapMarksItReadAndOpensIt() {
        val member = signIn()
        // This item, id 99, is stored before the list opens. The list below still shows only the
        // Backend's three rows, so after the fetch this item is not among them.
        Realm.getDefaultInstance().insertOrUpdate(News().apply { id = 99; title = "Old news" })
        click(R.id.newsBtn)
        waitForScreen<NewsListFragment>()
        var rows = rows(3)
        assertEquals(listOf("Winter health talk", "Pair a help button", "Welcome to the help service"), rows.map { it.label(R.id.titleLabel) })
        // The second row's image indicator is hidden; the first and third rows show theirs.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.imageView2).visibility })
        // dot_a1_6_01b marks an unread item and dot_a1_6_01a a read one. After the tap the first
        // row switches to a, while the untapped second row keeps b.
        assertEquals(R.mipmap.dot_a1_6_01b, rows[0].image(R.id.imageView))
        rows[0].performClick()
        // The expected URL is domainNewsDetail with the member's uno and the tapped item's id, 3,
        // filled in.
        assertContent("Winter health talk", "$serverPath/news/${member.uno}/3")
        click(R.id.backBtn)
        waitForScreen<NewsListFragment>()
        rows = rows(3)
        assertEquals(R.mipmap.dot_a1_6_01a, rows[0].image(R.id.imageView))
        assertEquals(R.mipmap.dot_a1_6_01b, rows[1].image(R.id.imageView))
    }

    @Test
    fun faqListOpensTheTappedAnswer() {
        val member = openSettings()
        click(R.id.faqListBtn)
        waitForScreen<FAQListFragment>()
        val rows = rows(2)
        assertEquals("What if the call fails?", rows[1].label(R.id.faqLabel))
        rows[1].performClick()
        assertContent("What if the call fails?", "$serverPath/faq/${member.uno}/2")
    }

    @Test
    fun termsOpenFromLoginAndBackReturns() {
        launch()
        type(R.id.telInput, "91234567")
        click(R.id.codeBtn)
        waitFor("the countdown") { text(R.id.codeBtn) == "${SMSCodeTimeInterval - 1}" }
        click(R.id.tncBtn)
        assertContent("Terms and conditions", DomainTNC)
        // The code button's countdown ends with Login's view.
        idle(SMSCodeTimeInterval * 1000L)
        click(R.id.backBtn)
        waitForScreen<LoginFragment>()
        // Back on Login the button reads Get code again and is enabled; the 59 it showed before
        // Terms opened is not carried over.
        assertEquals("Get code", text(R.id.codeBtn))
        assertTrue(view(R.id.codeBtn).isEnabled)
    }

    @Test
    fun aboutUsOpensWithTheMembersNumber() {
        val member = openSettings()
        click(R.id.aboutBtn)
        assertContent("About us", "$serverPath/about/${member.uno}")
    }

    @Test
    fun settingsShowTheMemberAndAnotherLanguageReloadsEveryLabel() {
        val member = openSettings()
        assertEquals(member.phone, text(R.id.profileLabel))
        assertEquals("Not connected", text(R.id.statusLabel))
        assertEquals("Settings", text(R.id.settingBtn))
        (view(R.id.spinner) as Spinner).setSelection(1)
        // Spinner index 1 selects HK. The test waits until the Backend has recorded the language,
        // then every label shows the traditional Chinese text; index 2 then gives CH and the
        // simplified labels.
        waitFor("the language on the backend") { member.language == "HK" }
        assertEquals("設定", text(R.id.settingBtn))
        assertEquals("常見問題", text(R.id.faqLabel))
        assertEquals("求助", text(R.id.seekHelpBtn))
        (view(R.id.spinner) as Spinner).setSelection(2)
        waitFor("the language on the backend") { member.language == "CH" }
        assertEquals("设置", text(R.id.settingBtn))
    }

    @Test
    fun profileListsTheUsersAndLogoutReturnsToTheStart() {
        val member = openSettings()
        backend.addUser(member.uno, "Daughter", "+85298765432")
        click(R.id.profileBtn)
        waitForScreen<ProfileFragment>()
        val rows = rows(5)
        // There are five rows: an empty header, the member's phone, a section title, the user
        // added just before Profile opened, and Log out. The added user appears because the list
        // is requested when Profile opens.
        assertEquals(listOf("", member.phone, "Linked users", "+85298765432", "Log out"), rows.map { it.label(R.id.titleLabel) })
        rows[4].findViewById<View>(R.id.titleLabel).performClick()
        waitForScreen<LoginFragment>()
        // Logout reaches the Backend, which marks the member offline, and the stored member is
        // cleared.
        assertFalse(member.online)
        assertNull(CommonUtil.getMember())
    }

    @Test
    fun refusedUserListShowsTheBackendsMessage() {
        openSettings()
        // With the Backend's members emptied, the user list request is refused, and the refusal's
        // message appears as a toast.
        backend.members.clear()
        click(R.id.profileBtn)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Unknown member" }
    }
}
