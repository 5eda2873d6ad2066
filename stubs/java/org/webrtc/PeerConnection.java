// Stand-in for the WebRTC Java API (org.webrtc, native media engine): a peer connection without a
// network stack. Offers and answers are SDP text (opus audio, VP8 video, ICE credentials, a DTLS
// fingerprint, BUNDLE and rtcp-mux) that a Janus gateway or another stand-in accepts; setting the
// local description gathers one host candidate (an active TCP one on port 9, as real engines make:
// a gateway without ICE-TCP skips it instead of failing ICE on it), and ICE reports CONNECTED once
// both descriptions are set and the remote side has given a candidate. No media flows. Observers
// and SdpObservers are called on the factory's signaling thread, never from inside the call that
// causes them, and not at all once the connection is disposed. A local audio track starts
// voiceengine.WebRtcAudioRecord.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PeerConnection {

    /**
     * org.webrtc's enum also has NEW, which this stub never reports.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * org.webrtc's enum also has NEW, COMPLETED and CLOSED; this stub only ever reports CHECKING,
     * then CONNECTED, once per connection.
     */
    public enum IceConnectionState { CHECKING, CONNECTED, FAILED, DISCONNECTED }

    /**
     * org.webrtc's enum also has the two PRANSWER states and CLOSED; dispose() reports no state
     * change here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    /**
     * Unlike org.webrtc's IceServer, there is no username or password.
     */
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }

        /**
         * The app's default STUN server; the stand-in never contacts it.
         */
        public static IceServer getDefaultIceService() {
            return new IceServer("stun:media-server.example:3478");
        }
    }

    /**
     * org.webrtc's Observer also has onRemoveStream, onDataChannel and onRenegotiationNeeded; in
     * this stub a remote stream is announced at most once per connection and never removed.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

    private final Executor signalingThread;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String fingerprint;
    private final String cname = randomString(16);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 2;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean remoteStreamAdded;
    private int remoteCandidates;
    private boolean iceConnected;
    private volatile boolean closed;
    private WebRtcAudioRecord audioRecord;

    PeerConnection(Executor signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
        StringBuilder hex = new StringBuilder();
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        for (byte b : digest) {
            if (hex.length() > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", b & 0xff));
        }
        fingerprint = hex.toString();
    }

    /**
     * Always returns true here; org.webrtc also has removeStream, which this stub lacks.
     */
    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public synchronized void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean audio = hasLocalAudio() || constraints.isTrue("OfferToReceiveAudio");
        boolean video = hasLocalVideo() || constraints.isTrue("OfferToReceiveVideo");
        List<String> mids = new ArrayList<String>();
        if (audio) {
            mids.add("audio");
        }
        if (video) {
            mids.add("video");
        }
        StringBuilder sdp = sessionHeader(mids);
        if (audio) {
            appendSection(sdp, "audio", "audio", "111", "actpass",
                    hasLocalAudio() ? "sendrecv" : "recvonly");
        }
        if (video) {
            appendSection(sdp, "video", "video", "96", "actpass",
                    hasLocalVideo() ? "sendrecv" : "recvonly");
        }
        final SessionDescription offer =
                new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public synchronized void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(new Runnable() {
                @Override
                public void run() {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
                }
            });
            return;
        }
        List<String[]> sections = sections(remoteDescription.description);
        List<String> mids = new ArrayList<String>();
        for (String[] section : sections) {
            if (answerPayloadType(section) != null) {
                mids.add(attribute(section, "mid"));
            }
        }
        StringBuilder sdp = sessionHeader(mids);
        for (String[] section : sections) {
            String kind = section[0].substring(2, section[0].indexOf(' '));
            String payloadType = answerPayloadType(section);
            if (payloadType == null) {
                // Rejected: port 0, the offered protocol and formats.
                String[] words = section[0].split(" ", 3);
                sdp.append(words[0]).append(" 0 ").append(words[2]).append("\r\n");
                String mid = attribute(section, "mid");
                if (mid != null) {
                    sdp.append("a=mid:").append(mid).append("\r\n");
                }
                continue;
            }
            boolean send = "audio".equals(kind) ? hasLocalAudio() : hasLocalVideo();
            String remoteDirection = direction(section);
            boolean receive = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
            send = send && (remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly"));
            String direction = send ? (receive ? "sendrecv" : "sendonly")
                    : (receive ? "recvonly" : "inactive");
            String setup = "active".equals(attribute(section, "setup")) ? "passive" : "active";
            appendSection(sdp, kind, attribute(section, "mid"), payloadType, setup, direction);
        }
        final SessionDescription answer =
                new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(answer);
            }
        });
    }

    /**
     * Never calls onSetFailure: any description is taken, even one that does not parse or does not
     * fit the signaling state, where org.webrtc reports a failure.
     */
    public synchronized void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        final SignalingState state = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(state);
                sdpObserver.onSetSuccess();
            }
        });
        if (hasLocalAudio() && audioRecord == null) {
            audioRecord = new WebRtcAudioRecord();
            audioRecord.startRecording();
        }
        if (!gathered) {
            gathered = true;
            List<String[]> sections = sections(sdp.description);
            String mid = sections.isEmpty() ? "audio" : attribute(sections.get(0), "mid");
            final IceCandidate candidate = new IceCandidate(mid, 0,
                    "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0");
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    observer.onIceCandidate(candidate);
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            });
        }
        checkIceConnected();
    }

    /**
     * Like setLocalDescription, never reports onSetFailure, whatever the SDP or the current state.
     */
    public synchronized void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        final SignalingState state = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("a=candidate:")) {
                remoteCandidates++;
            }
        }
        final MediaStream remoteStream = remoteStreamAdded ? null : remoteStream(sdp.description);
        if (remoteStream != null) {
            remoteStreamAdded = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(state);
                sdpObserver.onSetSuccess();
                if (remoteStream != null) {
                    observer.onAddStream(remoteStream);
                }
            }
        });
        checkIceConnected();
    }

    /**
     * Returns the very object given to setLocalDescription, without the gathered candidate;
     * org.webrtc returns SDP serialized by its engine, with gathered candidates included.
     */
    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate string is counted without being parsed; org.webrtc returns false for a
     * candidate it cannot parse or apply.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) {
            return false;
        }
        remoteCandidates++;
        checkIceConnected();
        return true;
    }

    /**
     * No media flows, so there are no statistics: the observer gets an empty list.
     */
    public synchronized boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(new StatsReport[0]);
            }
        });
        return true;
    }

    /**
     * Stops capture; no observer is called after this.
     */
    public synchronized void dispose() {
        // org.webrtc's dispose() also disposes the local streams; here they and their tracks are
        // left as they are.
        closed = true;
        if (audioRecord != null) {
            audioRecord.stopRecording();
            audioRecord = null;
        }
    }

    private void checkIceConnected() {
        if (!iceConnected && localDescription != null && remoteDescription != null
                && remoteCandidates > 0) {
            iceConnected = true;
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            });
        }
    }

    private void post(final Runnable callback) {
        if (closed) {
            return;
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        });
    }

    private boolean hasLocalAudio() {
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLocalVideo() {
        for (MediaStream stream : localStreams) {
            if (!stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private StringBuilder sessionHeader(List<String> mids) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++)
                .append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        if (!mids.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (String mid : mids) {
                sdp.append(' ').append(mid);
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label());
        }
        sdp.append("\r\n");
        return sdp;
    }

    private void appendSection(StringBuilder sdp, String kind, String mid, String payloadType,
            String setup, String direction) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadType).append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        sdp.append("a=setup:").append(setup).append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        if ("audio".equals(kind)) {
            sdp.append("a=rtpmap:").append(payloadType).append(" opus/48000/2\r\n");
            sdp.append("a=fmtp:").append(payloadType).append(" minptime=10;useinbandfec=1\r\n");
        } else {
            sdp.append("a=rtpmap:").append(payloadType).append(" VP8/90000\r\n");
            sdp.append("a=rtcp-fb:").append(payloadType).append(" nack\r\n");
            sdp.append("a=rtcp-fb:").append(payloadType).append(" nack pli\r\n");
            sdp.append("a=rtcp-fb:").append(payloadType).append(" ccm fir\r\n");
        }
        if (direction.startsWith("send")) {
            for (MediaStream stream : localStreams) {
                List<? extends MediaStreamTrack> tracks =
                        "audio".equals(kind) ? stream.audioTracks : stream.videoTracks;
                for (MediaStreamTrack track : tracks) {
                    long ssrc = (RANDOM.nextInt() & 0x7fffffffL) + 1;
                    sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
                    sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(stream.label())
                            .append(' ').append(track.id()).append("\r\n");
                }
            }
        }
    }

    /**
     * The media sections of an SDP, each as its lines, the m= line first.
     */
    private static List<String[]> sections(String sdp) {
        List<String[]> result = new ArrayList<String[]>();
        List<String> current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (current != null) {
                    result.add(current.toArray(new String[0]));
                }
                current = new ArrayList<String>();
            }
            if (current != null && line.length() > 0) {
                current.add(line);
            }
        }
        if (current != null) {
            result.add(current.toArray(new String[0]));
        }
        return result;
    }

    private static String attribute(String[] section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3).trim();
            }
        }
        return null;
    }

    private static String direction(String[] section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    /**
     * The offered payload type of opus (audio) or VP8 (video), or null when the section is
     * rejected, of another kind or offers neither codec.
     */
    private static String answerPayloadType(String[] section) {
        String[] words = section[0].split(" ");
        if (words.length < 4 || "0".equals(words[1])) {
            return null;
        }
        String codec = words[0].equals("m=audio") ? "opus/" : words[0].equals("m=video") ? "vp8/" : null;
        if (codec == null) {
            return null;
        }
        for (String line : section) {
            if (line.startsWith("a=rtpmap:")) {
                String[] map = line.substring(9).split(" ", 2);
                if (map.length == 2 && map[1].toLowerCase().startsWith(codec)) {
                    return map[0];
                }
            }
        }
        return null;
    }

    /**
     * The stream the remote side sends, with one track per sending audio or video section, or
     * null when it sends nothing.
     */
    private static MediaStream remoteStream(String sdp) {
        String label = "default";
        for (String line : sdp.split("\r?\n")) {
            int msid = line.indexOf(" msid:");
            if (line.startsWith("a=ssrc:") && msid > 0) {
                label = line.substring(msid + 6).split(" ")[0];
                break;
            }
        }
        MediaStream stream = new MediaStream(label);
        for (String[] section : sections(sdp)) {
            String direction = direction(section);
            if (section[0].split(" ")[1].equals("0")
                    || !(direction.equals("sendrecv") || direction.equals("sendonly"))) {
                continue;
            }
            if (section[0].startsWith("m=audio")) {
                stream.addTrack(new AudioTrack(label + "a" + stream.audioTracks.size()));
            } else if (section[0].startsWith("m=video")) {
                stream.addTrack(new VideoTrack(label + "v" + stream.videoTracks.size()));
            }
        }
        return stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty() ? null : stream;
    }

    private static String randomString(int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return result.toString();
    }
}
