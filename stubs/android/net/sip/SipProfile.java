/*
 * A stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold:
 * only the members that the app calls. It registers nowhere and places no audio; see README.md.
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    public static class Builder {
        public Builder(String uriString) throws ParseException {
            if (!uriString.startsWith("sip:")) {
                throw new ParseException(uriString, 0);
            }
        }

        /**
         * Drops the password; the built profile keeps neither it nor the URI.
         */
        public Builder setPassword(String password) {
            return this;
        }

        public SipProfile build() {
            return new SipProfile();
        }
    }
}
