package chat.missyou

internal class BindSuccessEndedAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    showEnded()
  }

  // ── Bind session ended: reset call state ──
  fun showEnded() {
    // Posted to the main thread, so callers may invoke this from any thread.
    activity.runOnUiThread {
      activity.resetCallState("Call ended")
    }
  }
}
