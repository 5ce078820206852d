// Stand-in for Android's SIP stack (absent from android-all 15): one audio call. It carries no
// audio; its state moves as the real call's does and is reported to its listener on the main
// looper.
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {
    // The SIP session states the app reads.
    static final int READY_TO_CALL = 0;
    static final int INCOMING_CALL = 3;
    static final int OUTGOING_CALL = 5;
    static final int IN_CALL = 8;

    public static class Listener {
        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onChanged(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private int state;
    private boolean muted;

    SipAudioCall(int state, Listener listener) {
        this.state = state;
        this.listener = listener;
    }

    /** Dials the peer: outgoing at once, answered a second later. */
    void dial() {
        handler.post(() -> listener.onChanged(this));
        handler.postDelayed(() -> {
            if (state == OUTGOING_CALL) {
                state = IN_CALL;
                listener.onCallEstablished(this);
            }
        }, 1000);
    }

    public int getState() {
        return state;
    }

    public boolean isInCall() {
        return state == IN_CALL;
    }

    public void answerCall(int timeout) {
        if (state == INCOMING_CALL) {
            state = IN_CALL;
        }
    }

    public void endCall() {
        if (state != READY_TO_CALL) {
            state = READY_TO_CALL;
            handler.post(() -> listener.onChanged(this));
        }
    }

    // No audio passes here: the call's sound is the device's part.
    public void close() {
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }
}
