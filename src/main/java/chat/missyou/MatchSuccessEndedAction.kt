package chat.missyou

internal class MatchSuccessEndedAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    showEnded()
  }

  // ── Match session ended: reset call state ──
  fun showEnded() {
    // Posted to the main thread, so callers may invoke this from any thread.
    activity.runOnUiThread {
      activity.resetCallState("Call ended")
    }
  }
}
