// Stand-in for the WebRTC Java API (org.webrtc, native media engine): receives getStats results.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
