// Stand-in for the WebRTC Java API (org.webrtc, native media engine): key/value constraints. The
// stand-in reads OfferToReceiveAudio and OfferToReceiveVideo when it creates an offer.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

    /**
     * Unlike org.webrtc's, there is no getKey() or getValue(), and the fields are private.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /**
     * Not in org.webrtc: the first matching key decides, with mandatory pairs before optional
     * ones.
     */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return "true".equals(pair.value);
            }
        }
        for (KeyValuePair pair : optional) {
            if (pair.key.equals(key)) {
                return "true".equals(pair.value);
            }
        }
        return false;
    }
}
