package com.welrarel.sip;

import android.content.Context;

import com.welrarel.auth.AuthManager;
import com.welrarel.client.PacketSink;
import com.welrarel.config.AppSettings;
import com.welrarel.config.SenderState;
import com.welrarel.listener.EventListener;
import com.welrarel.net2.ConnectivityHelper;
import com.welrarel.net2.SipMessage;
import com.welrarel.net2.SipUtils;
import com.welrarel.transport.CallTransport;
import com.welrarel.transport.ControlTransport;
import com.welrarel.transport.DatagramTransport;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * The SIP client of one registration: sends SIP text through the proxy's control transport,
 * hands what comes back to the user agent (an incoming INVITE to the incoming call agent) and
 * reports its state to the listener.
 */
public final class SipClient implements PacketSink {

    /**
     * The steps of the client's and the service's life.
     */
    public enum ClientState {
        STATE_AUTHENTICATING, STATE_AUTH_ERROR, STATE_NO_NETWORK, STATE_NETWORK_ERROR, STATE_CONNECTING,
        STATE_REGISTERING, STATE_REGISTERED, STATE_UNREGISTERED, STATE_FORBIDDEN, STATE_INVITING,
        STATE_RINGING, STATE_CONNECTED, STATE_INCOMING, STATE_CALL_END, STATE_SIP_ERROR
    }

    private static final int SIP_PORT = 5060;

    public Context context;
    public CallSession callSession;
    public SipUserAgent userAgent;
    public IncomingCallAgent incomingAgent;
    public ControlTransport transport;
    CallTransport callTransport;
    public EventListener listener;
    public ClientState state = ClientState.STATE_UNREGISTERED;
    /** The media transport was started for the current call. */
    public boolean rtpStarted;

    /**
     * The plain client, with the user name and password stored in the settings.
     */
    public SipClient(Context context, EventListener listener, AuthManager authManager) throws Exception {
        AppSettings settings = AppSettings.getInstance();
        init(context, listener, settings.getUsername(), settings.getPassword(), new Random().nextInt(0xffff));
    }

    /**
     * The client of a server-provided account, running under the given session value.
     */
    public SipClient(Context context, SipAccount account, EventListener listener, AuthManager authManager,
            SenderState credentials, int sessionId) throws Exception {
        init(context, listener, account.userName, account.password, sessionId);
    }

    private void init(Context context, EventListener listener, String user, String password, int sessionId)
            throws Exception {
        this.context = context;
        this.listener = listener;
        String host = AppSettings.getInstance().getProxyHost();
        SipMessageBuilder builder = new SipMessageBuilder(host, "Dialer/" + SipUtils.getAppVersionName(context),
                localAddress(host), SIP_PORT, user, password);
        callSession = new CallSession(builder, user);
        ConnectivityHelper connectivity = new ConnectivityHelper(context);
        transport = new ControlTransport(this, 3600, connectivity, DatagramTransport.openStream(sessionId, 1));
        callTransport = new CallTransport(callSession, connectivity, DatagramTransport.openStream(sessionId, 2));
        callSession.transport = callTransport;
        userAgent = new SipUserAgent(this);
        incomingAgent = new IncomingCallAgent(this);
        transport.start();
    }

    /**
     * The address this device uses toward the host.
     */
    private static String localAddress(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), SIP_PORT);
            return socket.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * The account name the balance request is made for.
     */
    public static String getClientTag() {
        return AppSettings.getInstance().getUsername();
    }

    public final void sendText(String text) {
        sendData(text.getBytes(), 1);
    }

    public final void sendData(byte[] data, int type) {
        try {
            transport.send(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setState(ClientState state, int statusCode) {
        this.state = state;
        if (listener != null) {
            listener.onStateChange(state, statusCode);
        }
    }

    /**
     * Starts the media transport for the call being placed.
     */
    public final void startCall() {
        if (!rtpStarted && callTransport != null) {
            callTransport.start();
            rtpStarted = true;
        }
    }

    /**
     * Tells the proxy the call's media path is in use (an empty keep-alive frame).
     */
    public final void sendKeepAlive() {
        try {
            callTransport.send(new byte[0], 6);
        } catch (Exception e) {
        }
    }

    /**
     * Ends the dialogs and closes the transports.
     */
    @Override
    public final void finalize() throws Throwable {
        if (userAgent.registration != null) {
            userAgent.registration.stop();
        }
        if (userAgent.inviteDialog != null) {
            userAgent.inviteDialog.stop();
        }
        if (incomingAgent.inviteDialog != null) {
            incomingAgent.inviteDialog.stop();
        }
        callSession.stop();
        transport.close();
        callTransport.close();
        userAgent.finalize();
    }

    /**
     * SIP text from the proxy.
     */
    @Override
    public final void onSignal(byte[] data) {
        SipMessage message = new SipMessage(data, data.length);
        try {
            if (message.isSip && message.getHeader("sip-msg").equals("INVITE")
                    && SipUtils.isNullOrEmpty(message.getHeader("to-tag"))) {
                incomingAgent.onInvite(message);
                return;
            }
            try {
                userAgent.processMessage(message);
            } catch (Exception e) {
                incomingAgent.processMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onShortPacket(byte[] data, int length) {
    }

    /**
     * The proxy's answer to the balance request, published as info.
     */
    @Override
    public final void onBalanceResponse(byte[] data, int length) {
        if (listener != null) {
            listener.onInfo(new String(data, 0, length).trim());
        }
    }
}
