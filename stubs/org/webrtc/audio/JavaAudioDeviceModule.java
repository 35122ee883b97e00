// Stand-in for WebRTC for Android's audio device module: there is no microphone or speaker on the
// JVM, so it only takes the settings chat.missyou gives it.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    /**
     * Settings are dropped; WebRTC's builder applies them to the module.
     */
    public Builder setAudioSource(int audioSource) {
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }
}
