// Stand-in for WebRTC for Android's RTCStatsReport.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> statsMap;

  /**
   * Unlike WebRTC's, this constructor takes no timestamp.
   */
  public RTCStatsReport(Map<String, RTCStats> statsMap) {
    this.statsMap = statsMap;
  }

  public Map<String, RTCStats> getStatsMap() {
    return statsMap;
  }
}
