package com.welrarel.sip;

import com.welrarel.client.PacketSink;
import com.welrarel.media.MediaSession;
import com.welrarel.transport.DatagramTransport;

/**
 * The media side of a client's call: the request builder the sessions write with and the RTP
 * session. After openSession, localRtpAddress and localRtpPort are where RTP is taken (the port
 * is -1 when media could not start). It receives what the call transport delivers.
 */
public final class CallSession implements PacketSink {

    /**
     * The registered identity; address is the user name.
     */
    public static final class Profile {
        public String address;
    }

    public SipMessageBuilder requestBuilder;
    public Profile profile = new Profile();
    public MediaSession rtpSession;
    public int localRtpPort = -1;
    public String localRtpAddress;
    /** The peer's SDP allows G.729 annex B. */
    public boolean annexB;
    /** The call transport RTP goes out on (frame type 2). */
    public DatagramTransport transport;

    public CallSession(SipMessageBuilder requestBuilder, String user) {
        this.requestBuilder = requestBuilder;
        profile.address = user;
    }

    /**
     * Opens the RTP session on the local address.
     */
    public final synchronized void openSession() {
        stop();
        try {
            rtpSession = new MediaSession(requestBuilder.localIp);
            localRtpAddress = rtpSession.address;
            localRtpPort = rtpSession.port;
        } catch (Exception e) {
            localRtpPort = -1;
        }
    }

    /**
     * The peer's RTP address from its SDP.
     */
    public final synchronized void setTarget(String ip, int port) {
        if (rtpSession != null) {
            rtpSession.remoteIp = ip;
            rtpSession.remotePort = port;
        }
    }

    /**
     * Starts the audio of the call (the RTP loop joins here).
     */
    public final synchronized void startStream() {
        if (rtpSession != null) {
            rtpSession.stream.start(transport);
        }
    }

    public final synchronized void stop() {
        if (rtpSession != null) {
            rtpSession.close();
            rtpSession = null;
        }
    }

    /**
     * Media from the call transport (the RTP loop takes it here).
     */
    @Override
    public final void onSignal(byte[] data) {
        MediaSession session = rtpSession;
        if (session != null) {
            session.stream.receive(data);
        }
    }

    @Override
    public final void onShortPacket(byte[] data, int length) {
    }

    @Override
    public final void onBalanceResponse(byte[] data, int length) {
    }
}
