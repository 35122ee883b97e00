/*
 * Runs one audio-only WebRTC call. initPeerConnection switches the device to call audio, builds
 * the ICE server list and a peer connection with a local microphone track, and on the caller side
 * sends an offer through SignalingClient. The other side passes that offer to handleOffer, which
 * answers; handleAnswer and addIceCandidate take in the peer's replies, and local candidates go
 * out from the observer. ICE state changes drive onCallConnected, onCallDisconnected and up to
 * three ICE restarts, while an optional main-thread loop reads stats every five seconds to set the
 * sender bitrate. dispose, also reached through hangup, restores audio settings and frees the
 * native objects, and a later initPeerConnection makes the instance usable again.
 */
package chat.missyou

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

class WebRTCManager(
    private val context: Context,
    internal val signaling: SignalingClient
) {
    /**
     * Every AudioManager and audio device module call below goes through the application context,
     * not the context passed in.
     */
    private val appContext = context.applicationContext
    private var peerConnection: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /**
     * RTP sender returned by addTrack; setAudioBitrate edits its first encoding, and while it is
     * null, which is before init and after dispose, bitrate changes do nothing.
     */
    private var audioSender: RtpSender? = null
    private var isCaller = false
    private var isMuted = false
    /**
     * Peer that offers, answers and hangups are sent to. Null means no live call, which makes an
     * ICE failure end the call instead of restarting it.
     */
    private var currentRemoteUid: String? = null

    /**
     * dispose uses getAndSet so its cleanup runs once per call; initPeerConnection sets it back to
     * false.
     */
    private val isDisposed = AtomicBoolean(false)

    var onCallConnected: (() -> Unit)? = null
    var onCallDisconnected: (() -> Unit)? = null

    /**
     * Built on first use and kept for the life of this instance, so later calls reuse it. The
     * device module records from the microphone and turns off the hardware echo canceler and noise
     * suppressor.
     */
    private val factory: PeerConnectionFactory by lazy {
        val audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
            .setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .createAudioDeviceModule()

        PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
    }

    /**
     * Set by initPeerConnection; an empty value means no TURN servers are configured.
     */
    private var turnUser: String = ""

    fun toggleMute() {
        isMuted = !isMuted
        setMute(isMuted)
    }

    /**
     * The track is disabled rather than removed, so the sender stays in place. Before a track
     * exists only the flag is stored.
     */
    fun setMute(mute: Boolean) {
        isMuted = mute
        audioTrack?.setEnabled(!isMuted)
    }

    fun isMuted(): Boolean = isMuted

    // 自适应码率：根据丢包率自动调整 Opus 编码比特率
    private var lastPacketsSent: Long = 0
    /**
     * Totals from the previous stats poll, reset to 0 by startAdaptiveBitrate so that the first
     * interval is counted from zero.
     */
    private var lastPacketsLost: Long = 0
    private var adaptiveEnabled = false
    /**
     * Changes only after setParameters succeeds, so a failed change is tried again on the next
     * poll.
     */
    private var currentBitrateKbps = 128
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 5000 ms while enabled. getStats answers asynchronously, so analyzeStats
     * runs when the report arrives, not inside run.
     */
    private val adaptiveRunnable = object : Runnable {
        override fun run() {
            if (adaptiveEnabled && !isDisposed.get()) {
                peerConnection?.getStats { report -> analyzeStats(report) }
                if (adaptiveEnabled) mainHandler.postDelayed(this, 5000)
            }
        }
    }

    private fun analyzeStats(report: RTCStatsReport) {
        var packetsSent = 0L
        var packetsLost = 0L

        // Packets sent come from the outbound-rtp entry; the loss that the peer reports back stands
        // in the remote-inbound-rtp entry. A count whose entry is missing stays 0.
        for (stats in report.statsMap.values) {
            if (stats.type == "outbound-rtp" && stats.members.containsKey("packetsSent")) {
                packetsSent = (stats.members["packetsSent"] as? Number)?.toLong() ?: 0
            }
            if (stats.type == "remote-inbound-rtp" && stats.members.containsKey("packetsLost")) {
                packetsLost = (stats.members["packetsLost"] as? Number)?.toLong() ?: 0
            }
        }

        // Loss rate over the last interval, e.g. previous 1000 sent and 10 lost, now 1500 and 30:
        // diffSent 500, diffLost 20, rate 0.04, which selects 96 kbps. A diffSent of 0 or less
        // gives rate 0 and so 128 kbps.
        val diffSent = packetsSent - lastPacketsSent
        val diffLost = packetsLost - lastPacketsLost
        val lossRate = if (diffSent > 0) diffLost.toDouble() / diffSent else 0.0

        // Today's totals become the baseline for the next poll, whether or not the bitrate
        // changes.
        lastPacketsSent = packetsSent
        lastPacketsLost = packetsLost

        // 根据丢包率自适应码率：
        // < 2%  → 128kbps（理想网络）
        // < 5%  → 96kbps（良好网络）
        // < 10% → 64kbps（一般网络）
        // < 20% → 48kbps（差网络）
        // >= 20% → 32kbps（极差网络，维持通话）
        val targetBitrate = when {
            lossRate < 0.02 -> 128
            lossRate < 0.05 -> 96
            lossRate < 0.10 -> 64
            lossRate < 0.20 -> 48
            else -> 32
        }

        // setParameters is called only when the target differs from the last applied value.
        if (targetBitrate != currentBitrateKbps) {
            setAudioBitrate(targetBitrate)
        }
    }

    /**
     * Calling it again while running does nothing. It starts at 128 kbps and posts the first poll
     * at once.
     */
    fun startAdaptiveBitrate() {
        if (adaptiveEnabled) return
        adaptiveEnabled = true
        lastPacketsSent = 0
        lastPacketsLost = 0
        setAudioBitrate(128)
        mainHandler.post(adaptiveRunnable)
    }

    /**
     * Removes the pending poll; the loop also ends because run checks adaptiveEnabled before
     * reposting.
     */
    fun stopAdaptiveBitrate() {
        if (!adaptiveEnabled) return
        adaptiveEnabled = false
        mainHandler.removeCallbacks(adaptiveRunnable)
    }

    // 在 Opus 的 fmtp 行中写入 maxaveragebitrate，没有 fmtp 行时在 rtpmap 后补一行
    private fun modifyOpusSdp(sdp: String, targetBitrate: Int): String {
        // Callers pass 128000, which lands in the fmtp line as given; the Opus maxaveragebitrate
        // parameter counts bits per second.
        val lines = sdp.split("\n")
        var opusPayloadType: String? = null
        for (line in lines) {
            // The payload type is the token after "a=rtpmap:", e.g. "a=rtpmap:111 opus/48000/2"
            // gives "111". SDP with no Opus line comes back unchanged.
            if (line.startsWith("a=rtpmap:") && line.contains("opus/48000")) {
                opusPayloadType = line.substringAfter("a=rtpmap:").substringBefore(" ")
                break
            }
        }
        if (opusPayloadType == null) return sdp

        val newLines = mutableListOf<String>()
        var fmtpFound = false
        for (line in lines) {
            // Example: "a=fmtp:111 minptime=10;useinbandfec=1" becomes "a=fmtp:111
            // minptime=10;useinbandfec=1;maxaveragebitrate=128000"; an existing maxaveragebitrate
            // value is replaced in place instead.
            if (line.startsWith("a=fmtp:$opusPayloadType")) {
                val paramsPart = line.substringAfter("a=fmtp:$opusPayloadType ")
                fmtpFound = true
                val newParams = if (paramsPart.contains("maxaveragebitrate")) {
                    paramsPart.replace(Regex("maxaveragebitrate=\\d+"), "maxaveragebitrate=$targetBitrate")
                } else {
                    "$paramsPart;maxaveragebitrate=$targetBitrate"
                }
                newLines.add("a=fmtp:$opusPayloadType $newParams")
            } else {
                newLines.add(line)
            }
        }

        // With no fmtp line for Opus, a new one holding only maxaveragebitrate goes right after
        // the Opus rtpmap line.
        if (!fmtpFound) {
            val withFmtp = mutableListOf<String>()
            for (line in newLines) {
                withFmtp.add(line)
                if (line.startsWith("a=rtpmap:$opusPayloadType")) {
                    withFmtp.add("a=fmtp:$opusPayloadType maxaveragebitrate=$targetBitrate")
                }
            }
            return withFmtp.joinToString("\n")
        }
        return newLines.joinToString("\n")
    }

    /**
     * Caps the value at 128 kbps and writes it in bits per second to the first encoding, e.g. 64
     * becomes 64000. Without a sender or an encoding nothing changes; exceptions are printed and
     * swallowed.
     */
    fun setAudioBitrate(bitrateKbps: Int) {
        // 不超过 128kbps
        val maxBitrate = 128
        val actualBitrate = if (bitrateKbps > maxBitrate) maxBitrate else bitrateKbps

        audioSender?.let { sender ->
            try {
                val params = sender.getParameters()
                val encoding = params.encodings.firstOrNull()
                encoding?.let { enc ->
                    enc.maxBitrateBps = actualBitrate * 1000
                    sender.setParameters(params)
                    currentBitrateKbps = actualBitrate
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends a new offer with the IceRestart constraint, using the same SDP change and send flow as
     * createOffer. The counter resets when ICE reaches CONNECTED.
     */
    private fun attemptIceRestart() {
        if (isDisposed.get() || currentRemoteUid == null) return

        // Attempts 0, 1 and 2 each restart; once three have been used, the next failure ends the
        // call through onCallDisconnected.
        if (iceRestartAttempts >= MAX_ICE_RESTART_ATTEMPTS) {
            onCallDisconnected?.invoke()
            return
        }
        iceRestartAttempts++

        val pc = peerConnection ?: return
        val sdpConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let { offer ->
                    val modifiedSdp = modifyOpusSdp(offer.description, 128000)
                    val modifiedOffer = SessionDescription(offer.type, modifiedSdp)
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            currentRemoteUid?.let { signaling.sendOffer(it, modifiedOffer) }
                        }
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetFailure(error: String?) {}
                        override fun onCreateFailure(error: String?) {}
                    }, modifiedOffer)
                }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, sdpConstraints)
    }

    /**
     * Routes audio to the earpiece in communication mode, turns Bluetooth SCO off and takes
     * exclusive transient focus, then resets the per-call state and builds the connection. Only
     * the caller sends an offer; the callee waits for handleOffer.
     */
    fun initPeerConnection(turnUser: String, isCaller: Boolean, remoteUid: String) {
        val amInit = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            amInit.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        amInit.isSpeakerphoneOn = false
        try {
            amInit.stopBluetoothSco()
            amInit.isBluetoothScoOn = false
        } catch (e: Exception) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            amInit.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )
        }
        // Per-call state is reset before the connection exists, so the observer sees a live call
        // from its first event.
        isDisposed.set(false)
        this.isCaller = isCaller
        this.currentRemoteUid = remoteUid
        this.turnUser = turnUser
        this.iceRestartAttempts = 0

        // STUN is always listed; TURN over UDP/TCP and TURNS are added only when turnUser is not
        // empty.
        val iceServers = mutableListOf<PeerConnection.IceServer>()

        val stunServer = PeerConnection.IceServer.builder("stun:voice.example:3478")
            .createIceServer()
        iceServers.add(stunServer)

        // 仅在提供 TURN 凭证时使用 TURN 服务器
        if (turnUser.isNotEmpty()) {
            val turnServer = PeerConnection.IceServer.builder("turn:voice.example:3478")
                .setUsername(turnUser)
                .setPassword(turnUser)
                .createIceServer()
            iceServers.add(turnServer)

            val turnsServer = PeerConnection.IceServer.builder("turns:voice.example:5349")
                .setUsername(turnUser)
                .setPassword(turnUser)
                .createIceServer()
            iceServers.add(turnsServer)
        }

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)

        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}

            // CONNECTED clears the restart count; DISCONNECTED and FAILED restart ICE while a call
            // is live, and otherwise end it.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        iceRestartAttempts = 0
                        onCallConnected?.invoke()
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED,
                    PeerConnection.IceConnectionState.FAILED -> {
                        if (isDisposed.get() || currentRemoteUid == null) {
                            onCallDisconnected?.invoke()
                        } else {
                            attemptIceRestart()
                        }
                    }
                    PeerConnection.IceConnectionState.CLOSED -> {
                        onCallDisconnected?.invoke()
                    }
                    else -> {}
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

            // Candidates go to the remoteUid argument of this init call, not to currentRemoteUid.
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate?.let { ice ->
                    signaling.sendCandidate(remoteUid, ice.sdp, ice.sdpMid, ice.sdpMLineIndex)
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {}

            override fun onAddStream(stream: MediaStream?) {}

            override fun onRemoveStream(stream: MediaStream?) {}

            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream?>?) {}

            override fun onDataChannel(channel: DataChannel?) {}

            override fun onRenegotiationNeeded() {}

            override fun onTrack(transceiver: RtpTransceiver?) {
                transceiver?.receiver?.track()?.let { track ->
                    if (track is AudioTrack) {
                    }
                }
            }
        }

        // A null result is reported at once, and no track or offer is created.
        peerConnection = factory.createPeerConnection(rtcConfig, observer)

        // peerConnection 为 null 说明 WebRTC factory 或 RTCConfiguration 无效，立即通知外层该调用已无效
        if (peerConnection == null) {
            onCallDisconnected?.invoke()
            return
        }

        // 创建音频轨道
        val audioConstraints = MediaConstraints()
        audioSource = factory.createAudioSource(audioConstraints)
        audioTrack = factory.createAudioTrack("audio_track", audioSource)

        // The returned sender is kept so setAudioBitrate can change its encoding later.
        audioSender = peerConnection?.addTrack(audioTrack)

        if (isCaller) createOffer()
    }

    /**
     * Creates the offer, rewrites its Opus line, sets it as local description and sends it only
     * after that succeeds. Any failure in this chain is ignored, so no offer goes out.
     */
    private fun createOffer() {
        val pc = peerConnection ?: return

        val sdpConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }

        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let { offer ->
                    val modifiedSdp = modifyOpusSdp(offer.description, 128000)
                    val modifiedOffer = SessionDescription(offer.type, modifiedSdp)
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            currentRemoteUid?.let { signaling.sendOffer(it, modifiedOffer) }
                        }
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetFailure(error: String?) {}
                        override fun onCreateFailure(error: String?) {}
                    }, modifiedOffer)
                }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, sdpConstraints)
    }

    /**
     * Called only from handleOffer after the remote offer is set. The answer follows the same
     * rewrite, set and send steps as the offer.
     */
    private fun createAnswer() {
        val pc = peerConnection ?: return

        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }

        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let { answer ->
                    val modifiedSdp = modifyOpusSdp(answer.description, 128000)
                    val modifiedAnswer = SessionDescription(answer.type, modifiedSdp)
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            currentRemoteUid?.let { signaling.sendAnswer(it, modifiedAnswer) }
                        }
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetFailure(error: String?) {}
                        override fun onCreateFailure(error: String?) {}
                    }, modifiedAnswer)
                }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /**
     * An offer that arrives before initPeerConnection or after dispose is dropped, since there is
     * no connection.
     */
    fun handleOffer(sdp: SessionDescription, fromUid: String) {
        val pc = peerConnection ?: return

        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                createAnswer()
            }
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetFailure(error: String?) { Log.e("WebRTC", "setRemoteDescription failed: $error") }
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }

    /**
     * Completes negotiation on the caller side; a failure to set the answer is ignored.
     */
    fun handleAnswer(sdp: SessionDescription) {
        val pc = peerConnection ?: return

        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {}
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetFailure(error: String?) {}
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }

    /**
     * Candidates that arrive with no connection are dropped, not queued.
     */
    fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        peerConnection?.addIceCandidate(iceCandidate)
    }

    /**
     * The peer is told first, because dispose clears currentRemoteUid.
     */
    fun hangup() {
        currentRemoteUid?.let { signaling.hangup(it) }
        dispose()
    }

    /**
     * Per-call count of ICE restarts, checked against MAX_ICE_RESTART_ATTEMPTS in
     * attemptIceRestart.
     */
    private var iceRestartAttempts = 0
    private val MAX_ICE_RESTART_ATTEMPTS = 3

    fun dispose() {
        if (isDisposed.getAndSet(true)) return

        // 恢复 AudioManager 到默认模式
        try {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Puts the audio mode, speaker, SCO and focus back; any exception here is swallowed so
            // the native cleanup below still runs.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            am.isBluetoothScoOn = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                am.abandonAudioFocus(null)
            }
        } catch (_: Exception) {}

        isMuted = false
        // The stats loop stops before the connection is closed, so no later poll reaches it.
        stopAdaptiveBitrate()
        // The connection is closed and disposed before its track and source are disposed. The
        // sender belongs to the connection, so it is only dropped here and not disposed.
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null
        audioSender = null
        // With the peer cleared, any later ICE failure reports a disconnect instead of restarting.
        currentRemoteUid = null
        iceRestartAttempts = 0
    }
}
