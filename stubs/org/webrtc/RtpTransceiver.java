// Stand-in for WebRTC for Android's RtpTransceiver; only named by the observer's callbacks.
package org.webrtc;

public class RtpTransceiver {
  public RtpReceiver getReceiver() {
    // Always null here; WebRTC returns the transceiver's receiver.
    return null;
  }
}
