// Stand-in for WebRTC for Android's RtpReceiver; only named by the observer's callbacks.
package org.webrtc;

public class RtpReceiver {
  public AudioTrack track() {
    // Always null here; WebRTC returns the receiver's track.
    return null;
  }
}
