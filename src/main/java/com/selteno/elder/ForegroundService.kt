/*
 * Runs as a long-lived Android service that watches for one saved Bluetooth LE device and tracks
 * the phone's location. onCreate checks permissions and subscribes locationListener to GPS and
 * network updates. onStartCommand then starts a low-latency BLE scan and seeds the location from
 * the last passive fix. On Android O and later it also promotes the service to the foreground with
 * a notification. A scan result for the saved device address opens MainActivity on the seek-help
 * page, debounced through lastSeenTime. Location fixes go to updateLocation, which updates the
 * shared lat/lng, stores them in the "MP_Pref" preferences and sends them to the server at most
 * once a minute.
 */
package com.selteno.elder

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_NONE
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ParcelUuid
import android.os.SystemClock
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.Log

class ForegroundService : Service() {

    /**
     * Fetched lazily in startScan and reused by stopScan; if startScan returned early it stays
     * null and stopScan does nothing.
     */
    var mBluetoothAdapter : BluetoothAdapter ?= null

    /**
     * Set in onCreate only when permissions pass; while it is null, onStartCommand skips the
     * last-known-location seed and onDestroy skips removing updates.
     */
    var locationManager: LocationManager ?= null

    // When the saved device was last seen
    private var lastSeenTime: Long? = null

    /**
     * Each start call starts the scan and reseeds the location, relying on onCreate having already
     * created locationManager.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (applicationContext != null && checkServicePermission()) {
            startScan()

            toast("onStartCommand")

            // PASSIVE_PROVIDER hands back a fix that was already obtained without starting a new
            // one, so a location can be reported before the GPS or network listeners first fire.
            val locationA : Location? = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (locationA != null) {
                toast("onStartCommand locationA != null")
                updateLocation(locationA)
            }
        }

        // Runs even when the permission check above failed; startForegroundService repeats the
        // check and returns without posting a notification if it fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService()
        }

        // If the process is killed, the system recreates the service and calls onStartCommand
        // again with the last delivered intent, which starts the scan again.
        return Service.START_REDELIVER_INTENT // auto restart service
    }

    override fun onBind(arg0: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        if (applicationContext == null) {

            return
        }

        // If any permission in checkServicePermission is missing, no location updates are
        // requested and locationManager stays null.
        if (checkServicePermission() == false) {

            return
        }

        if (locationManager == null) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        // Each provider is requested in its own try, so a missing or refused provider does not
        // stop the other from being registered; both feed the same locationListener.
        try { //Request location updates
            toast("locationManager?.requestLocationUpdates GPS_PROVIDER")
            // INTERVAL 1000 ms with DISTANCE 0 m asks for a fix about every second, whether or not
            // the phone has moved.
            locationManager?.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, INTERVAL, DISTANCE, locationListener)
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
        } catch (ex: Exception) {
            Log.e(TAG, "Network provider does not exist", ex)
        }

        try { //Request location updates
            toast("locationManager?.requestLocationUpdates NETWORK_PROVIDER")
            locationManager?.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, INTERVAL, DISTANCE, locationListener)
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
        } catch (ex: Exception) {
            Log.e(TAG, "Network provider does not exist", ex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scanner identifies the scan by its callback, so the same mLeScanCallback instance
        // that started it is passed to stop it.
        stopScan()

        if (locationManager != null) {
            //Remove the listener you previously added
            try {
                locationManager?.removeUpdates(locationListener)
            } catch (ex: Exception) {
                Log.w(TAG, "Failed to remove location listeners")
            }

        }
    }

    /**
     * Forwards each new fix from either provider to updateLocation; provider enable, disable and
     * status changes are ignored.
     */
    val locationListener: android.location.LocationListener = object : android.location.LocationListener {

        override fun onLocationChanged(location: Location) {
            updateLocation(location)
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }
    }


    /**
     * Kept as a single field so that startScan, flushPendingScanResults and stopScan all pass the
     * same callback object.
     */
    val mLeScanCallback : ScanCallback =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    Log.d(TAG, "onScanResult : " + result)

                    if (applicationContext != null) {
                        val sPref = applicationContext.getSharedPreferences("MP_Pref", Context.MODE_PRIVATE)
                        // connectedAddress is the preference key holding the saved device's
                        // address; an empty value means no device can match.
                        val savedConnectedAddress : String? = sPref?.getString(connectedAddress, "")
                        Log.d(TAG, "onScanResult : " + savedConnectedAddress + " : " + result.device?.address)

                        if (savedConnectedAddress!!.length > 0 && result.device?.address == savedConnectedAddress) {
                            // One press sends a burst of advertisements; only its first opens help and is passed on.
                            val now = SystemClock.elapsedRealtime()
                            val last = lastSeenTime
                            // lastSeenTime is refreshed before the gap test, so suppressed repeats
                            // also push the window forward.
                            lastSeenTime = now
                            // Example with PRESS_GAP 10000: advertisements at 0 s, 3 s and 8 s
                            // produce one launch at 0 s. One at 15 s comes only 7 s after the 8 s
                            // one, so it is dropped too; a new press is seen only after 10 s with
                            // no advertisement from the device.
                            if (last != null && now - last < PRESS_GAP) return
                            // NEW_TASK is needed to start an activity from a service context; the
                            // page extra selects the seek-help page.
                            val intent = Intent(applicationContext, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("page", PageType.SeekHelp.strVal)
                            }
                            startActivity(intent)
                        }
                    }

                    // Reached for non-matching devices and for the first advertisement of a press,
                    // but not for repeats that returned early above; receivers of this action get
                    // the whole ScanResult.
                    val intent = Intent()
                    intent.action = "com.selteno.elder.BLERECEIVER"
                    intent.putExtra("BLEFound", result)
                    sendBroadcast(intent)
                }

                override fun onBatchScanResults(results: List<ScanResult>) {
                    Log.d(TAG, "onBatchScanResults : " + results)
                }

                override fun onScanFailed(errorCode: Int) {
                    Log.d(TAG, "onScanFailed : " + errorCode)
                }
            }

    /**
     * Returns early when isBLE() is false. Otherwise it scans only for advertisements listing the
     * service UUID in BLE_Key_State_Service_CBUUID, in low-latency mode, which scans continuously
     * at the highest power cost.
     */
    private fun startScan() {
        if (!isBLE()) return

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }

        mBluetoothAdapter?.let { adapter ->
            val scanner = adapter.bluetoothLeScanner
            // Flushes any results the controller batched for this callback before a new scan is
            // started with it.
            scanner?.flushPendingScanResults(mLeScanCallback)

            val filters = ArrayList<ScanFilter>()
            val scanFilter = ScanFilter.Builder().setServiceUuid(
                ParcelUuid.fromString(BLE_Key_State_Service_CBUUID)
            ).build()
            filters.add(scanFilter)

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // The scanner is null while Bluetooth is off, and then no scan is started and no error
            // is raised.
            scanner?.startScan(filters, settings, mLeScanCallback)
        }
    }

    fun stopScan() {
        val scanner = mBluetoothAdapter?.getBluetoothLeScanner()
        scanner?.stopScan(mLeScanCallback)
    }

    /**
     * Called from locationListener and from the passive seed in onStartCommand. It records the fix
     * in the companion fields and in preferences, and sends it through ConnectionUtil at most once
     * per 60 s.
     */
    fun updateLocation(location: Location) {
        toast("updateLocation")

        if (applicationContext == null) {

            return
        }

        val sPref = applicationContext.getSharedPreferences("MP_Pref", Context.MODE_PRIVATE)

        // lat and lng are companion fields, shared by every instance and readable without a
        // service reference.
        lat = location.latitude
        lng = location.longitude

        // update to on-server once-minute only
        val now = System.currentTimeMillis()
        // The last send time is kept in preferences rather than in a field, so the once-a-minute
        // limit holds across service restarts; with no stored value it is 0, so the first fix is
        // always sent.
        val last = sPref?.getLong("location_time", 0L) ?: 0L
        // Example: a stored time of 100000 and now of 150000 differ by 50000 ms, so nothing is
        // sent; at 170000 the difference is 70000, so the fix is sent and 170000 is stored.
        if (now - last > 60 * 1000) {
            ConnectionUtil.setLocationToServer(lng.toString(), lat.toString())

            // Store the change
            sPref?.edit()?.let {
                it.putLong("location_time", now)
                it.apply()
            }
        }

        // The newest lat/lng are saved on every call, without the throttle, so preferences hold
        // the latest fix even when the server send was skipped.
        sPref?.let {
            sPref.edit().putString("lng", lng.toString()).putString("lat", lat.toString()).apply()
        }

        toast("location update ${lng} - ${lat}")
    }

    /**
     * Posts a persistent notification with id 1 on the channel returned by
     * createNotificationChannel, and tapping it opens MainActivity. startForeground puts the
     * service in foreground state, which makes the system less likely to kill it.
     */
    @TargetApi(26)
    private fun startForegroundService() {
        toast("startForegroundService")

        if (checkServicePermission() == false) {

            return
        }

        val notificationIntent = Intent(getApplicationContext(), MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // With request code 0 and flags 0, a later call with an equal intent gets back the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this, createNotificationChannel("elder_location", "elder_location")).run {
            setContentTitle("Foreground service")
            setContentText("Android foreground service is a android service which can run in foreground always, it can be controlled by user via notification.")
            setContentIntent(pendingIntent)
            setWhen(System.currentTimeMillis())
            setSmallIcon(R.mipmap.ic_launcher)
            setLargeIcon(BitmapFactory.decodeResource(this@ForegroundService.resources, R.mipmap.ic_launcher))
            setFullScreenIntent(pendingIntent, true)
            build()
        }
        startForeground(1, notification)
    }

    /**
     * IMPORTANCE_NONE keeps this channel's notifications out of the shade. Creating a channel
     * whose id already exists does not add another, so calling this on every start leaves a single
     * channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        val chan = NotificationChannel(channelId, channelName, IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)

        return channelId
    }

    fun toast(text: CharSequence) {
    }

    /**
     * Returns true only if every listed permission is granted; FOREGROUND_SERVICE is added on
     * Android P and later. A single missing permission, such as CALL_PHONE, makes onCreate,
     * onStartCommand and startForegroundService skip their work.
     */
    fun checkServicePermission() : Boolean  {
        var perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION
            ,Manifest.permission.ACCESS_FINE_LOCATION
            ,Manifest.permission.BLUETOOTH
            ,Manifest.permission.BLUETOOTH_ADMIN
            ,Manifest.permission.DISABLE_KEYGUARD
            ,Manifest.permission.USE_SIP
            ,Manifest.permission.RECORD_AUDIO
            ,Manifest.permission.MODIFY_AUDIO_SETTINGS
            ,Manifest.permission.ACCESS_WIFI_STATE
            ,Manifest.permission.CALL_PHONE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            perms = perms.plus(Manifest.permission.FOREGROUND_SERVICE)
        }

        for (permission in perms) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                return false
            }
        }

        return true
    }

    companion object {
        val mHandler = Handler()

        private var BLE_Key_State_Service_CBUUID = "00001812-0000-1000-8000-00805f9b34fb"

        var TAG = "ForegroundService"
            private set

        //The minimum distance to change updates in metres
        val DISTANCE: Float = 0f

        //The minimum time between updates in milliseconds
        var INTERVAL: Long = 1000 // 1 sec.
            private set

        //Advertisements closer than this in milliseconds belong to one press
        val PRESS_GAP: Long = 10 * 1000

        /**
         * Holds the last fix written by updateLocation, and is 0.0 until the first fix arrives.
         */
        var lat = 0.0

        var lng = 0.0
    }
}
