// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
