/*
 * A stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold:
 * only the members that the app calls. It registers nowhere and places no audio; see README.md.
 */
package android.net.sip;

/**
 * Only the message constructor exists; the platform class also takes a cause.
 */
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
