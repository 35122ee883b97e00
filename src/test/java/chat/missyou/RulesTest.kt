/*
 * Checks the rules that the app's jobs rest on, one at a time and with no server. A
 * SignalingClient that never connects is fed raw JSON through its private handleMessage by
 * reflection. A proxy listener records every callback in order as name(args). WebRTCManager's SDP
 * edit, bitrate steps and ICE restarts are driven directly, and MusicPlayer is checked on its own.
 */
package chat.missyou

import android.media.MediaPlayer
import android.os.Looper
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.RtpSender
import org.webrtc.SessionDescription

/** The rules that the jobs rest on: event parsing, the Opus SDP edit, bitrate steps, ICE restarts, music. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Each listener call is recorded as, for example, onBindSuccess(42,t,5,0); a
     * SessionDescription argument is written as its type only, so offers and answers compare by
     * type.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SignalingClient.SignalingListener::class.java)) { _, method, args ->
        events += method.name + args.orEmpty().joinToString(",", "(", ")") { if (it is SessionDescription) it.type.name else "$it" }
    } as SignalingClient.SignalingListener
    // Not connected: every send fails and is reported through onError.
    private val signaling = SignalingClient(app, listener)

    private fun receive(text: String) {
        // Calls the private handler as if the socket had received this text.
        SignalingClient::class.java.getDeclaredMethod("handleMessage", String::class.java)
            .apply { isAccessible = true }.invoke(signaling, text)
    }

    @Test
    fun bindFallsBackToTheTopLevelAndNeedsTheOnlineCount() {
        receive("""{"event":"buc","from_uid":"42","data":{"s":"t","coin":5,"c":3}}""")
        // The uid comes from the top-level from_uid, the online count is reported before the bind,
        // the missing su becomes 0, and the uid is stored in prefs.
        assertEquals(listOf("onOnlineCount(3)", "onBindSuccess(42,t,5,0)"), events)
        assertEquals("42", app.getSharedPreferences("MissYou", 0).getString("my_uid", null))
        events.clear()
        receive("""{"event":"buc","data":{"from_uid":"7","coin":5}}""")
        // Without c nothing is reported, even when data holds a uid.
        assertEquals(listOf<String>(), events)
        receive("""{"event":"buc","data":{"c":1}}""")
        // With only c, the bind still fires, with empty strings and zeros.
        assertEquals(listOf("onOnlineCount(1)", "onBindSuccess(,,0,0)"), events)
    }

    @Test
    fun sdpTypesMapWithEachBranchsDefault() {
        // The types mix case and include an unknown one. Known types map regardless of case, and
        // an unknown one falls back to its branch: OFFER for an offer and ANSWER for an answer.
        for (type in listOf("OFFER", "Answer", "pranswer", "bogus")) {
            receive("""{"event":"videoChat","from_uid":"9","data":{"type":"offer","data":{"type":"$type","sdp":"v=0"}}}""")
            receive("""{"event":"videoChat","from_uid":"9","data":{"type":"answer","data":{"type":"$type","sdp":"v=0"}}}""")
        }
        assertEquals(listOf(
            "onRemoteOffer(9,OFFER)", "onRemoteAnswer(9,OFFER)",
            "onRemoteOffer(9,ANSWER)", "onRemoteAnswer(9,ANSWER)",
            "onRemoteOffer(9,PRANSWER)", "onRemoteAnswer(9,PRANSWER)",
            "onRemoteOffer(9,OFFER)", "onRemoteAnswer(9,ANSWER)"), events)
    }

    @Test
    fun goneOrBadMessagesAndFailedSends() {
        // offline and not_in_group both report the peer as offline and end the call as a hang-up
        // from that uid.
        receive("""{"event":"videoChat","from_uid":"9","data":{"type":"offline"}}""")
        receive("""{"event":"videoChat","from_uid":"8","data":{"type":"not_in_group"}}""")
        // The string "true" does not count as a caller flag, so isCaller comes out false.
        receive("""{"event":"pipeiOK","data":{"to_uid":"5","call":"true","s":"t"}}""")
        // Without a success field, the speed-up counts as refused.
        receive("""{"event":"speed_up","data":{"coin":4}}""")
        // These three lines produce no event: a match without s, a q event with only f, and text
        // that is not JSON.
        receive("""{"event":"pipeiOK","data":{"to_uid":"5"}}""")
        receive("""{"event":"q","data":{"f":2}}""")
        receive("not json")
        // With no connection the send fails and onError reports it.
        signaling.sendCall("5")
        assertEquals(listOf(
            "onError(The other side is offline)", "onRemoteHangup(9)",
            "onError(The other side is offline)", "onRemoteHangup(8)",
            "onMatchSuccess(5,false,t)", "onSpeedUpResult(4,false)",
            "onError(Failed to send call signal)"), events)
    }

    @Test
    fun opusSdpEditSetsMaxAverageBitrate() {
        val modify = WebRTCManager::class.java.getDeclaredMethod("modifyOpusSdp", String::class.java, Int::class.java)
            .apply { isAccessible = true }
        val webrtc = WebRTCManager(app, signaling)
        fun edit(sdp: String) = modify.invoke(webrtc, sdp, 64000) as String
        val rtpmap = "m=audio 9 RTP 96\na=rtpmap:96 opus/48000/2"
        // An existing opus fmtp line gets maxaveragebitrate appended after a semicolon.
        assertEquals("$rtpmap\na=fmtp:96 minptime=10;maxaveragebitrate=64000", edit("$rtpmap\na=fmtp:96 minptime=10"))
        // An existing value is replaced in place, and the other parameters stay.
        assertEquals("$rtpmap\na=fmtp:96 maxaveragebitrate=64000;x=1", edit("$rtpmap\na=fmtp:96 maxaveragebitrate=128000;x=1"))
        // With no fmtp line, one is inserted right after the opus rtpmap, before the lines that
        // follow.
        assertEquals("$rtpmap\na=fmtp:96 maxaveragebitrate=64000\na=mid:0", edit("$rtpmap\na=mid:0"))
        // With no opus codec, the SDP comes back unchanged.
        assertEquals("m=audio 9 RTP 0\na=rtpmap:0 PCMU/8000", edit("m=audio 9 RTP 0\na=rtpmap:0 PCMU/8000"))
    }

    @Test
    fun lossRateStepsTheBitrateWithinTheClamp() {
        val webrtc = WebRTCManager(app, signaling)
        webrtc.initPeerConnection("", false, "peer")
        val peerConnection = field<PeerConnection>(webrtc, "peerConnection")
        fun bitrate() = field<RtpSender>(webrtc, "audioSender").parameters.encodings[0].maxBitrateBps
        webrtc.startAdaptiveBitrate()
        // Runs the first posted work so that the periodic checks are scheduled.
        shadowOf(Looper.getMainLooper()).idle()
        // The counters only ever grow, so each expected step holds only if a check uses the change
        // since the last check. For example, the second round adds 20 lost of 1000, which is 2%
        // and gives 96 kbps, while the totals of 39 of 2000 would stay under 2%. The last round,
        // with no loss, goes straight back to 128.
        for ((lostOfThousand, kbps) in listOf(19 to 128, 20 to 96, 49 to 96, 50 to 64, 99 to 64, 100 to 48, 199 to 48, 200 to 32, 0 to 128)) {
            peerConnection.packetsSent += 1000
            peerConnection.packetsLost += lostOfThousand
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals("$lostOfThousand lost of 1000", kbps * 1000, bitrate())
        }
        // A request of 500 is above the clamp and ends at its top, 128 000 bps.
        webrtc.setAudioBitrate(500)
        assertEquals(128_000, bitrate())
    }

    @Test
    fun iceRestartsThreeTimesThenEndsTheCall() {
        val webrtc = WebRTCManager(app, signaling)
        var ended = 0
        webrtc.onCallDisconnected = { ended++ }
        webrtc.initPeerConnection("", false, "peer")
        val peerConnection = field<PeerConnection>(webrtc, "peerConnection")
        fun offersSent() = events.count { it == "onError(Failed to send offer signal)" }
        for (attempt in 1..3) {
            // Odd attempts set FAILED and even ones DISCONNECTED, and each counts as a drop. Up to
            // the third drop, each one sends a restart offer, which fails without a connection and
            // is counted through onError.
            peerConnection.setIceConnectionState(if (attempt % 2 == 1) IceConnectionState.FAILED else IceConnectionState.DISCONNECTED)
            assertEquals(attempt, offersSent())
        }
        // Three restarts so far, and the call still stands.
        assertEquals(0, ended)
        // The fourth drop sends no more offers and runs the ended action once.
        peerConnection.setIceConnectionState(IceConnectionState.DISCONNECTED)
        assertEquals(3, offersSent())
        assertEquals(1, ended)
    }

    @Test
    fun musicKeepsOneBackgroundPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val music = MusicPlayer(app)
        music.playBackground(R.raw.match_bg_1)
        val first = field<MediaPlayer>(music, "bgPlayer")
        music.playBackground(R.raw.match_bg_2)
        // Starting a second track releases the first player, which reaches END, so only one
        // background player exists.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(field<MediaPlayer>(music, "bgPlayer").isPlaying)
    }
}
