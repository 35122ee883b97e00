// Stand-in for WebRTC for Android's DataChannel; only named by the observer's callbacks.
package org.webrtc;

public class DataChannel {}
