/*
 * Follows sign-in from launch onward: the language chosen from the locale, push registration, the
 * permission request that gates the foreground service, the SMS code and its countdown, login,
 * socket reconnection, auto-login at a later start, and refusals. Push registration is checked
 * through the broadcasts the app sent, read back as JPushMessage extras with a sequence and either
 * tags or an alias. Every test runs against the Backend that AppTestBase starts.
 */
package com.selteno.elder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.widget.Spinner
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import com.selteno.elder.fragment.HomeFragment
import com.selteno.elder.fragment.LoginFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTestBase() {
    /**
     * Collects the JPushMessage from every broadcast that carries one. In these tests, sequence 0
     * appears at start and sequence 1 after login.
     */
    private fun pushMessages() = shadowOf(application).broadcastIntents
            .mapNotNull { it.getSerializableExtra(JPushInterface.EXTRA_MESSAGE) as JPushMessage? }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun startLoadsTheLocaleLanguageRegistersPushAndShowsLogin() {
        launch()
        assertTrue(screen is LoginFragment)
        assertEquals("登入", text(R.id.loginBtn))
        // The registration reached JPushReceiver, which tagged the device.
        assertTrue(pushMessages().any { it.sequence == 0 && it.tags == setOf(JPushTag) })
    }

    @Test
    fun foregroundServiceStartsOnceThePermissionsAreGranted() {
        BluetoothAdapter.getDefaultAdapter().enable()
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions
        // Without grantAll, launching first asks for coarse location, and no service starts before
        // an answer arrives.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0])
        assertNull(shadowOf(application).peekNextStartedService())
        // A refusal is not asked again at once, and starts nothing.
        activity.onRequestPermissionsResult(998, asked, IntArray(asked.size) { PackageManager.PERMISSION_DENIED })
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(application).peekNextStartedService())
        grantAll()
        activity.onRequestPermissionsResult(998, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(ForegroundService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
    }

    @Test
    fun smsCodeGoesToTheRegionsNumberAndTheButtonCountsDown() {
        launch()
        // A tap with no number sends nothing; the outbox below holds only the later number.
        click(R.id.codeBtn)
        (view(R.id.spinner) as Spinner).setSelection(1)
        // Spinner index 1 switches the region, so the code goes to +86 followed by the typed
        // number.
        type(R.id.telInput, "13800138000")
        click(R.id.codeBtn)
        waitFor("the countdown") { text(R.id.codeBtn) == "${SMSCodeTimeInterval - 1}" }
        assertEquals(setOf("+8613800138000"), backend.outbox.keys)
        assertFalse(view(R.id.codeBtn).isEnabled)
        // Advancing the full 60 s returns the button to Get code and enables it again.
        idle(SMSCodeTimeInterval * 1000L)
        assertEquals("Get code", text(R.id.codeBtn))
        assertTrue(view(R.id.codeBtn).isEnabled)
    }

    @Test
    fun loginStoresTheMemberAndAutoLoginOpensHome() {
        val member = signIn()
        assertEquals("Tap for help", text(R.id.sosLabel))
        val stored = Realm.getDefaultInstance().where(Member::class.java).findFirst()!!
        assertEquals(member.uno, stored.uno)
        // The member's phone becomes the stored SIP client name and the push alias, sent with
        // sequence 1.
        assertEquals(member.phone, CommonUtil.getString(SIPClientKey))
        assertTrue(pushMessages().any { it.sequence == 1 && it.alias == member.phone })
        assertEquals("EN", member.language)
        assertTrue(backend.isConnected(member.uno))
        // The ping timer reconnects a dropped socket.
        backend.disconnect(member.uno)
        waitFor("the socket to drop") { !backend.isConnected(member.uno) }
        // Each check advances one ping interval of 30 s, until the timer has reconnected the
        // socket.
        waitFor("the reconnection") {
            idle(socketConnectionTimeInterval * 1000L)
            backend.isConnected(member.uno)
        }
    }

    @Test
    fun wrongCodeShowsTheBackendsRefusal() {
        launch()
        type(R.id.telInput, "91234567")
        type(R.id.codeInput, "000000")
        click(R.id.loginBtn)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
        assertTrue(screen is LoginFragment)
        assertNull(CommonUtil.getMember())
    }

    @Test
    fun storedMemberSignsInAgainAtTheNextStart() {
        val member = signIn()
        controller!!.pause().stop().destroy()
        // Both the app's socket state and the Backend's online flag are reset, so auto-login has
        // to set both again.
        ConnectionUtil.resetSocketConnection()
        member.online = false
        launch()
        waitForScreen<HomeFragment>()
        assertTrue(member.online)
        assertTrue(backend.isConnected(member.uno))
        // At the start the push registration reached JPushReceiver, which set the stored phone.
        assertTrue(pushMessages().any { it.sequence == 0 && it.alias == member.phone })
    }

    @Test
    fun refusedCredentialsClearTheDataAndShowLogin() {
        // Auto-login refuses a stored member with a stale password hash; the stored data is then
        // cleared and Login is shown.
        Realm.getDefaultInstance().insertOrUpdate(Member().apply { id = 9; uno = "E09999"; pwdmd5 = "stale" })
        launch()
        waitFor("the refusal") { screen is LoginFragment }
        assertNull(CommonUtil.getMember())
    }
}
