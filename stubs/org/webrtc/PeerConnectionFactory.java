// Stand-in for WebRTC for Android's PeerConnectionFactory: the native engine does not load on the
// JVM, so this plain Java replacement makes the connections that chat.missyou uses.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static boolean initialized;

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    // Ignores the configuration and its ICE servers, which WebRTC uses, and never returns null, as
    // WebRTC can on failure.
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    // The id and source are ignored.
    return new AudioTrack();
  }

  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      }
      return new PeerConnectionFactory();
    }
  }
}
