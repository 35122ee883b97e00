// Stand-in for WebRTC for Android's AudioTrack: keeps whether it is enabled.
package org.webrtc;

public class AudioTrack {
  private boolean enabled = true;

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    // Always true here; WebRTC returns the native track's result.
    return true;
  }

  public void dispose() {}
}
