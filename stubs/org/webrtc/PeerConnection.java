// Stand-in for WebRTC for Android's PeerConnection: the native engine does not load on the JVM.
// It writes and keeps SDP, reports one local host candidate, and goes CONNECTED once the local and
// remote descriptions are set and a remote candidate was added; no audio flows.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  /**
   * WebRTC also has CHECKING and COMPLETED; here the state jumps from NEW straight to CONNECTED.
   */
  public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  /**
   * WebRTC also has GATHERING, and this stub never calls onIceGatheringChange.
   */
  public enum IceGatheringState { NEW, COMPLETE }

  public enum SignalingState { STABLE, CLOSED }

  private static final AtomicInteger nextPort = new AtomicInteger(50000);

  private final Observer observer;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private boolean remoteCandidateAdded;
  private IceConnectionState iceState = IceConnectionState.NEW;

  /** The transport's counters, which getStats reports; a test may set them to model loss. */
  public long packetsSent;
  public long packetsLost;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    // Calls back at once on the caller's thread and ignores the constraints; WebRTC answers later
    // on its signaling thread.
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(111)));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
      sdpObserver.onCreateFailure("no remote offer");
      return;
    }
    // The answer takes the payload type that the offer gave Opus.
    int payloadType = 111;
    for (String line : remoteDescription.description.split("\r?\n")) {
      if (line.startsWith("a=rtpmap:") && line.contains("opus/48000")) {
        payloadType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
      }
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(payloadType)));
  }

  private static String sdp(int payloadType) {
    return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF " + payloadType + "\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\n"
        + "a=rtpmap:" + payloadType + " opus/48000/2\r\n";
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (iceState == IceConnectionState.CLOSED) {
      sdpObserver.onSetFailure("closed");
      return;
    }
    localDescription = sdp;
    // A new offer (an ICE restart among them) waits for a new answer.
    if (sdp.type == SessionDescription.Type.OFFER) remoteDescription = null;
    sdpObserver.onSetSuccess();
    // One loopback host candidate, given synchronously; WebRTC gathers candidates on its own
    // threads afterwards.
    observer.onIceCandidate(new IceCandidate("0", 0,
        "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort.getAndIncrement() + " typ host"));
    connectWhenReady();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (iceState == IceConnectionState.CLOSED) {
      sdpObserver.onSetFailure("closed");
      return;
    }
    remoteDescription = sdp;
    sdpObserver.onSetSuccess();
    connectWhenReady();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (iceState == IceConnectionState.CLOSED) return false;
    // Accepted even before a remote description is set, which WebRTC refuses.
    remoteCandidateAdded = true;
    connectWhenReady();
    return true;
  }

  private void connectWhenReady() {
    if (localDescription != null && remoteDescription != null && remoteCandidateAdded) {
      setIceConnectionState(IceConnectionState.CONNECTED);
    }
  }

  /** Moves the ICE state and tells the observer; a test may call it to model a lost network. */
  public void setIceConnectionState(IceConnectionState state) {
    if (state == iceState || iceState == IceConnectionState.CLOSED) return;
    iceState = state;
    observer.onIceConnectionChange(state);
  }

  public RtpSender addTrack(AudioTrack track) {
    return new RtpSender();
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    // As in WebRTC, the loss stands in what the peer reports back, not in the outbound entry.
    callback.onStatsDelivered(new RTCStatsReport(Map.of(
        "RTCOutboundRTPAudioStream", new RTCStats("outbound-rtp", Map.of("packetsSent", packetsSent)),
        "RTCRemoteInboundRtpAudioStream", new RTCStats("remote-inbound-rtp", Map.of("packetsLost", packetsLost)))));
  }

  public void close() {
    setIceConnectionState(IceConnectionState.CLOSED);
  }

  /** Closes the connection and lets it go. */
  public void dispose() {
    close();
  }

  public static class IceServer {
    /**
     * The uri, username and password are dropped; WebRTC's IceServer keeps them.
     */
    public static Builder builder(String uri) {
      return new Builder();
    }

    public static class Builder {
      public Builder setUsername(String username) {
        return this;
      }

      public Builder setPassword(String password) {
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer();
      }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);

    void onIceConnectionChange(IceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

    void onTrack(RtpTransceiver transceiver);
  }
}
