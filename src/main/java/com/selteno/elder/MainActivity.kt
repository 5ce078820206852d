/*
 * Hosts every page as a fragment in one container and, when a seek-help page is opened for a
 * logged-in member, places a SIP audio call. The "page" intent extra, EventBus HashMap messages
 * and ScanResults forwarded by BLEReceiver all lead into doFragmentAction; a scan whose device
 * address matches the stored one opens the seek-help page. startVOIPService opens and registers a
 * profile. Then either VOIPRegisterListener or the 3-second VOIPRegFailRunner continues, and
 * makeVOIPCall posts VOIPCallRunner to dial. A failure on sipPath retries on sipPath2, and a
 * failure there reports Failing. ForegroundService and BLEReceiver start only after the permission
 * prompt, or the Bluetooth prompt, has been answered.
 */
package com.selteno.elder

import android.Manifest
import android.app.KeyguardManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.sip.SipAudioCall
import android.net.sip.SipManager
import android.net.sip.SipProfile
import android.net.sip.SipRegistrationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.selteno.elder.fragment.ContentFragment
import com.selteno.elder.fragment.DeviceFragment
import com.selteno.elder.fragment.DeviceListFragment
import com.selteno.elder.fragment.FAQListFragment
import com.selteno.elder.fragment.HomeFragment
import com.selteno.elder.fragment.LoginFragment
import com.selteno.elder.fragment.MainFragment
import com.selteno.elder.fragment.NewsListFragment
import com.selteno.elder.fragment.ProfileFragment
import com.selteno.elder.fragment.SettingFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {
    /**
     * Holds the most recent scan delivered through EventBus; DeviceListFragment receives it when
     * the DeviceList page opens.
     */
    private var lastScanResult : ScanResult? = null

    fun getLastScanResult() : ScanResult? { return this.lastScanResult }
    fun setLastScanResult(result: ScanResult?) {
        this.lastScanResult = result
    }

    private val TAG = "MainActivity"
    /**
     * Built once and reused, so each start path launches the same ForegroundService intent.
     */
    private var mServiceIntent: Intent? = null
    private var mBLEReceiver: BLEReceiver? = null
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their own
     * results apart from any others.
     */
    private val SERVICE_PERMISSION_CODE = 998
    private val REQUEST_ENABLE_BT = 997


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.main_activity)
        if (isBLE()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        // Setup runs only on a fresh start, so a recreated activity neither initializes again nor
        // registers receivers again.
        if (savedInstanceState == null) {
            CommonUtil.initialize(applicationContext)
            CommonUtil.resetLangConfig(applicationContext)
            JPushInterface.setDebugMode(!isProd())
            JPushInterface.init(this)
            // commitNow places the landing fragment at once and without a back-stack entry, so it
            // is the base that the Landing page pops back to.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance(), PageType.Landing.strVal)
                .commitNow()
            enableSeekHelp(false)

            // Listens for the same action that startVOIPService puts in the PendingIntent given to
            // SipManager.open, so incoming SIP calls arrive at callReceiver.
            var filter = IntentFilter()
            filter.addAction("android.SipDemo.INCOMING_CALL");
            callReceiver = IncomingCallReceiver()
            registerReceiver(callReceiver, filter)

            // When Bluetooth may be enabled, the user is asked first and the service is started
            // from onActivityResult; otherwise the service starts here once all permissions are
            // held.
            if (isBLE() && CommonUtil.canBLEEnable()) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
            else if(checkServicePermission()) {
                if (mServiceIntent == null) {
                    mServiceIntent = Intent(applicationContext, ForegroundService :: class.java)
                }
                // The foreground-service form is used from API level P upwards.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                    startForegroundService(mServiceIntent)
                } else {
                    startService(mServiceIntent)
                }
                if (mBLEReceiver == null) {
                    mBLEReceiver = BLEReceiver()
                    val filter = IntentFilter()
                    filter.addAction("com.selteno.elder.BLERECEIVER");
                    registerReceiver(mBLEReceiver, filter)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart : " + intent.toString() + " : " + intent.getExtras() +" ")
        // onStart runs each time the activity becomes visible, and EventBus refuses a second
        // registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (intent != null && !intent.getStringExtra("page").isNullOrEmpty()) {
            doFragmentAction(intent.getStringExtra("page"), HashMap())
            // Removing the extra stops the same navigation from repeating on the next onStart.
            intent.removeExtra("page")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy");
        closeVOIPProfile()
        if (callReceiver != null) {
            unregisterReceiver(callReceiver)
            callReceiver = null
        }
        EventBus.getDefault().unregister(this)
        if (mBLEReceiver != null) {
            unregisterReceiver(mBLEReceiver)
            mBLEReceiver = null
        }
    }

    /**
     * Back does nothing; pages change only through doFragmentAction, for example with the Dismiss
     * page to pop one entry.
     */
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed Disabled")
    }

    fun onClickSeekHelp(view: View) {
        CommonUtil.goToPage(PageType.SeekHelp)
    }

    fun loadUIText() {
        val seekHelpBtn = findViewById<TextView>(R.id.seekHelpBtn)
        seekHelpBtn.text = CommonUtil.getLangString("text_help")
    }

    /**
     * Dispatches on the notificationKey entry; the remaining entries carry that message's
     * arguments, for example the page name under notificationLoadPage plus title and url for a
     * Content page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: HashMap<String, String>) {
        var key = event[notificationKey]
        Log.d(TAG, "onMessageEvent " + key)
        when(key) {
            notificationConnectionResult -> {}
            notificationSendLocation -> {
                ConnectionUtil.setLocationToServer(CommonUtil.getString("lng"), CommonUtil.getString("lat"))
            }
            notificationLoadPage -> {
                doFragmentAction(event[notificationLoadPage], event)
            }
            notificationLoadLang -> {
                loadUIText()
            }
            notificationEnableHelp -> {
                enableSeekHelp(event[notificationEnableHelp] == "1")
            }
        }
    }

    /**
     * A scan from the device saved under connectedAddress opens the seek-help flow. With nothing
     * saved, the default "" makes the isEmpty check fail, so no scan triggers it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(result: ScanResult) {
        lastScanResult = result
        val sharedPref = applicationContext.getSharedPreferences("MP_Pref", Context.MODE_PRIVATE)
        var connectedDevice : String? = null
        if (sharedPref != null) {
            connectedDevice = sharedPref.getString(connectedAddress, "")
        }
        if (!TextUtils.isEmpty(connectedDevice)) {
            if (result.device?.address == connectedDevice) {
                doFragmentAction(PageType.SeekHelp.strVal, HashMap())
            }
        }
    }

    fun enableSeekHelp(enable: Boolean) {
        val seekHelpBtn = findViewById<TextView>(R.id.seekHelpBtn)
        seekHelpBtn.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Maps a page name to a fragment and pushes it with the name as both tag and back-stack name.
     * Dismiss pops one entry, Landing pops everything back to the landing fragment, and an unknown
     * name only reloads the button text. SeekHelp and SeekHelpOnly also start a call for a
     * logged-in member, but SeekHelpOnly pushes no fragment.
     */
    fun doFragmentAction(page: String?, extras: HashMap<String, String>) {
        Log.d(TAG, "doFragmentAction " + page + " " + extras)
        Log.d(TAG, "backStackEntryCount " + supportFragmentManager.backStackEntryCount)
        loadUIText()
        var fragment: Fragment? = null
        if (page == PageType.Dismiss.strVal) {
            supportFragmentManager.popBackStack()
        } else if (page == PageType.Landing.strVal) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (page == PageType.Login.strVal) {
            fragment = LoginFragment.newInstance()
        } else if (page == PageType.Home.strVal || page == PageType.SeekHelp.strVal) {
            // Without a member no fragment is made. Home also ends any running call, while
            // SeekHelp keeps it for the block below.
            if (CommonUtil.getMember() != null) {
                fragment = HomeFragment.newInstance()
                if (page == PageType.Home.strVal) {
                    closeVOIPProfile()
                }
            }
        } else if (page == PageType.Content.strVal) {
            val title = extras["title"] ?: ""
            val url = extras["url"] ?: ""
            fragment = ContentFragment.newInstance(title, url)
        } else if (page == PageType.NewsList.strVal) {
            fragment = NewsListFragment.newInstance()
        } else if (page == PageType.Setting.strVal) {
            fragment = SettingFragment.newInstance()
        } else if (page == PageType.Profile.strVal) {
            fragment = ProfileFragment.newInstance()
        } else if (page == PageType.FAQList.strVal) {
            fragment = FAQListFragment.newInstance()
        } else if (page == PageType.Connect.strVal) {
            fragment = DeviceFragment.newInstance()
        } else if (page == PageType.DeviceList.strVal) {
            fragment = DeviceListFragment.newInstance(lastScanResult)
        }
        if (fragment != null) {
            // commit throws IllegalStateException once the state has been saved; the error is
            // logged and the page stays as it was.
            try {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, page)
                    .addToBackStack(page)
                    .commit()
            } catch (e: Exception)  {
                Log.e(TAG, "doFragmentAction", e);
            }
        }
        if (CommonUtil.getMember() != null && (page == PageType.SeekHelp.strVal || page == PageType.SeekHelpOnly.strVal)) {
            // setShowWhenLocked and setTurnScreenOn need API level O_MR1; together with the
            // keyguard dismissal they bring the call screen up over the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && isBLE()) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                val km = getSystemService(KeyguardManager::class.java)
                km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissCancelled() {
                        Log.d("Keyguard", "Cancelled")
                    }

                    override fun onDismissError() {
                        Log.d("Keyguard", "Error")
                    }

                    override fun onDismissSucceeded() {
                        Log.d("Keyguard", "Success")
                    }
                })
            }

            startVOIPService()
        }
    }

    /**
     * Created on the main thread with the activity, so every runner posted here runs on the main
     * looper. The registration timeout and the call runner share this queue, so
     * removeCallbacksAndMessages(null) cancels both.
     */
    val VOIPCallHandler = Handler()
    private var sipProfile : SipProfile? = null
    var voipCall : SipAudioCall? = null

    /**
     * Every call attempt starts on the first server; sipPath2 is used only as the fallback.
     */
    private fun startVOIPService() {
        startVOIPService(sipPath)
    }

    private fun startVOIPService(sipServer: String) {
        Log.d(TAG, "startVOIPService: " + sipServer)
        if(!checkServicePermission()) {
            return
        }
        // Drops any pending timeout or dial from an earlier attempt before starting again.
        VOIPCallHandler.removeCallbacksAndMessages(null)
        if (voipCall != null) {
            // An ongoing call is left alone. An idle call object is torn down before a new profile
            // is opened.
            if (voipCall!!.isInCall) {
                return
            }
            closeVOIPProfile()
        }
        // These checks only show a warning and do not stop the attempt.
        if( !SipManager.isVoipSupported(applicationContext) || !SipManager.isApiSupported(applicationContext) )
        {
            VOIPCallHandler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(applicationContext, "This Phone NOT support VOIP!", Toast.LENGTH_SHORT).show()
                }
            })
        }
        if (SipManager.isSipWifiOnly(applicationContext))
        {
            VOIPCallHandler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(applicationContext, "Sip only through Wifi!", Toast.LENGTH_SHORT).show()
                }
            })
        }
        if (isBLE()) {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = powerManager?.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE or PowerManager.FULL_WAKE_LOCK,
                "elder:")
            // A timed wake lock wakes the screen and releases itself after 10 seconds, so no
            // release call is needed.
            wakeLock?.acquire(10 * 1000L /*10 seconds*/)
        }
        // The profile is rebuilt only when the server changes. On a retry with the same domain,
        // the existing profile and its URI are reused.
        if (sipProfile?.sipDomain != sipServer) {
            var sipClientVal = CommonUtil.getString(SIPClientKey)
            var builder =  SipProfile.Builder(sipClientVal, sipServer)
            sipProfile = builder.setPort(sipPort)
                .setPassword(sipPw)
                .setAutoRegistration(true)
                .build()
        }
        // A profile that is already open and registered dials at once; any other profile is opened
        // and waits for a registration callback.
        if (sipManager?.isOpened(sipProfile?.getUriString()) == true && sipManager?.isRegistered(sipProfile?.getUriString()) == true) {
            Log.d(TAG, "startVOIPService opened sipProfile " + sipProfile?.getUriString())
            makeVOIPCall()
        } else {
            Log.d(TAG, "startVOIPService opening sipProfile " + sipProfile?.getUriString())

            val intent = Intent("android.SipDemo.INCOMING_CALL")
            val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, Intent.FILL_IN_DATA)
            // The PendingIntent carries the incoming-call action that callReceiver was registered
            // for in onCreate.
            sipManager?.open(sipProfile, pendingIntent, null)
            sipManager?.setRegistrationListener(sipProfile!!.getUriString(), VOIPRegisterListener)

            // Fall back if registration has not completed in time
            VOIPCallHandler.postDelayed(VOIPRegFailRunner, 3000)
        }
    }

    /**
     * Ends and closes the current call, then unregisters and closes SIP profiles. sipProfile
     * itself is kept, which VOIPRegFailRunner relies on when it reads the domain afterwards.
     * Exceptions are swallowed at each step so teardown always reaches the close calls.
     */
    fun closeVOIPProfile() {
        Log.d(TAG, "closeVOIPProfile")
        try {
            if (voipCall != null) {
                voipCall!!.endCall()
            }
            if (voipCall != null) {
                voipCall!!.close()
            }
            voipCall = null
        } catch (oops: Exception) {
            Log.d(TAG, "closeSIPProfile", oops)
        }
        if (sipProfile == null) {
            // No active profile: release both SIP servers
            var sipClientVal = CommonUtil.getString(SIPClientKey)
            var builder =  SipProfile.Builder(sipClientVal, sipPath)
            var profile = builder
                .setPort(sipPort)
                .setPassword(sipPw)
                .setAutoRegistration(false)
                .build()
            // With no profile yet there is no known domain, so profiles for both sipPath and
            // sipPath2 are unregistered and closed.
            builder =  SipProfile.Builder(sipClientVal, sipPath2)
            var profile2 = builder
                .setPort(sipPort)
                .setPassword(sipPw)
                .setAutoRegistration(false)
                .build()
            try {
                sipManager?.unregister(profile, VOIPUnregisterListener)
            } catch (ee: Exception) {
            } finally {
                // close sits in finally so the profile is closed even when unregister throws.
                sipManager?.close(profile.getUriString())
            }
            try {
                sipManager?.unregister(profile2, VOIPUnregisterListener)
            } catch (ee: Exception) {
            } finally {
                sipManager?.close(profile2.getUriString())
            }
        } else {
            try {
                // A fresh profile with the same user and domain but with auto-registration off is
                // used for the unregister request; close then uses the stored profile's URI.
                var builder =  SipProfile.Builder(sipProfile?.getUserName(), sipProfile?.getSipDomain())
                var profile = builder
                    .setPort(sipPort)
                    .setPassword(sipPw)
                    .setAutoRegistration(false)
                    .build()
                sipManager?.unregister(profile, VOIPUnregisterListener)
            } catch (ee: Exception) {
            } finally {
                sipManager?.close(sipProfile?.getUriString())
            }
        }
    }
    /**
     * Created on first use without synchronization. newInstance returns null when the device lacks
     * SIP support, which is why every use goes through ?. calls.
     */
    val sipManager: SipManager? by lazy(LazyThreadSafetyMode.NONE) {
        SipManager.newInstance(this)
    }

    val VOIPRegisterListener = object : SipRegistrationListener {

        override fun onRegistering(localProfileUri: String) {
            Log.d(TAG, "Registering with SIP Server... " + localProfileUri)
        }

        // Registration succeeding leads to the dial. makeVOIPCall also cancels the 3-second
        // fallback and detaches this listener.
        override fun onRegistrationDone(localProfileUri: String, expiryTime: Long) {
            Log.d(TAG, "onRegistrationDone Ready " + localProfileUri)
            makeVOIPCall()
        }

        override fun onRegistrationFailed(
            localProfileUri: String,
            errorCode: Int,
            errorMessage: String
        ) {
            Log.d(TAG, "onRegistrationFailed " + localProfileUri + " - " + errorCode + " - " + errorMessage)
            // These error codes do not trigger a server switch
            if (listOf(-4, -10, -9, 0).contains(errorCode)) {
                return
            }
            closeVOIPProfile()
            // Picks the next step from the profile URI, matched case-insensitively. A failure on
            // sipPath moves to sipPath2; a failure on sipPath2 reports Failing and stops.
            if (localProfileUri.contains(sipPath, true)) {
                startVOIPService(sipPath2)
            } else if (localProfileUri.contains(sipPath2, true)) {
                CommonUtil.updateVOIPStatus(VOIPStatus.Failing)
            }
        }
    }
    /**
     * Passed to unregister calls so their outcome is only logged and never starts a call.
     */
    val VOIPUnregisterListener = object : SipRegistrationListener {

        override fun onRegistering(localProfileUri: String) {
            Log.d(TAG, "VOIPUnregisterListener Unregistering with SIP Server... " + localProfileUri)
        }

        override fun onRegistrationDone(localProfileUri: String, expiryTime: Long) {
            Log.d(TAG, "VOIPUnregisterListener UnregistrationDone " + localProfileUri)
        }

        override fun onRegistrationFailed(
            localProfileUri: String,
            errorCode: Int,
            errorMessage: String
        ) {
            Log.d(TAG, "VOIPUnregisterListener UnregistrationFailed " + localProfileUri + " - " + errorCode + " - " + errorMessage)
        }
    }

    val VOIPCallListener = object : SipAudioCall.Listener() {
        override fun onCallEstablished(call: SipAudioCall) {
            Log.d(TAG, "onCallEstablished")
            // Audio must be started explicitly once the call is up; speaker on and mute off make
            // the call hands-free.
            call.startAudio()
            call.setSpeakerMode(true)
            if (call.isMuted) {
                call.toggleMute()
            }
            updateStatus(call)
            CommonUtil.updateVOIPStatus(VOIPStatus.Talking)
        }

        override fun onChanged(call: SipAudioCall?) {
            Log.d(TAG, "onChanged " + call + " - " + call?.state)
            val cstate = call?.state
            // States 0 and 7 tear the call down and report Closing; state 5 reports Calling; other
            // states are only logged.
            if (cstate == 0 || cstate == 7) {
                closeVOIPProfile()
                CommonUtil.updateVOIPStatus(VOIPStatus.Closing)
            } else if (cstate == 5) {
                CommonUtil.updateVOIPStatus(VOIPStatus.Calling)
            }
        }

        override fun onError(call: SipAudioCall?, errorCode: Int, errorMessage: String?) {
            Log.d(TAG, "onError " + errorCode + " - " + errorMessage)
            closeVOIPProfile()
            CommonUtil.updateVOIPStatus(VOIPStatus.Failing)
        }
    }

    /**
     * Runs 3 seconds after a profile is opened unless a successful registration or a new attempt
     * cancels it first. It reads the domain after closeVOIPProfile because that method keeps
     * sipProfile.
     */
    val VOIPRegFailRunner = object : Runnable {
        override fun run() {
            Log.d(TAG, "VOIPRegFailRunner " + sipProfile?.sipDomain)
            closeVOIPProfile()
            // Same fallback order as a registration failure: sipPath moves to sipPath2, and
            // sipPath2 ends in Failing.
            if (sipProfile?.sipDomain == sipPath) {
                Log.d(TAG, "VOIPRegFailRunner startVOIPService " + sipPath2)
                startVOIPService(sipPath2)
            } else if (sipProfile?.sipDomain == sipPath2) {
                Log.d(TAG, "VOIPRegFailRunner Failing " + sipPath2)
                CommonUtil.updateVOIPStatus(VOIPStatus.Failing)
            }
        }
    }
    /**
     * Dials sipServerName on the same domain as the registered profile. The last argument to
     * makeAudioCall is a timeout in seconds, here 10.
     */
    val VOIPCallRunner = object : Runnable {
        override fun run() {
            try {
                // The call is made only if none exists; an existing call just has its audio
                // settings applied again.
                if (voipCall == null) {
                    var builder =  SipProfile.Builder(sipServerName, sipProfile?.getSipDomain())
                    var profile = builder
                        .setPort(sipPort)
                        .build()
                    voipCall = sipManager?.makeAudioCall(
                        sipProfile?.getUriString(),
                        profile.getUriString(),
                        VOIPCallListener,
                        10
                    )
                }
                if (voipCall != null) {
                    updateStatus(voipCall!!)
                }
            } catch (ee: Exception) {
                Log.d(TAG, "VOIPCallRunner", ee)
                voipCall = null
                CommonUtil.updateVOIPStatus(VOIPStatus.Failing)
            }
        }
    }

    var callReceiver : IncomingCallReceiver? = null

    /**
     * Removes the registration listener so that later registration callbacks for this profile no
     * longer reach VOIPRegisterListener, then dials after 100 ms unless a call already exists.
     */
    fun makeVOIPCall() {
        VOIPCallHandler.removeCallbacksAndMessages(null)
        sipManager?.setRegistrationListener(sipProfile?.getUriString(), null)
        if (voipCall == null) {
            VOIPCallHandler.removeCallbacksAndMessages(null)
            VOIPCallHandler.postDelayed(VOIPCallRunner, 100)
        }
    }

    /**
     * Forces speaker on, microphone on, normal ringer and full notification volume; called both
     * when dialling and when the call is established.
     */
    fun updateStatus(call: SipAudioCall) {
        Log.d(TAG, "updateStatus")
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setSpeakerphoneOn(true)
        audioManager.setMicrophoneMute(false)
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL)
        audioManager.setStreamVolume(
            AudioManager.STREAM_NOTIFICATION,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
            AudioManager.FLAG_PLAY_SOUND
        )
    }

    /**
     * Returns true only when every listed permission is held. If any one is missing, the whole set
     * is requested and false is returned, and the answer arrives in onRequestPermissionsResult.
     */
    fun checkServicePermission() : Boolean {
        var permissions = arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.USE_SIP,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CALL_PHONE
        )
        // FOREGROUND_SERVICE exists only from API level P, so it is checked only there.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            permissions = permissions.plus(Manifest.permission.FOREGROUND_SERVICE)
        }
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this,
                    permissions, SERVICE_PERMISSION_CODE
                )
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            SERVICE_PERMISSION_CODE -> {
                // A refusal is not asked again here, or the request would repeat without end.
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED } && checkServicePermission()) {
                    // Clears any SIP state left over before the service and receiver start.
                    closeVOIPProfile()
                    if (mServiceIntent == null) {
                        mServiceIntent = Intent(applicationContext, ForegroundService :: class.java)
                    }
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                        startForegroundService(mServiceIntent)
                    } else {
                        startService(mServiceIntent)
                    }
                    if (mBLEReceiver == null) {
                        mBLEReceiver = BLEReceiver()
                        val filter = IntentFilter()
                        filter.addAction("com.selteno.elder.BLERECEIVER");
                        registerReceiver(mBLEReceiver, filter)
                    }

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Bluetooth-enable result is handled here. If the user declines, neither the
        // service nor the receiver starts; every other request code goes to the superclass.
        if (requestCode === REQUEST_ENABLE_BT) {
            if (resultCode === RESULT_OK) {
                if (checkServicePermission()) {
                    closeVOIPProfile()
                    if (mServiceIntent == null) {
                        mServiceIntent = Intent(applicationContext, ForegroundService :: class.java)
                    }
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                        startForegroundService(mServiceIntent)
                    } else {
                        startService(mServiceIntent)
                    }
                    if (mBLEReceiver == null) {
                        mBLEReceiver = BLEReceiver()
                        val filter = IntentFilter()
                        filter.addAction("com.selteno.elder.BLERECEIVER");
                        registerReceiver(mBLEReceiver, filter)
                    }
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A nested class with no reference to the activity. It turns a broadcast carrying a ScanResult
     * under "BLEFound" into an EventBus post, which onMessageEvent(ScanResult) receives on the
     * main thread.
     */
    class BLEReceiver : BroadcastReceiver() {
        companion object {
            val TAG = "BLEReceiver"
        }
        override fun onReceive(context: Context?, intent: Intent?) {
            val result  = intent?.getParcelableExtra<ScanResult>("BLEFound")
            // Broadcasts without the extra are only logged and post nothing.
            if (result != null) {
                EventBus.getDefault().post(result)
            }
            Log.d(TAG, "onReceive " + result)
        }

    }
}
