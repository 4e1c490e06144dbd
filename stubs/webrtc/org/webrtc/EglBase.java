// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
