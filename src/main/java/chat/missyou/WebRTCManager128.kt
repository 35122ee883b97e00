/*
 * Runs a one-to-one, audio-only WebRTC call, sends offers, answers and ICE candidates through a
 * SignalingClient, and raises the Opus average bitrate in each local SDP. A call starts with
 * initPeerConnection, which builds the connection and the local microphone track and, on the
 * caller side, starts the offer. The callee passes the received offer to handleOffer, which
 * creates the answer, and the caller passes that reply to handleAnswer. Both sides pass remote
 * candidates to addIceCandidate. The connection, track, source and remote uid are shared fields
 * that hangup or dispose clear, and the isDisposed flag makes that teardown run at most once per
 * call.
 */
package chat.missyou

import android.content.Context
import android.media.MediaRecorder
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
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Holds one call's state at a time; initPeerConnection assigns the fields for each call and
 * dispose clears them.
 */
class WebRTCManager128(private val context: Context, private val signaling: SignalingClient) {

    private val appContext = context.applicationContext
    /**
     * Guards dispose so its release steps run once; initPeerConnection resets it to false so the
     * same manager can run another call.
     */
    private val isDisposed = AtomicBoolean(false)

    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var isCaller = false
    /**
     * Target of offers, answers and hangup messages, which are skipped while it is null (before
     * the first call and after dispose); candidates instead use the remoteUid captured in
     * initPeerConnection.
     */
    private var currentRemoteUid: String? = null

    /**
     * Invoked when the ICE connection state reaches CONNECTED.
     */
    var onCallConnected: (() -> Unit)? = null
    /**
     * Invoked for each of DISCONNECTED, FAILED and CLOSED, so the end of one call can fire it more
     * than once.
     */
    var onCallDisconnected: (() -> Unit)? = null

    /**
     * Created on first use in initPeerConnection and then shared by every later call on this
     * manager.
     */
    private val factory: PeerConnectionFactory by lazy {
        // The microphone is opened with the VOICE_COMMUNICATION source, which lets Android apply
        // its voice-call processing where the device offers it.
        val adm = JavaAudioDeviceModule.builder(appContext)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .createAudioDeviceModule()
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
    }

    // Sets the Opus maxaveragebitrate in the fmtp line, adding the line if it is missing
    private fun modifyOpusSdp(sdp: String, targetBitrate: Int): String {
        // Lines are split on LF only, so CRLF SDP keeps a trailing CR on each line; the fmtp
        // branch below preserves that CR.
        val lines = sdp.split("\n")
        var opusPayloadType: String? = null

        for (line in lines) {
            // The first rtpmap line naming opus/48000 gives the payload type; for example,
            // "a=rtpmap:111 opus/48000/2" yields "111".
            if (line.startsWith("a=rtpmap:") && line.contains("opus/48000")) {
                opusPayloadType = line.substringAfter("a=rtpmap:").substringBefore(" ")
                break
            }
        }

        // If the SDP has no Opus codec, it is returned unchanged.
        if (opusPayloadType == null) {
            Log.w("WebRTC", "Opus payload type not found in SDP")
            return sdp
        }

        val newLines = mutableListOf<String>()
        var foundFmtp = false

        for (line in lines) {
            // For example, "a=fmtp:111 minptime=10;useinbandfec=1" becomes "a=fmtp:111
            // minptime=10;useinbandfec=1;maxaveragebitrate=128000", while an existing
            // maxaveragebitrate=64000 is replaced in place instead.
            if (line.startsWith("a=fmtp:$opusPayloadType")) {
                foundFmtp = true
                val params = line.substringAfter("a=fmtp:$opusPayloadType ")
                val newParams = if (params.contains("maxaveragebitrate")) {
                    // Only the digits after the key are replaced, so the other parameters keep
                    // their order.
                    params.replace(Regex("maxaveragebitrate=\\d+"), "maxaveragebitrate=$targetBitrate")
                } else {
                    // Keep a trailing CR at the end of the line, not before the appended parameter
                    val lineEnd = if (params.endsWith("\r")) "\r" else ""
                    "${params.removeSuffix("\r")};maxaveragebitrate=$targetBitrate$lineEnd"
                }
                newLines.add("a=fmtp:$opusPayloadType $newParams")
            } else {
                newLines.add(line)
            }
        }

        // If Opus has no fmtp line, one is inserted right after its rtpmap line so the bitrate
        // still applies.
        if (!foundFmtp) {
            val modifiedLines = mutableListOf<String>()
            for (line in newLines) {
                modifiedLines.add(line)
                if (line.startsWith("a=rtpmap:$opusPayloadType")) {
                    modifiedLines.add("a=fmtp:$opusPayloadType maxaveragebitrate=$targetBitrate")
                }
            }
            // Joining with LF restores the original separators, because the CRs stayed on their
            // lines.
            return modifiedLines.joinToString("\n")
        }

        return newLines.joinToString("\n")
    }

    /**
     * turnUser serves as both the TURN username and the password, and remoteUid is captured by the
     * observer as the destination for local candidates.
     */
    fun initPeerConnection(turnUser: String, isCaller: Boolean, remoteUid: String) {
        // Re-arms dispose for this call.
        isDisposed.set(false)
        this.isCaller = isCaller
        this.currentRemoteUid = remoteUid

        // Six STUN and six TURN entries, all on port 3478, are offered; ICE gathers candidates
        // from every entry and picks a working pair.
        val iceServers = listOf(
            // STUN servers
            PeerConnection.IceServer.builder("stun:us.callhost.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("stun:de.callhost.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("stun:sg.callhost.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("stun:jp.callhost.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("stun:au.callhost.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("stun:in.callhost.example:3478").createIceServer(),
            // TURN servers
            PeerConnection.IceServer.builder("turn:us.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer(),
            PeerConnection.IceServer.builder("turn:de.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer(),
            PeerConnection.IceServer.builder("turn:sg.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer(),
            PeerConnection.IceServer.builder("turn:jp.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer(),
            PeerConnection.IceServer.builder("turn:au.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer(),
            PeerConnection.IceServer.builder("turn:in.callhost.example:3478")
                .setUsername(turnUser).setPassword(turnUser).createIceServer()
        )

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        val observer = object : PeerConnection.Observer {
            // Each locally gathered candidate goes straight to the remoteUid given to
            // initPeerConnection, with no batching and no wait for the remote description.
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate?.let {
                    signaling.sendCandidate(remoteUid, it.sdp, it.sdpMid, it.sdpMLineIndex)
                }
            }
            // Only the ICE connection state drives the two callbacks; the other observer events
            // below are ignored.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED -> onCallConnected?.invoke()
                    PeerConnection.IceConnectionState.DISCONNECTED,
                    PeerConnection.IceConnectionState.FAILED,
                    PeerConnection.IceConnectionState.CLOSED -> onCallDisconnected?.invoke()
                    else -> {}
                }
            }
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: DataChannel?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
            override fun onTrack(transceiver: RtpTransceiver?) {
                val track = transceiver?.receiver?.track()
                val isAudio = track is AudioTrack
            }
            override fun onRenegotiationNeeded() {}
        }

        // createPeerConnection can return null, and in that case every later use of peerConnection
        // does nothing because of the safe calls.
        peerConnection = factory.createPeerConnection(rtcConfig, observer)

        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("audio_track", audioSource)
        // The track is added before any offer or answer is created, so the local SDP carries an
        // audio section to send.
        peerConnection?.addTrack(audioTrack)

        // Only the caller creates an offer; the callee waits for handleOffer.
        if (isCaller) {
            createOffer()
        }
    }

    /**
     * On the caller side, this creates an offer, rewrites its Opus bitrate to 128000 bits per
     * second, sets it as the local description and then sends it. The offer is sent only after
     * setLocalDescription succeeds, so the remote side never gets SDP that this side failed to
     * apply.
     */
    private fun createOffer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    // The rewritten SDP, not the library's original, is both applied locally and
                    // sent, so both ends hold the same text.
                    val modifiedSdp = modifyOpusSdp(it.description, 128000)
                    val newSdp = SessionDescription(it.type, modifiedSdp)
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            currentRemoteUid?.let { uid -> signaling.sendOffer(uid, newSdp) }
                        }
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onSetFailure(error: String?) { Log.e("WebRTC", "setLocalDescription failed: $error") }
                        override fun onCreateFailure(error: String?) {}
                    }, newSdp)
                }
            }
            override fun onCreateFailure(error: String?) { Log.e("WebRTC", "createOffer failed: $error") }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /**
     * Callee counterpart of createOffer, reached only from handleOffer after the remote offer is
     * set, because an answer needs a remote offer to answer.
     */
    private fun createAnswer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        peerConnection?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    val modifiedSdp = modifyOpusSdp(it.description, 128000)
                    val newSdp = SessionDescription(it.type, modifiedSdp)
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            currentRemoteUid?.let { uid -> signaling.sendAnswer(uid, newSdp) }
                        }
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onSetFailure(error: String?) { Log.e("WebRTC", "setLocalDescription failed: $error") }
                        override fun onCreateFailure(error: String?) {}
                    }, newSdp)
                }
            }
            override fun onCreateFailure(error: String?) { Log.e("WebRTC", "createAnswer failed: $error") }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /**
     * fromUid is not used; the answer goes to the uid given to initPeerConnection.
     */
    fun handleOffer(sdp: SessionDescription, fromUid: String) {
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() { createAnswer() }
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { Log.e("WebRTC", "setRemoteDescription failed: $error") }
        }, sdp)
    }

    /**
     * Completes the caller's negotiation; failures here are ignored without logging.
     */
    fun handleAnswer(sdp: SessionDescription) {
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {}
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }, sdp)
    }

    /**
     * Candidates that arrive before initPeerConnection are dropped, because peerConnection is
     * still null.
     */
    fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        peerConnection?.addIceCandidate(iceCandidate)
    }

    /**
     * The hangup message is sent before local teardown, because dispose clears the uid it needs.
     */
    fun hangup() {
        currentRemoteUid?.let { signaling.hangup(it) }
        dispose()
    }

    fun dispose() {
        // Repeated calls return here, so nothing is released twice until initPeerConnection resets
        // the flag.
        if (isDisposed.getAndSet(true)) return

        // The connection is closed and disposed before the track and source are disposed, and the
        // track is disposed before the source it was created from.
        peerConnection?.close()
        // close stops the connection and dispose frees its native resources; the field is then
        // nulled so later offers, answers and candidates do nothing.
        peerConnection?.dispose()
        peerConnection = null

        audioTrack?.dispose()
        audioTrack = null

        audioSource?.dispose()
        audioSource = null

        // Clearing the uid stops any further offer, answer or hangup from being sent for this
        // call.
        currentRemoteUid = null
    }
}
