// Stand-in for Android's SIP stack (absent from android-all 15), with no network: a profile
// opened with auto-registration registers a second later, reported on the main looper to the
// listener then set for it; a server listed in unreachableDomains never answers, as a server
// that is down. Outgoing calls are answered; incoming calls arrive as the broadcast that open()
// was given, carrying EXTRA_CALL_ID.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipManager {
    public static final String EXTRA_CALL_ID = "android:sipCallID";

    /** The SIP servers that are down: only a test sets this. */
    public static final Set<String> unreachableDomains = new HashSet<>();

    private static final Map<String, SipProfile> opened = new HashMap<>();
    private static final Set<String> registered = new HashSet<>();
    private static final Map<String, SipRegistrationListener> listeners = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    /**
     * Always true here, whereas Android answers from the device's SIP features; isApiSupported and
     * isSipWifiOnly below are fixed the same way.
     */
    public static boolean isVoipSupported(Context context) {
        return true;
    }

    public static boolean isApiSupported(Context context) {
        return true;
    }

    public static boolean isSipWifiOnly(Context context) {
        return false;
    }

    public boolean isOpened(String localProfileUri) {
        return opened.containsKey(localProfileUri);
    }

    public boolean isRegistered(String localProfileUri) {
        return registered.contains(localProfileUri);
    }

    /**
     * The pending intent is never used here, while Android's open hands incoming calls to it.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) {
        String uri = localProfile.getUriString();
        opened.put(uri, localProfile);
        if (listener != null) {
            listeners.put(uri, listener);
        }
        if (localProfile.getAutoRegistration()) {
            handler.post(() -> {
                SipRegistrationListener current = listeners.get(uri);
                if (opened.get(uri) == localProfile && current != null) {
                    current.onRegistering(uri);
                }
            });
            handler.postDelayed(() -> {
                SipRegistrationListener current = listeners.get(uri);
                if (opened.get(uri) == localProfile && !unreachableDomains.contains(localProfile.getSipDomain())) {
                    registered.add(uri);
                    if (current != null) {
                        current.onRegistrationDone(uri, 3600);
                    }
                }
            }, 1000);
        }
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) {
        if (listener == null) {
            listeners.remove(localProfileUri);
        } else {
            listeners.put(localProfileUri, listener);
        }
    }

    public void unregister(SipProfile localProfile, SipRegistrationListener listener) {
        String uri = localProfile.getUriString();
        if (registered.remove(uri) && listener != null) {
            handler.post(() -> listener.onRegistrationDone(uri, 0));
        }
    }

    public void close(String localProfileUri) {
        opened.remove(localProfileUri);
        registered.remove(localProfileUri);
        listeners.remove(localProfileUri);
    }

    /**
     * The peer and timeout are ignored, as no call leaves this stub, while Android dials the peer.
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) {
        if (!isRegistered(localProfileUri)) {
            throw new IllegalStateException("Profile not registered: " + localProfileUri);
        }
        SipAudioCall call = new SipAudioCall(SipAudioCall.OUTGOING_CALL, listener);
        call.dial();
        return call;
    }

    /**
     * Android reports an intent that is not an incoming call with SipException instead.
     */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) {
        if (incomingCallIntent.getStringExtra(EXTRA_CALL_ID) == null) {
            throw new IllegalArgumentException("Not an incoming call: " + incomingCallIntent);
        }
        return new SipAudioCall(SipAudioCall.INCOMING_CALL, listener);
    }
}
