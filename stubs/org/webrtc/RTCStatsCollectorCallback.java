// Stand-in for WebRTC for Android's RTCStatsCollectorCallback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
