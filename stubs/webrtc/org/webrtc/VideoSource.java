// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

public class VideoSource implements VideoCapturer.CapturerObserver {
    public VideoCapturer.CapturerObserver getCapturerObserver() {
        return this;
    }

    public void dispose() {}
}
