/*
 * Callback that puts the activity's call controls into the connected state: call timer started,
 * red enabled "Hang up" button, and a green unmuted mic button.
 */
package chat.missyou

internal class BindSuccessConnectedAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    showConnected()
  }

  // ── Bind success: Start timer and show Hang Up + Green Icon ──
  fun showConnected() {
    // Posted to the UI thread so the view changes run on the main thread, whichever thread invokes
    // the callback.
    activity.runOnUiThread {
      activity.startCallTimer()
      activity.actionButton.setText("Hang up")
      activity.actionButton.setEnabled(true)
      activity.actionButton.setBackgroundResource(R.drawable.btn_red_gradient)
      activity.muteButton.setVisibility(android.view.View.VISIBLE)
      activity.muteButton.setImageResource(R.drawable.ic_mic)
      activity.muteButton.setBackgroundResource(R.drawable.mute_bg_green)
    }
  }
}
