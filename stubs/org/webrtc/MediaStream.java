// Stand-in for WebRTC for Android's MediaStream; only named by the observer's callbacks.
package org.webrtc;

public class MediaStream {}
