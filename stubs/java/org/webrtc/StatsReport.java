// Stand-in for the WebRTC Java API (org.webrtc, native media engine): one statistics report. The
// stand-in has no media to measure and makes none.
package org.webrtc;

/**
 * This stub is empty, while WebRTC reports carry an id, type, timestamp and values.
 */
public class StatsReport {
}
