// Stand-in for the WebRTC Java API (org.webrtc, native media engine): an SDP offer or answer as text.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

    public enum Type {
        /**
         * This stub has no PRANSWER, which WebRTC's Type has.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
