/*
 * Callback that puts the call controls into the connected state on the UI thread: call timer
 * started, red "Hang up" button, and the mute button shown.
 */
package chat.missyou

internal class MatchSuccessConnectedAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    showConnected()
  }

  // ── Match success: Start timer and show Hang Up + Mic Icon ──
  fun showConnected() {
    activity.runOnUiThread {
      activity.startCallTimer()
      activity.actionButton.setText("Hang up")
      activity.actionButton.setBackgroundResource(R.drawable.btn_red_gradient)
      activity.muteButton.setVisibility(android.view.View.VISIBLE)
      // The mute button follows the current WebRTC mute state: red mic-off when muted, green mic
      // otherwise.
      if (activity.webrtc.isMuted()) {
        activity.muteButton.setImageResource(R.drawable.ic_mic_off)
        activity.muteButton.setBackgroundResource(R.drawable.mute_bg_red)
      } else {
        activity.muteButton.setImageResource(R.drawable.ic_mic)
        activity.muteButton.setBackgroundResource(R.drawable.mute_bg_green)
      }
    }
  }
}
