/*
 * Drives the single call screen through three states: idle, matching in the server's queue, and in
 * a call. Button taps send match, cancel and speed-up requests through SignalingClient. Server
 * events come back through the listener methods, and each one updates the views and may hand the
 * peer to WebRTCManager. A call is entered through beginCall, which installs the connected and
 * ended actions that WebRTCManager later runs. startCall then brings up the foreground service and
 * the peer connection, and resetCallState tears both down and returns the screen to idle.
 */
package chat.missyou

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.webrtc.SessionDescription

/**
 * The one screen. SignalingClient calls the listener on OkHttp's thread, so each event is posted
 * to the main thread before it touches a view or the call.
 */
class MainActivity : Activity(), SignalingClient.SignalingListener {
    /**
     * These three are not private because the tests read them directly.
     */
    lateinit var actionButton: Button
    lateinit var muteButton: ImageButton
    lateinit var webrtc: WebRTCManager
    private lateinit var signaling: SignalingClient
    private lateinit var musicPlayer: MusicPlayer
    private lateinit var statusText: TextView
    private lateinit var uidText: TextView
    private lateinit var coinText: TextView
    private lateinit var chargeText: TextView
    private lateinit var bottomInfo: TextView
    private lateinit var genderMale: TextView
    private lateinit var genderFemale: TextView
    private lateinit var speedUpButton: Button

    /**
     * IDLE becomes MATCHING only in onMatchStart and CALL only in beginCall; showIdle is the only
     * way back to IDLE.
     */
    private enum class State { IDLE, MATCHING, CALL }
    private var state = State.IDLE
    /**
     * Sent with startMatch and cancelMatch; chooseGender keeps it at "male" or "female".
     */
    private var sex = "male"
    /**
     * The turnUser from the last bind, used for calls that begin in onRemoteCall or
     * onRemoteReceived; a match result brings its own.
     */
    private var turnUser = ""
    /**
     * Set by beginCall and cleared by resetCallState; onRemoteReceived only answers this uid, and
     * the caller's jishi goes to it.
     */
    private var remoteUid: String? = null
    /**
     * Set by startCall; only the caller sends jishi when its timer starts.
     */
    private var isCaller = false

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime at the last restart, so the count keeps running through deep sleep and
     * ignores wall-clock changes.
     */
    private var callStartedAt = 0L
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Example: 125 000 ms since the restart gives 125 s, which is shown as In call 02:05.
            val seconds = (SystemClock.elapsedRealtime() - callStartedAt) / 1000
            statusText.text = "In call %02d:%02d".format(seconds / 60, seconds % 60)
            // Reposts itself every second until removeCallbacks. Each tick recomputes from
            // callStartedAt, so a late tick does not make the shown time drift.
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        actionButton = findViewById(R.id.actionButton)
        muteButton = findViewById(R.id.muteButton)
        statusText = findViewById(R.id.statusText)
        uidText = findViewById(R.id.uidText)
        coinText = findViewById(R.id.coinText)
        chargeText = findViewById(R.id.chargeText)
        bottomInfo = findViewById(R.id.bottomInfo)
        genderMale = findViewById(R.id.genderMale)
        genderFemale = findViewById(R.id.genderFemale)
        speedUpButton = findViewById(R.id.speedUpButton)

        // The activity is both the context and the listener. WebRTCManager takes the signaling
        // client, so it is built second.
        signaling = SignalingClient(this, this)
        webrtc = WebRTCManager(this, signaling)
        musicPlayer = MusicPlayer(this)

        genderMale.setOnClickListener { chooseGender("male") }
        genderFemale.setOnClickListener { chooseGender("female") }
        // Applies the default choice so that one gender view starts selected.
        chooseGender(sex)
        actionButton.setOnClickListener {
            when (state) {
                State.IDLE -> signaling.startMatch(sex)
                State.MATCHING -> signaling.cancelMatch(sex)
                State.CALL -> {
                    // A local hang-up then runs the ended action that beginCall installed, the
                    // same path onRemoteHangup takes.
                    webrtc.hangup()
                    webrtc.onCallDisconnected?.invoke()
                }
            }
        }
        speedUpButton.setOnClickListener { signaling.speedUp() }
        muteButton.setOnClickListener {
            webrtc.toggleMute()
            // Reads the state back after toggling, so the icon and background follow what
            // WebRTCManager reports.
            val muted = webrtc.isMuted()
            muteButton.setImageResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic)
            muteButton.setBackgroundResource(if (muted) R.drawable.mute_bg_red else R.drawable.mute_bg_green)
        }

        // Asked only when the permission is not already granted, with request code 1.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        statusText.text = "Connecting…"
        // Connects last, after the views and click handlers exist, so bind and count events have
        // views to fill.
        signaling.connect()
    }

    override fun onDestroy() {
        // Stops the per-second timer first so no tick touches views after teardown.
        timerHandler.removeCallbacks(timerRunnable)
        // Cleared before hangup, so the call's ended action can no longer be reached through
        // webrtc while the screen is torn down.
        webrtc.onCallDisconnected = null
        webrtc.hangup()
        // stopService on a service that is not running just returns false, so this line runs
        // whether or not a call was active.
        stopService(Intent(this, CallForegroundService::class.java))
        signaling.disconnect()
        musicPlayer.release()
        super.onDestroy()
    }

    private fun chooseGender(value: String) {
        sex = value
        genderMale.isSelected = value == "male"
        genderFemale.isSelected = value == "female"
    }

    /**
     * Leaves statusText alone; each caller writes its own message afterwards.
     */
    private fun showIdle() {
        state = State.IDLE
        actionButton.text = "Start"
        actionButton.isEnabled = true
        actionButton.setBackgroundResource(R.drawable.btn_primary)
        muteButton.visibility = View.GONE
        speedUpButton.visibility = View.GONE
    }

    /** A call starts: the actions say what connecting and ending show. */
    private fun beginCall(uid: String, connected: () -> Unit, ended: () -> Unit) {
        // The state becomes CALL before any peer connection exists. For an outgoing direct call,
        // startCall only follows when the peer replies.
        state = State.CALL
        remoteUid = uid
        webrtc.onCallConnected = connected
        // Both the hang-up button and onRemoteHangup invoke this ended action.
        webrtc.onCallDisconnected = ended
        actionButton.text = "Hang up"
        speedUpButton.visibility = View.GONE
        statusText.text = "Connecting to $uid…"
    }

    private fun startCall(uid: String, turnUser: String, isCaller: Boolean) {
        this.isCaller = isCaller
        // The foreground service is started before the peer connection is built for uid.
        Api26Impl.startForegroundService(this, Intent(this, CallForegroundService::class.java))
        webrtc.initPeerConnection(turnUser, isCaller, uid)
    }

    fun startCallTimer() {
        restartTimer()
        webrtc.startAdaptiveBitrate()
        // The caller tells its peer to restart its timer too, so both show the same time.
        if (isCaller) remoteUid?.let { signaling.sendJishi(it) }
    }

    /**
     * removeCallbacks comes first so that only one self-reposting chain exists. run() then draws
     * 00:00 at once and schedules the next tick.
     */
    private fun restartTimer() {
        callStartedAt = SystemClock.elapsedRealtime()
        timerHandler.removeCallbacks(timerRunnable)
        timerRunnable.run()
    }

    /** Reached through the call's Ended action; disposes the call, so ending twice does nothing more. */
    fun resetCallState(msg: String) {
        if (state != State.CALL) return
        showIdle()
        remoteUid = null
        timerHandler.removeCallbacks(timerRunnable)
        webrtc.dispose()
        // The hang-up sound plays for every ended call, whichever side ended it.
        musicPlayer.playEffect(R.raw.hangup)
        stopService(Intent(this, CallForegroundService::class.java))
        statusText.text = msg
    }

    override fun onConnected() = runOnUiThread { statusText.text = "Connected" }

    override fun onDisconnected() = runOnUiThread { statusText.text = "Disconnected" }

    override fun onBindSuccess(uid: String, turnUser: String, coin: Int, su: Int) = runOnUiThread {
        this.turnUser = turnUser
        uidText.text = "ID: $uid"
        coinText.text = "Coins: $coin"
        // A start that names a user (say from a shared link) calls that user once bound.
        val callUid = intent.getStringExtra("call_uid")
        if (callUid != null && state == State.IDLE) {
            intent.removeExtra("call_uid")
            beginCall(callUid, BindSuccessConnectedAction(this), BindSuccessEndedAction(this))
            // The button stays disabled while the callee has not replied; startCall waits for
            // onRemoteReceived from this uid.
            actionButton.isEnabled = false
            signaling.sendCall(callUid)
        }
    }

    override fun onOnlineCount(count: Int) = runOnUiThread { bottomInfo.text = "Online: $count" }

    override fun onQueuePosition(pos: Int) = runOnUiThread {
        // Positions that arrive after a match or a cancel are dropped by this state check.
        if (state == State.MATCHING) statusText.text = "Matching… #$pos in queue"
    }

    override fun onCoinUpdated(coin: Int) = runOnUiThread { coinText.text = "Coins: $coin" }

    override fun onSpeedUpResult(coin: Int, success: Boolean) = runOnUiThread {
        coinText.text = "Coins: $coin"
        // chargeText is shared with onError, so the latest message of either kind is the one
        // shown.
        chargeText.text = if (success) "Speed-up done" else "Speed-up refused: $coin coins"
    }

    override fun onMatchStart() = runOnUiThread {
        state = State.MATCHING
        statusText.text = "Matching…"
        // One of two background tracks is picked at random for each match.
        musicPlayer.playBackground(listOf(R.raw.match_bg_1, R.raw.match_bg_2).random())
        actionButton.text = "Cancel"
        speedUpButton.visibility = View.VISIBLE
    }

    override fun onMatchCancelSuccess() = runOnUiThread {
        // A cancel confirmation that arrives after a call has begun is ignored.
        if (state == State.MATCHING) {
            musicPlayer.stopBackground()
            showIdle()
            statusText.text = "Match cancelled"
        }
    }

    /**
     * There is no state check here: a match result always stops the music and opens the call, with
     * the side given by the server's isCaller.
     */
    override fun onMatchSuccess(toUid: String, isCaller: Boolean, turnUser: String) = runOnUiThread {
        musicPlayer.stopBackground()
        musicPlayer.playEffect(R.raw.match_success)
        beginCall(toUid, MatchSuccessConnectedAction(this), MatchSuccessEndedAction(this))
        startCall(toUid, turnUser, isCaller)
    }

    /**
     * Ignored outside a call, so a late jishi cannot start the timer on the idle screen.
     */
    override fun onJishiReceived() = runOnUiThread { if (state == State.CALL) restartTimer() }

    override fun onRemoteCall(fromUid: String) = runOnUiThread {
        // An incoming direct call is taken only when idle; while matching or in a call it is
        // ignored without a reply.
        if (state == State.IDLE) {
            // The reply lets the caller's onRemoteReceived start its side as caller, while this
            // side starts at once as callee with its bound turnUser.
            signaling.sendReceived(fromUid)
            beginCall(fromUid, BindSuccessConnectedAction(this), BindSuccessEndedAction(this))
            actionButton.isEnabled = false
            startCall(fromUid, turnUser, false)
        }
    }

    override fun onRemoteReceived(fromUid: String) = runOnUiThread {
        // Only the peer this screen is already calling can start the caller side; a reply from any
        // other uid does nothing.
        if (state == State.CALL && fromUid == remoteUid) startCall(fromUid, turnUser, true)
    }

    override fun onRemoteOffer(fromUid: String, sdp: SessionDescription) = runOnUiThread { webrtc.handleOffer(sdp, fromUid) }

    override fun onRemoteAnswer(fromUid: String, sdp: SessionDescription) = runOnUiThread { webrtc.handleAnswer(sdp) }

    override fun onRemoteCandidate(fromUid: String, candidate: String, sdpMid: String, sdpMLineIndex: Int) =
        runOnUiThread { webrtc.addIceCandidate(candidate, sdpMid, sdpMLineIndex) }

    override fun onRemoteHangup(fromUid: String) = runOnUiThread { webrtc.onCallDisconnected?.invoke() }

    /**
     * A refused device ends the call exactly like a remote hang-up.
     */
    override fun onRemoteDeviceRefuse(fromUid: String) = onRemoteHangup(fromUid)

    /**
     * Errors go to chargeText rather than statusText, so the call status stays visible.
     */
    override fun onError(msg: String) = runOnUiThread { chargeText.text = msg }
}
