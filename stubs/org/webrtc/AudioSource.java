// Stand-in for WebRTC for Android's AudioSource: the microphone's input, which the JVM has none of.
package org.webrtc;

public class AudioSource {
  /**
   * Empty here; WebRTC's dispose frees the native source.
   */
  public void dispose() {}
}
