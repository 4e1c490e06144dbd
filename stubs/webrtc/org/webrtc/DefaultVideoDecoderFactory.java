// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
