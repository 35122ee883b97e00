/*
 * Runs the app's user-facing jobs end to end under Robolectric. Each test starts one or more
 * MainActivity instances that connect to a SignalingServer on a free local port, then taps views
 * and reads their texts as a user would. Signaling arrives on other threads and is posted to the
 * main looper, so waitUntil idles that looper until the expected text appears. The server starts
 * before every test and the prefs hold its URL before any activity is built. Teardown destroys
 * every started activity before it stops the server.
 */
package chat.missyou

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import signalserver.SignalingServer

/** One test a job of ../shared/JOBS.md: the app as the manifest starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the prefs file the app reads server_url and my_uid from.
     */
    private val prefs = app.getSharedPreferences("MissYou", 0)
    /**
     * Binding port 0 lets the OS pick a free port; the socket closes at once and the server takes
     * the number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = SignalingServer(port)
    /**
     * Every built activity is kept here so teardown can destroy it; a test that ends one early
     * removes it first.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        // Gives every media source a length of 1000 ms and no preparation delay, so the music
        // players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server.start()
        // Waits until the server is listening, so the first connect does not race its start.
        server.started.await()
        // commit writes synchronously, before any activity is built.
        prefs.edit().putString("server_url", "ws://127.0.0.1:$port/wss").commit()
    }

    @After
    fun stop() {
        // pause, stop and destroy follow the order a real screen ends in, which runs onDestroy and
        // its disconnect.
        started.forEach { it.pause().stop().destroy() }
        server.stop(1000)
    }

    /** Starts one more user, as a second phone would: with no uid of its own yet. */
    private fun startUser(callUid: String? = null, freshUid: Boolean = true): MainActivity {
        // Removing my_uid makes the next bind hand out a new uid; freshUid false keeps the stored
        // one, as a restarted phone would.
        if (freshUid) prefs.edit().remove("my_uid").commit()
        val intent = Intent(app, MainActivity::class.java).putExtra("call_uid", callUid)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += controller
        // setup runs create through resume, but the uid only shows once the bind reply has been
        // posted to the main looper.
        controller.get().let { user -> waitUntil { text(user, R.id.uidText).startsWith("ID: ") } }
        return controller.get()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // A 10 s limit turns a missing event into a failure instead of a hang.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // Runs what the signaling threads posted with runOnUiThread; the short sleep gives
            // those threads time to deliver more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun text(user: MainActivity, id: Int) = user.findViewById<TextView>(id).text.toString()

    private fun uid(user: MainActivity) = text(user, R.id.uidText).removePrefix("ID: ")

    private fun tap(user: MainActivity, id: Int) = user.findViewById<View>(id).performClick()

    /**
     * createdFromResId tells which drawable resource the image was made from.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun inCall(user: MainActivity) = text(user, R.id.statusText).startsWith("In call")

    /** A matches B: A queues first and is the caller. */
    private fun matchedPair(): Pair<MainActivity, MainActivity> {
        val a = startUser()
        val b = startUser()
        tap(a, R.id.actionButton)
        // Waiting for A's queue position before B taps makes A first in the queue.
        waitUntil { text(a, R.id.statusText) == "Matching… #1 in queue" }
        tap(b, R.id.actionButton)
        // In call only appears once a side's timer has run, so this waits until both sides are
        // connected.
        waitUntil { inCall(a) && inCall(b) }
        return a to b
    }

    @Test
    fun startOpensTheMainScreenUnderTheApplication() {
        // Built without an intent, so there is no call_uid and no wait for a bind.
        val user = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        assertTrue(user.application is MissYouApplication)
        assertEquals("Start", user.actionButton.text)
        assertEquals(View.GONE, user.muteButton.visibility)
        assertTrue(user.findViewById<View>(R.id.genderMale).isSelected)
        // Robolectric grants no runtime permission by default, so the activity asks for the mic.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(user).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun bindShowsUidCoinsAndOnlineCountAndKeepsTheUid() {
        val first = startUser()
        val uid = uid(first)
        assertEquals("Coins: ${SignalingServer.START_COINS}", text(first, R.id.coinText))
        // Only this user is connected at this point.
        assertEquals("Online: 1", text(first, R.id.bottomInfo))
        assertEquals(uid, prefs.getString("my_uid", null))
        // Ends the first user before starting again with the stored uid.
        started.removeAt(0).pause().stop().destroy()

        val again = startUser(freshUid = false)
        assertEquals(uid, uid(again))

        // Reconnecting before the old socket has closed keeps the new one.
        val signaling = field<SignalingClient>(again, "signaling")
        // Cleared so that the wait below can only pass once a new bind has written the uid again.
        again.findViewById<TextView>(R.id.uidText).text = ""
        // Disconnect and connect back to back: the old socket's close must not replace or close
        // the new one.
        signaling.disconnect()
        signaling.connect()
        // The old socket's close still reports an error, while the new connection binds to the
        // same uid.
        waitUntil { text(again, R.id.chargeText).startsWith("Connection closed") && uid(again) == uid }
        assertTrue(signaling.isConnected())
        // A match request shows that the new socket works.
        tap(again, R.id.actionButton)
        waitUntil { text(again, R.id.statusText) == "Matching… #1 in queue" }
    }

    @Test
    fun onlineCountFollowsUsersComingAndGoing() {
        val a = startUser()
        startUser()
        waitUntil { text(a, R.id.bottomInfo) == "Online: 2" }
        // Destroying the second user disconnects it, and the first sees the count drop.
        started.removeAt(1).pause().stop().destroy()
        waitUntil { text(a, R.id.bottomInfo) == "Online: 1" }
    }

    @Test
    fun matchingWithAChosenGenderPlaysMusicAndCancels() {
        val user = startUser()
        tap(user, R.id.genderFemale)
        assertTrue(user.findViewById<View>(R.id.genderFemale).isSelected)
        assertFalse(user.findViewById<View>(R.id.genderMale).isSelected)

        tap(user, R.id.actionButton)
        waitUntil { text(user, R.id.statusText) == "Matching… #1 in queue" }
        val music = field<MusicPlayer>(user, "musicPlayer")
        // bgPlayer is read by reflection and must be playing while matching.
        assertTrue(field<android.media.MediaPlayer>(music, "bgPlayer").isPlaying)
        assertEquals("Cancel", user.actionButton.text)
        assertEquals(View.VISIBLE, user.findViewById<View>(R.id.speedUpButton).visibility)

        tap(user, R.id.actionButton)
        waitUntil { text(user, R.id.statusText) == "Match cancelled" }
        // After a cancel no background player is left.
        assertEquals(null, field<android.media.MediaPlayer?>(music, "bgPlayer"))
        assertEquals("Start", user.actionButton.text)
    }

    @Test
    fun speedUpSpendsCoinsUntilRefused() {
        val user = startUser()
        tap(user, R.id.actionButton)
        waitUntil { text(user, R.id.statusText) == "Matching… #1 in queue" }
        var coins = SignalingServer.START_COINS
        // Each speed-up costs SPEED_UP_COST, and the loop spends until fewer coins than that
        // remain.
        while (coins >= SignalingServer.SPEED_UP_COST) {
            coins -= SignalingServer.SPEED_UP_COST
            tap(user, R.id.speedUpButton)
            waitUntil { text(user, R.id.coinText) == "Coins: $coins" }
            assertEquals("Speed-up done", text(user, R.id.chargeText))
        }
        // One more tap is refused, the message shows the unchanged coins, and the queue place
        // stays the same.
        tap(user, R.id.speedUpButton)
        waitUntil { text(user, R.id.chargeText) == "Speed-up refused: $coins coins" }
        assertEquals("Matching… #1 in queue", text(user, R.id.statusText))
    }

    @Test
    fun matchCallConnectsBothSidesWithTheCallService() {
        val (a, b) = matchedPair()
        for (user in listOf(a, b)) {
            assertEquals("Hang up", user.actionButton.text)
            assertEquals(View.VISIBLE, user.muteButton.visibility)
            assertEquals(R.drawable.ic_mic, drawableId(user.muteButton))
        }
        // Robolectric only records startService, so the test builds and starts the service itself
        // to check its notification and channel.
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(CallForegroundService::class.java.name, serviceIntent.component?.className)
        val service = Robolectric.buildService(CallForegroundService::class.java, serviceIntent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("call"))
    }

    @Test
    fun muteTogglesTheMicAndItsIcon() {
        val (a, _) = matchedPair()
        tap(a, R.id.muteButton)
        assertTrue(a.webrtc.isMuted())
        assertEquals(R.drawable.ic_mic_off, drawableId(a.muteButton))
        assertEquals(R.drawable.mute_bg_red, shadowOf(a.muteButton.background).createdFromResId)
        tap(a, R.id.muteButton)
        assertFalse(a.webrtc.isMuted())
        assertEquals(R.drawable.ic_mic, drawableId(a.muteButton))
        assertEquals(R.drawable.mute_bg_green, shadowOf(a.muteButton.background).createdFromResId)
    }

    @Test
    fun hangUpReturnsBothSidesToIdle() {
        val (a, b) = matchedPair()
        // B hangs up although A was the caller, and both sides return to idle.
        tap(b, R.id.actionButton)
        waitUntil { text(a, R.id.statusText) == "Call ended" && text(b, R.id.statusText) == "Call ended" }
        for (user in listOf(a, b)) {
            assertEquals("Start", user.actionButton.text)
            assertEquals(View.GONE, user.muteButton.visibility)
        }
        // The call service was stopped as well.
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun directCallIsAnsweredAndRunsThroughTheBindActions() {
        val callee = startUser()
        // The caller starts with the callee's uid as call_uid, so it dials as soon as it is bound.
        val caller = startUser(callUid = uid(callee))
        waitUntil { inCall(caller) && inCall(callee) }
        for (user in listOf(caller, callee)) {
            // Direct calls, both outgoing and incoming, use the bind actions, and the button that
            // was disabled while dialing is enabled again.
            assertTrue(user.webrtc.onCallConnected is BindSuccessConnectedAction)
            assertTrue(user.actionButton.isEnabled)
        }
    }

    @Test
    fun callAdaptsTheBitrateAndKeepsBothTimersAlike() {
        val (a, b) = matchedPair()
        val peerConnection = field<PeerConnection>(a.webrtc, "peerConnection")
        // 30 lost of 1000 is 3%, which falls in the step between 2% and 5% and gives 96 kbps.
        peerConnection.packetsSent = 1000
        peerConnection.packetsLost = 30
        // Advances the main looper clock five seconds, so one bitrate check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(96_000, field<RtpSender>(a.webrtc, "audioSender").parameters.encodings[0].maxBitrateBps)

        // The caller restarts its timer, as on a reconnect, and the callee follows through jishi.
        a.startCallTimer()
        // B's restart arrives through signaling and has to be waited for; A's own restart is
        // immediate.
        waitUntil { text(b, R.id.statusText) == "In call 00:00" }
        assertEquals("In call 00:00", text(a, R.id.statusText))
    }

    @Test
    fun lostConnectionAndFailedSendsAreShown() {
        val user = startUser()
        // 1006 is the WebSocket code for an abnormal close, sent here on every server connection.
        server.connections.forEach { it.closeConnection(1006, "network lost") }
        waitUntil { text(user, R.id.statusText) == "Disconnected" }
        // The close also reports an error that starts with Connection.
        assertTrue(text(user, R.id.chargeText).startsWith("Connection"))
        tap(user, R.id.actionButton)
        // Tapping Start on a closed socket fails, and the activity says so.
        waitUntil { text(user, R.id.chargeText) == "Failed to start match" }
    }
}

/** Reads a private field, for the tests of both classes here. */
internal fun <T> field(owner: Any, name: String): T =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
