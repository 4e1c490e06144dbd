// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PeerConnection {
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {}

    /**
     * The real enum has more states; this stub declares two, never reports any to the observer,
     * and the two enums below are empty.
     */
    public enum IceConnectionState { FAILED, DISCONNECTED }

    public enum SignalingState {}

    public enum IceGatheringState {}

    private final Executor signalingThread;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int offers;
    public boolean disposed;

    PeerConnection(Executor signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints))));
    }

    /** An m-line for each kind that the constraints ask to receive or that a local track sends. */
    private String writeOffer(MediaConstraints constraints) {
        // Unlike the real engine, this offer carries no ICE credentials, fingerprint or codec map,
        // and creating it never fails.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + hashCode() + " " + ++offers + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String kind : new String[] {"audio", "video"}) {
            boolean receive = false;
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                receive |= pair.key.equalsIgnoreCase("OfferToReceive" + kind) && pair.value.equals("true");
            }
            StringBuilder msids = new StringBuilder();
            for (MediaStream stream : kind.equals("video") ? localStreams : new ArrayList<MediaStream>()) {
                for (VideoTrack track : stream.videoTracks) {
                    msids.append("a=msid:").append(stream.id).append(' ').append(track.id).append("\r\n");
                }
            }
            if (!receive && msids.length() == 0) {
                continue;
            }
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++).append("\r\n").append(msids)
                    .append(msids.length() == 0 ? "a=recvonly" : receive ? "a=sendrecv" : "a=sendonly").append("\r\n");
        }
        return sdp.toString();
    }

    /** Keeps the description, then gathers one host candidate for each of its m-lines. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            int index = 0;
            for (String line : description.description.split("\r\n")) {
                if (line.startsWith("a=mid:")) {
                    // One fixed loopback host candidate per m-line, on port 50000 plus its index,
                    // where the real engine gathers candidates from its network interfaces.
                    observer.onIceCandidate(new IceCandidate(line.substring(6), index,
                            "candidate:" + index + " 1 udp 2122260223 127.0.0.1 " + (50000 + index++) + " typ host"));
                }
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            // The description is only stored; no remote tracks are reported, unlike the real
            // engine.
            remoteDescription = description;
            sdpObserver.onSetSuccess();
        });
    }

    /** A stream added calls for a new offer, as in the real engine. */
    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        signalingThread.execute(observer::onRenegotiationNeeded);
        return localStreams.add(stream);
    }

    /** Releases the connection; the real engine's native connection can't be released twice. */
    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection already disposed");
        }
        disposed = true;
    }
}
