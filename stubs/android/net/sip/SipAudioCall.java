/*
 * A stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold:
 * only the members that the app calls. It registers nowhere and places no audio; see README.md.
 */
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;

public class SipAudioCall {
    /**
     * Has no callbacks, unlike the platform's Listener.
     */
    public static class Listener {
    }

    private final Context context;

    public SipAudioCall(Context context, SipProfile localProfile) {
        this.context = context;
    }

    /** Answering puts the device's audio into a call. */
    public void answerCall(int timeout) throws SipException {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
}
