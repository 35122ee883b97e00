package chat.missyou

import android.app.Application

import org.webrtc.PeerConnectionFactory

class MissYouApplication : Application() {

  /**
   * Application.onCreate runs once per process before any activity, so WebRTC initialization
   * happens once.
   */
  override fun onCreate() {
    super.onCreate()
    // Initialize WebRTC engine once. Must happen before creating PeerConnectionFactory.
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(this)
        .setEnableInternalTracer(true)
        .createInitializationOptions()
    )
  }

}
