/*
 * A stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold:
 * only the members that the app calls. It registers nowhere and places no audio; see README.md.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SipManager {
    private final Context context;
    private SipProfile localProfile;

    private SipManager(Context context) {
        this.context = context;
    }

    /**
     * This stub always returns a manager, whereas the platform returns null where SIP is not
     * supported.
     */
    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    /** Keeps the profile; a device would also ring incomingCallPendingIntent for each call. */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        this.localProfile = localProfile;
    }

    /** The call that an incoming-call broadcast announces. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        if (localProfile == null) {
            throw new SipException("no profile is open");
        }
        return new SipAudioCall(context, localProfile);
    }
}
