/*
 * Exercises the help-call paths: the SOS and Seek Help buttons, the page extra a notification
 * passes, scan results from the paired Bluetooth button, SIP server failover and the phone
 * fallback, incoming calls, the pairing screens and location reporting. The tests advance
 * Robolectric time with idle to step through the call states Home shows. The foreground service is
 * created lazily on first use. Scan results are fed through the callbacks registered on the shadow
 * BLE scanner, and the address stored under connectedAddress decides whether a scan opens Help.
 * SipManager.unreachableDomains makes registration fail one server at a time.
 */
package com.selteno.elder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.sip.SipManager
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.selteno.elder.fragment.DeviceFragment
import com.selteno.elder.fragment.DeviceListFragment
import com.selteno.elder.fragment.HomeFragment
import com.selteno.elder.fragment.LoginFragment
import com.selteno.elder.fragment.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HelpTest : AppTestBase() {
    /**
     * One fixed remote device serves as both the scanned device and the stored paired device.
     */
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")

    /** Registration, then the help desk answers: Home shows Calling, then Talking with its timer. */
    private fun assertCallReachesTalking() {
        waitForScreen<HomeFragment>()
        // Counted from Home appearing: Calling shows after 1.1 s, Talking 1 s later, and after 2 s
        // of talking the timer reads 0:2.
        idle(1100)
        assertEquals("Calling the help desk…", text(R.id.textView2))
        idle(1000)
        assertEquals("Talking with the help desk", text(R.id.textView2))
        idle(2000)
        assertEquals("Talking time 0:2", text(R.id.textView3))
        assertTrue(activity.voipCall!!.isInCall)
    }

    /** Android creates and starts the foreground service. */
    private val service by lazy { Robolectric.buildService(ForegroundService::class.java, Intent()).create().startCommand(0, 1) }

    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** The foreground service's scanner sees the device, as the Bluetooth stack reports it. */
    private fun scanFindsTheDevice() {
        // Reading the lazy property creates and starts the service only once, so its scan
        // callbacks are registered before they are read below.
        service
        // Each registered scan callback gets one result for the device, with RSSI -50.
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0)) }
        idle()
    }

    @Test
    fun sosButtonCallsTheHelpDesk() {
        signIn()
        click(R.id.sosBtn)
        assertCallReachesTalking()
        // Talking again restarts the one timer, which runs on over a pause.
        CommonUtil.updateVOIPStatus(VOIPStatus.Talking)
        controller!!.pause().resume()
        // Two seconds after the restart and the resume the timer reads 0:2, not a sum with the 2 s
        // counted before.
        idle(2000)
        assertEquals("Talking time 0:2", text(R.id.textView3))
        // Home's timer stops with Home: another screen runs on.
        click(R.id.settingBtn)
        waitForScreen<SettingFragment>()
        idle(2000)
    }

    @Test
    fun seekHelpButtonOpensHomeAndCalls() {
        signIn()
        click(R.id.settingBtn)
        waitForScreen<SettingFragment>()
        click(R.id.seekHelpBtn)
        assertCallReachesTalking()
        // The call ends: the panel hides and its timer stops.
        activity.voipCall!!.endCall()
        idle(2000)
        assertEquals(View.GONE, view(R.id.statusLayout).visibility)
        // The talking time still reads 0:2 after two more seconds, which shows the timer stopped
        // when the call ended.
        assertEquals("Talking time 0:2", text(R.id.textView3))
    }

    @Test
    fun notificationPageExtraCalls() {
        signIn()
        controller!!.pause().stop().destroy()
        // The activity is rebuilt with the SeekHelp page extra. Because a member is stored, it
        // reaches Home and places the call.
        launch(PageType.SeekHelp.strVal)
        assertCallReachesTalking()
    }

    @Test
    fun pairedButtonsScanResultCalls() {
        signIn()
        // Storing the device's address makes the service's scan treat this device as the paired
        // button.
        CommonUtil.setString(connectedAddress, device.address)
        // One press sends a burst of advertisements: Help opens once.
        scanFindsTheDevice()
        scanFindsTheDevice()
        // Two scans in a row start only one activity: the first start carries page SeekHelp, and
        // no second start follows.
        assertEquals("SeekHelp", shadowOf(application).nextStartedActivity.getStringExtra("page"))
        assertNull(shadowOf(application).nextStartedActivity)
        assertCallReachesTalking()
        // A later press opens Help again.
        idle(11000)
        scanFindsTheDevice()
        assertEquals("SeekHelp", shadowOf(application).nextStartedActivity.getStringExtra("page"))
        // The scan ends with the service.
        service.destroy()
        // Destroying the service unregisters every scan callback it had registered.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun seekHelpWithoutAMemberPlacesNoCall() {
        grantAll()
        launch(PageType.SeekHelp.strVal)
        waitForScreen<LoginFragment>()
        idle(3000)
        // After 3 s no profile with an empty user part, sip:@ followed by sipPath, has been
        // opened, so no call was placed.
        assertFalse(activity.sipManager!!.isOpened("sip:@$sipPath"))
    }

    @Test
    fun firstSipServerDownMovesToTheSecond() {
        val member = signIn()
        // Only the first server is unreachable. After 3 s the profile for the member's phone is
        // open on sipPath2, and the call goes on to Talking.
        SipManager.unreachableDomains.add(sipPath)
        click(R.id.sosBtn)
        idle(3000)
        assertTrue(activity.sipManager!!.isOpened("sip:${member.phone}@$sipPath2"))
        assertCallReachesTalking()
    }

    @Test
    fun bothSipServersDownCountsDownThenPhones() {
        signIn()
        SipManager.unreachableDomains.addAll(listOf(sipPath, sipPath2))
        click(R.id.sosBtn)
        // After 6 s with both servers failing, Home shows the phone countdown, starting at 5.
        idle(6000)
        assertEquals("The call failed. Calling the help desk by phone in", text(R.id.textView))
        assertEquals("5", text(R.id.textView2))
        idle(2000)
        // Failing again restarts the one countdown.
        CommonUtil.updateVOIPStatus(VOIPStatus.Failing)
        // Failing is posted 2 s into the countdown and starts it again from 5. It reads 0 five
        // seconds later, and the call starts at the next second.
        idle(5000)
        assertEquals("0", text(R.id.textView2))
        idle(1000)
        val call = shadowOf(application).nextStartedActivity
        // The fallback is an ACTION_CALL intent to serverPhoneNum, and it is started only once.
        assertEquals("android.intent.action.CALL", call.action)
        assertEquals("tel:$serverPhoneNum", call.dataString)
        assertNull(shadowOf(application).nextStartedActivity)
        // Leaving Home ends its countdown: no phone call follows.
        click(R.id.sosBtn)
        // A new SOS press brings the countdown back after 7 s. Leaving for Settings before it
        // reaches zero means no activity starts in the next 6 s.
        idle(7000)
        click(R.id.settingBtn)
        waitForScreen<SettingFragment>()
        idle(6000)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun incomingCallIsAnsweredOnSpeaker() {
        signIn()
        val call = Intent("android.SipDemo.INCOMING_CALL").putExtra(SipManager.EXTRA_CALL_ID, "call-1")
        // Android hands a registered receiver the context that registered it: the activity.
        shadowOf(application).getReceiversForIntent(call).forEach { it.onReceive(activity, call) }
        assertTrue(activity.voipCall!!.isInCall)
        // Answering the incoming call also turns the speakerphone on.
        assertTrue((activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
    }

    /**
     * Stores the given address before the device screen opens: the empty default means no paired
     * button, while a real address means one is stored.
     */
    private fun openDeviceScreen(storedAddress: String = "") {
        signIn()
        CommonUtil.setString(connectedAddress, storedAddress)
        click(R.id.settingBtn)
        waitForScreen<SettingFragment>()
        click(R.id.connectBtn)
        waitForScreen<DeviceFragment>()
    }

    @Test
    fun pairingStoresTheTappedDevice() {
        openDeviceScreen()
        // A scan before any search keeps the device screen open, and because no address is stored
        // it starts nothing.
        scanFindsTheDevice()
        assertTrue(screen is DeviceFragment)
        click(R.id.actionBtn)
        assertEquals("Searching for your help button…", text(R.id.textView))
        // A scan during the search moves to the device list, and a later scan fills its one row.
        // The device appears once, and no Help screen starts while nothing is stored.
        scanFindsTheDevice()
        waitForScreen<DeviceListFragment>()
        assertEquals("Connect device", text(R.id.titleLabel))
        scanFindsTheDevice()
        val list = view(R.id.recyclerView) as RecyclerView
        waitFor("the device's row") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, list.adapter!!.itemCount)
        assertNull(shadowOf(application).nextStartedActivity)
        // Tapping the row stores its address and returns to the device screen, which then reports
        // the button as connected.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitForScreen<DeviceFragment>()
        assertEquals(device.address, CommonUtil.getString(connectedAddress))
        assertEquals("Your help button is connected.", text(R.id.textView))
        // The stored address is the one the service's scan compares.
        scanFindsTheDevice()
        assertEquals("SeekHelp", shadowOf(application).nextStartedActivity.getStringExtra("page"))
    }

    @Test
    fun searchWithoutDeviceOffersANewSearch() {
        openDeviceScreen()
        click(R.id.actionBtn)
        // A search that finds nothing ends within 60 s and offers to search again.
        idle(60000)
        assertEquals("No device found.", text(R.id.textView))
        assertEquals("Search again", text(R.id.actionBtn))
    }

    @Test
    fun storedDeviceIsForgottenAfterConfirmation() {
        openDeviceScreen(device.address)
        click(R.id.actionBtn)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog's positive button clears the stored address, and the action button
        // returns to Start search.
        idle()
        assertEquals("", CommonUtil.getString(connectedAddress))
        assertEquals("Start search", text(R.id.actionBtn))
    }

    @Test
    fun locationIsSentOnceAMinuteAndWhenTheBackendAsks() {
        val member = signIn()
        service
        val locations = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun position(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locations.simulateLocation(position(22.3, 114.2))
        // The first fix is sent at once, and its longitude reaches the Backend's record for the
        // member.
        waitFor("the position") { member.longitude == "114.2" }
        idle(1000)
        locations.simulateLocation(position(22.4, 114.1))
        // A second fix 1.5 s later is stored locally under lng but not sent: the Backend still
        // holds 114.2.
        idle(500)
        assertEquals("114.2", member.longitude)
        assertEquals("114.1", CommonUtil.getString("lng"))
        // When the Backend asks, the latest stored fix, 22.4 and 114.1, is sent.
        backend.requestLocation(member.uno)
        waitFor("the asked position") { member.longitude == "114.1" && member.latitude == "22.4" }
    }
}
