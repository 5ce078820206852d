package com.selteno.elder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.net.sip.SipManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selteno.elder.backend.Backend
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the app as Android does, against the backend stand-in, with the user's taps. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var backend: Backend
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val screen: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.container)
    val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Robolectric empties the main looper between tests, which can strand EventBus's poster
        // to the main thread: each test starts with a new bus, as a new process would.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        backend = Backend().start()
        Realm.getDefaultInstance().deleteAll()
        ConnectionUtil.resetSocketConnection()
        SipManager.unreachableDomains.clear()
    }

    @After
    fun stopAll() {
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /** The user grants the permissions and turns Bluetooth on when the app asks for them. */
    fun grantAll() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.FOREGROUND_SERVICE)
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    fun launch(page: String? = null): MainActivity {
        val intent = Intent.makeMainActivity(ComponentName(application, MainActivity::class.java))
        page?.let { intent.putExtra("page", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the backend answer: the main looper runs until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what")
    }

    fun view(id: Int): View = activity.findViewById(id)

    fun click(id: Int) = view(id).performClick()

    fun text(id: Int) = (view(id) as TextView).text.toString()

    fun type(id: Int, text: String) = (view(id) as EditText).setText(text)

    inline fun <reified T : Fragment> waitForScreen() = waitFor(T::class.java.simpleName) { screen is T }

    /** A member signs in through Login with the code the backend sent, and reaches Home. */
    fun signIn(phone: String = "91234567"): Backend.Member {
        grantAll()
        launch()
        waitForScreen<com.selteno.elder.fragment.LoginFragment>()
        type(R.id.telInput, phone)
        click(R.id.codeBtn)
        waitFor("the SMS code") { text(R.id.codeBtn) == "${SMSCodeTimeInterval - 1}" }
        type(R.id.codeInput, backend.outbox.getValue("+852$phone"))
        click(R.id.loginBtn)
        waitForScreen<com.selteno.elder.fragment.HomeFragment>()
        return backend.members.values.first { it.phone == "+852$phone" }
    }
}
