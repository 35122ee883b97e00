// Stand-in for WebRTC for Android's RtpSender: keeps the parameters it is given, with one encoding.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
  private RtpParameters parameters = new RtpParameters();

  public RtpParameters getParameters() {
    return parameters;
  }

  public boolean setParameters(RtpParameters parameters) {
    // Always true, and keeps the object itself; WebRTC can refuse.
    this.parameters = parameters;
    return true;
  }

  public static class RtpParameters {
    public final List<Encoding> encodings = new ArrayList<>(List.of(new Encoding()));

    public static class Encoding {
      public Integer maxBitrateBps;
    }
  }
}
