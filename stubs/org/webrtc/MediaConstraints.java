// Stand-in for WebRTC for Android's MediaConstraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  /**
   * WebRTC also keeps an optional list beside this one.
   */
  public final List<KeyValuePair> mandatory = new ArrayList<>();

  public static class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
