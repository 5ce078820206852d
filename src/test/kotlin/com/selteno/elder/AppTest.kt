package com.selteno.elder

import android.os.Looper
import com.selteno.elder.backend.Backend
import com.selteno.elder.fragment.LoginFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppTest {
    lateinit var backend: Backend
    var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        backend = Backend().start()
        Realm.getDefaultInstance().deleteAll()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    @Test
    fun startShowsLogin() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
    }
}
