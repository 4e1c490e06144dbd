// Stand-in for the WebRTC media engine (stubs/webrtc): no media is captured or sent, see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    final String id;
    final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
