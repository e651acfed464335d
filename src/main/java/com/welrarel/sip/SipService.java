package com.welrarel.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrarel.app.AppContext;
import com.welrarel.auth.AuthManager;
import com.welrarel.auth.AuthSession;
import com.welrarel.auth.ResponseParser;
import com.welrarel.auth.StatusMessages;
import com.welrarel.config.AccountInfo;
import com.welrarel.config.AppSettings;
import com.welrarel.config.SenderState;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.errors.AuthException;
import com.welrarel.errors.StatusException;
import com.welrarel.event.ServerInfo;
import com.welrarel.listener.AuthListener;
import com.welrarel.listener.EventListener;
import com.welrarel.media.MediaSession;
import com.welrarel.net.MediaStream;
import com.welrarel.net2.Actions;
import com.welrarel.net2.IdGenerator;
import com.welrarel.net2.NetworkUtils;
import com.welrarel.net2.SipMessage;
import com.welrarel.net2.SipUtils;
import com.welrarel.sip.SipClient.ClientState;

import org.greenrobot.eventbus.EventBus;

import java.util.Random;
import java.util.Timer;

/**
 * Service to handle authentication and registration operations of the dialer
 *
 * @see Service
 */
public abstract class SipService extends Service implements AuthListener, EventListener {
    /**
     * Offline generation runs at most this many times in a row. Each restart, network recovery or
     * service creation sets authRetries back to 0 and allows it again.
     */
    private static final int AUTH_RETRY_COUNT_MIN = 4;
    /**
     * local binder handler
     *
     * @see com.welrarel.sip.SipService.LocalBinder
     */
    private IBinder mBinder;
    /**
     * sip authentication client
     *
     * @see AuthManager
     */
    private AuthManager authClient;
    /**
     * SIP credentials account
     *
     * @see AccountInfo
     */
    private AccountInfo account;
    /**
     * sip client instance
     *
     * @see SipClient
     */
    public SipClient callAgent;
    /**
     * singleton instance handling all the settings options
     *
     * @see AppSettings
     */
    private AppSettings settings;
    /**
     * Date time at which registered sip client instance.
     */
    private long registeredAt = -1;
    /**
     * Current {@link ClientState} of application that
     * denotes its step in whole lifecycle
     */
    private ClientState state = ClientState.STATE_AUTHENTICATING;
    /**
     * set once the balance request has been sent for the current registration
     */
    private boolean balanceSent;
    /**
     * flag indicating call is in progress
     */
    private boolean callConnected;
    /**
     * reconnect attempts, reset on registration
     */
    private int reconnectCount = 0;
    /**
     * Current network state of device
     */
    public boolean networkUp;
    /**
     * flag to specify whether to use the sip account retrieved from the server
     */
    private boolean useAccount = true;
    /**
     * Sip account credentials provided by {@link AuthManager}
     *
     * @see SenderState
     */
    private SenderState credentials;
    /**
     * Cleared at the start of every registration attempt.
     */
    private String lastMessage = "";

    /**
     * last {@link SipSession} callId (registration)
     */
    private String lastCallId = "";
    private int retryLimit = 1;
    /**
     * auth retries completed
     */
    private int authRetries;
    /**
     * Handler to handle processing of retry authentication threads
     */
    private Handler handler;
    /**
     * Re-runs authentication with useStored true. It is posted ten seconds after each offline
     * request and removed once onStartCommand handles a response.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            startAuthentication(true);
        }
    };
    private SharedPreferences authPrefs;
    /**
     * {@link BroadcastReceiver} for {@link ConnectivityManager#CONNECTIVITY_ACTION} that
     * updates the client on network changes.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        private String lastAction = "";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
                // The network flag is set before any re-authentication, because
                // startAuthentication stops at STATE_NO_NETWORK while networkUp is false.
                if (NetworkUtils.isNetworkAvailable(connMgr)) {
                    // network available.
                    // The sticky "up" delivered on registering is what onCreate already assumed.
                    if (isInitialStickyBroadcast()) return;
                    networkUp = true;
                    if (callConnected) {
                        // Call is connected so restart the session for the current client.
                        if (authClient != null) {
                            // During a call, the existing auth session is restarted on the current
                            // client so the call's client is kept. The state is then forced back
                            // to STATE_CONNECTED.
                            authClient.startSession(callAgent);
                        } else {
                            // Without an auth client, the retry count is cleared so the offline
                            // path in startAuthentication can run again.
                            authRetries = 0;
                            startAuthentication(false);
                        }
                        if (callAgent != null) {
                            callAgent.setState(ClientState.STATE_CONNECTED, 0);
                        }
                    } else {
                        // No call: restart the session of the existing client,
                        // or authenticate again if there is none
                        if (authClient != null && callAgent != null) {
                            // With both clients present, the session resumes without
                            // re-registering. The current state is re-published and the client is
                            // marked registered.
                            authClient.startSession(callAgent);
                            onStateChange(getState(), 0);
                            if (callAgent != null) {
                                callAgent.setState(ClientState.STATE_REGISTERED, 0);
                            }
                        } else {
                            authRetries = 0;
                            startAuthentication(false);
                        }
                    }
                } else {
                    // While false, getState reports STATE_NO_NETWORK and startAuthentication does
                    // nothing beyond publishing that state.
                    networkUp = false;
                    // no network. Just inform client
                    if (authClient != null) {
                        authClient.stopSession();
                    }
                    onStateChange(ClientState.STATE_NO_NETWORK, 0);
                }
            }
        }
    };
    /**
     * {@link BroadcastReceiver} for {@link Actions#dialerCredentialChanged}, restarts authentication.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Actions.dialerCredentialChanged)) {
                // Restarts with useStored true, so the generator path blanks the stored
                // AUTH_STRING before producing a new one.
                restart(true);
            }
        }
    };

    /**
     * Service on create. Initialize all required objects, start authentication
     * and register the credential change receiver
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext myContext = (AppContext) getApplication();
        // Read before the first authentication, because startRegistration uses it to choose
        // between server-provided credentials and the plain client.
        useAccount = myContext.useAccount;
        authPrefs = getSharedPreferences("PREF_AUTH", MODE_PRIVATE);
        // Created on the main thread running onCreate, so retryTask also runs there.
        handler = new Handler();
        authRetries = 0;
        settings = AppSettings.getInstance();
        // Assumed up, so the first startAuthentication is not cut short with STATE_NO_NETWORK.
        networkUp = true;
        // Start authentication
        startAuthentication(false);
        registerReceiver(actionReceiver, new IntentFilter(Actions.dialerCredentialChanged));
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Clean-up operations.
     * <ul>
     * <li>AuthManager.stopSession()</li>
     * <li>SipClient.finalize()</li>
     * <li>receivers</li>
     * </ul>
     */
    @Override
    public void onDestroy() {
        if (authClient != null) {
            authClient.stopSession();
        }
        if (callAgent != null) {
            // finalize runs on a worker thread so teardown does not hold up onDestroy.
            new Thread() {
                public void run() {
                    try {
                        callAgent.finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }.start();
        }
        // Matches the two registerReceiver calls in onCreate.
        unregisterReceiver(actionReceiver);
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Basically an optional bound service, return is basically a Binder object
     * which helps in communicating with bound classes
     *
     * @see SipService.LocalBinder
     * @return {@link IBinder} objects for binding service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Lazy instantiate on an on-demand basis
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Handles the auth response passed in the start intent.
     *
     * @return {@link Service#START_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The intent can be null when the system restarts this sticky service.
            if (intent != null && intent.hasExtra("fbase_auth_response")) {
                String res = intent.getStringExtra("fbase_auth_response");
                if (TextUtils.isEmpty(res) == false) {
                    //discard if we already logged in
                    if (state == ClientState.STATE_AUTHENTICATING) {
                        try {
                            byte[] data = IdGenerator.decode(res);
                            // Without an auth client the decoded data is discarded and the pending
                            // retry stays scheduled.
                            if (authClient != null) {
                                String authString = authClient.decryptToString(data);
                                ResponseParser parser = ResponseParser.getInstance();
                                parser.parse(authString);
                                // The retry is removed first so the ten-second retryTask cannot
                                // authenticate again after this response has been accepted.
                                handler.removeCallbacks(retryTask);
                                new Thread() {
                                    public void run() {
                                        // Registration runs on its own thread, off the main thread
                                        // that delivers start commands.
                                        startRegistration();
                                    }
                                }.start();
                            }
                        } catch (StatusException e) {
                            // Parse failures also cancel the retry. The error is published, and
                            // onAuthError sets the auth-domain resolve flag.
                            handler.removeCallbacks(retryTask);
                            onAuthError(StatusMessages.messageOf(e.errorCode));
                            e.printStackTrace();
                        } catch (AuthException e) {
                            handler.removeCallbacks(retryTask);
                            onAuthError(StatusMessages.messageOf(e.code));
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Other failures are only logged; START_STICKY is returned in every case.
            e.printStackTrace();
        }
        return Service.START_STICKY;
    }

    /**
     * {@link AuthListener} implementation.
     * <br/>
     * Receives errors from {@link AuthManager} and
     * notifies client accordingly.
     *
     * @param message error message
     * @see AuthManager
     */
    @Override
    public final void onAuthError(String message) {
        if (EventBus.getDefault().hasSubscriberForEvent(ServerInfo.class)) {
            ServerInfo info = new ServerInfo();
            info.state = ClientState.STATE_AUTH_ERROR;
            info.message = message;
            EventBus.getDefault().post(info);
        }
        // Set even when no subscriber receives the error event.
        settings.setAuthDomainResolve(true);
    }

    /**
     * {@link AuthListener} implementation.
     * <br/>
     * {@link AuthManager} triggers this method
     * once collected account information from server.
     * <p>
     * SIP account information is retrieved and the client registers.
     * </p>
     */
    @Override
    public final void startRegistration() {
        lastMessage = "";
        SipAccount authCredentials = settings.toAuthCredentials();
        // Invalid stored credentials leave the current client and state untouched, and nothing is
        // published.
        if (authCredentials.isValid()) {
            // The auth session is stopped before a new SIP client is built. With useAccount it is
            // restarted on that client further down.
            authClient.stopSession();
            onStateChange(ClientState.STATE_CONNECTING, 0);
            // Both credentials and their sender are required. A null at either step publishes
            // STATE_NETWORK_ERROR and returns before the old client is finalized.
            if (useAccount) {
                credentials = authClient.config.getCredentials();
                if (credentials == null) {
                    // Possible network errors
                    onStateChange(ClientState.STATE_NETWORK_ERROR, 0);
                    return;
                }
                account = credentials.sender;
                if (account == null) {
                    // Possible network errors
                    onStateChange(ClientState.STATE_NETWORK_ERROR, 0);
                    return;
                }
            }
            if (callAgent != null) {
                try {
                    // The previous client is finalized on this thread before it is replaced.
                    callAgent.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            try {
                if (useAccount) {
                    callAgent = new SipClient(getApplicationContext(), authCredentials,
                                              this, authClient, credentials, credentials.checker.value);
                    authClient.startSession(callAgent);
                } else {
                    callAgent = new SipClient(getApplicationContext(), this, authClient);
                }
                SipClient client = callAgent;
                // The state is assigned directly and then passed through setState so listeners
                // hear STATE_REGISTERING.
                client.state = ClientState.STATE_REGISTERING;
                client.setState(client.state, 0);
                try {
                    SipUserAgent userAgent = client.userAgent;
                    // A registration session is created once per user agent; later calls only
                    // resend REGISTER on the existing one.
                    if (userAgent.registration == null) {
                        if (userAgent.registration != null) {
                            throw new Exception("A SIP Dialog already exists");
                        }
                        userAgent.registration = new SipSession(userAgent.agent, "REGISTER", userAgent,
                                userAgent.agent.callSession.profile.address, userAgent.dialogCount);
                        if (userAgent.registration != null) {
                            // cancelRefresh builds the same broadcast with request code 0, so it
                            // removes any earlier alarm before this one is set.
                            userAgent.cancelRefresh();
                            // refresh the registration through a repeating alarm
                            long interval = userAgent.registration.expires * 1000;
                            if (userAgent.agent != null) {
                                AlarmManager am = (AlarmManager) userAgent.agent.context
                                        .getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(Actions.sipRegister);
                                PendingIntent sender = PendingIntent.getBroadcast(userAgent.agent.context, 0, intent, 0);
                                // RTC alarms do not wake the device. The receiver in SipUserAgent
                                // holds a PowerLock while it refreshes.
                                am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, sender);
                            }
                            // Advanced once for each newly created registration session.
                            userAgent.cseq++;
                        }
                    }
                    if (userAgent.registration != null) {
                        userAgent.registration.startRegistration();
                    }
                } catch (Exception e) {
                    // Any failure while setting up registration leaves the client
                    // STATE_UNREGISTERED and notifies its listener.
                    client.state = ClientState.STATE_UNREGISTERED;
                    if (client.listener != null) {
                        client.listener.onStateChange(client.state, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Core client event callback implementation. Triggers
     * when ever there is a change in client lifecycle
     *
     * @see EventListener
     * @see SipClient
     */
    @Override
    public final void onStateChange(ClientState state, int event) {
        // While authenticating, UNREGISTERED events are dropped so the teardown of an old client
        // cannot overwrite the authenticating state.
        if (this.state == ClientState.STATE_AUTHENTICATING) {
            /**
             * ignore unregistered notifications while authenticating
             */
            if (state == ClientState.STATE_UNREGISTERED) {
                return;
            }
        } else if (state == ClientState.STATE_CONNECTING || state == ClientState.STATE_UNREGISTERED) {
            // Connecting or unregistering clears the flag, so the next STATE_REGISTERED sends a
            // fresh balance request.
            balanceSent = false;
        }
        this.state = state;
        if (state == ClientState.STATE_REGISTERED) {
            registeredAt = System.currentTimeMillis();
            reconnectCount = 0;
            // The balance request goes out once per registration. Repeated STATE_REGISTERED events
            // skip it until balanceSent is cleared again.
            if (balanceSent == false) {
                if (callAgent != null) {
                    // send the balance request, padded with a random number of '#'
                    SipClient client = callAgent;
                    AppSettings appSettings = AppSettings.getInstance();
                    StringBuilder builder = new StringBuilder();
                    builder.append("*Balance|");
                    // Reloaded from preferences every time; the value is -1 when "OC" has never
                    // been stored.
                    appSettings.storedCount = appSettings.prefs.getInt("OC", -1);
                    builder.append(appSettings.storedCount);
                    builder.append("|");
                    builder.append(SipClient.getClientTag());
                    builder.append("|");
                    builder.append(appSettings.getBalanceField());
                    builder.append("|");
                    builder.append(SipClient.getClientTag());
                    builder.append("|");
                    builder.append(appSettings.getBalanceExtra());
                    builder.append("#");
                    // Adds 5 to 24 more '#' characters. With the terminator, the message ends in 6
                    // to 25 of them.
                    int padding = new Random().nextInt(20) + 5;
                    for (int count = 0; count < padding; count++) {
                        builder.append('#');
                    }
                    client.sendData(builder.toString().getBytes(), 8);
                }
            }
            balanceSent = true;
        } else if (state == ClientState.STATE_CONNECTED) {
            // Clearing balanceSent here means the return to STATE_REGISTERED after the call sends
            // the balance request again.
            callConnected = true;
            balanceSent = false;
        } else if (state == ClientState.STATE_CALL_END) {
            callConnected = false;
            balanceSent = false;
            if (callAgent != null && callAgent.transport != null) {
                // A per-call transport is stopped at call end. handleCall starts the transport
                // only when it is not per call.
                if (AppContext.isTransportPerCall()) {
                    callAgent.transport.stop();
                }
            }
        }
        // Every accepted state change is published, with the event code in its code field.
        if (EventBus.getDefault().hasSubscriberForEvent(ServerInfo.class)) {
            ServerInfo info = new ServerInfo();
            info.state = state;
            info.code = event;
            info.message = "";
            EventBus.getDefault().post(info);
        }
    }


    /**
     * {@link EventListener} implementation on warning
     */
    @Override
    public final void onWarning(String warning) {
        if (EventBus.getDefault().hasSubscriberForEvent(ServerInfo.class)) {
            ServerInfo info = new ServerInfo();
            info.state = ClientState.STATE_INCOMING;
            info.warning = warning;
            EventBus.getDefault().post(info);
        }
    }


    /**
     * {@link EventListener} implementation on information
     */
    @Override
    public final void onInfo(String info) {
        if (EventBus.getDefault().hasSubscriberForEvent(ServerInfo.class)) {
            ServerInfo event = new ServerInfo();
            event.info = info;
            EventBus.getDefault().post(event);
        }
        // The info string is kept as the last call id after it has been published.
        lastCallId = info;
    }

    /**
     * Sends a message; used to deliver the offline auth request
     */
    public abstract void onMessage(String message, String from);

    /**
     * {@link EventListener} implementation on SIP error
     *
     * @see EventBus
     */
    @Override
    public final void onError(String error) {
        if (EventBus.getDefault().hasSubscriberForEvent(ServerInfo.class)) {
            ServerInfo info = new ServerInfo();
            info.state = ClientState.STATE_SIP_ERROR;
            info.message = error;
            EventBus.getDefault().post(info);
        }
    }

    /**
     * Answers an incoming call or starts an outgoing one, and
     * starts the transport if it is not restarted per call.
     *
     * @param pick   true to answer an incoming call, false to dial
     * @param number number to call
     * @return false if there is no client
     * @see SipClient
     * @see #state
     */
    public final synchronized boolean handleCall(boolean pick, String number) {
        // With no client nothing happens and false is returned. Otherwise the result is true even
        // when the current state lets no action run.
        if (callAgent == null) {
            return false;
        }
        if (pick) {
            SipClient client = callAgent;
            // Answering acts only in STATE_INCOMING; in any other state it falls through to the
            // transport start.
            if (client.state == ClientState.STATE_INCOMING) {
                IncomingCallAgent incoming = client.incomingAgent;
                ClientState nextState;
                if (incoming.inviteDialog == null) {
                    nextState = ClientState.STATE_REGISTERED;
                } else {
                    SipSession dialog = incoming.inviteDialog;
                    SipMessage invite = incoming.inviteMessage;
                    int rtpPort = incoming.agent.callSession.localRtpPort;
                    // A localRtpPort of -1 rejects the call with a 480 built from the INVITE's own
                    // headers. The dialog's to-tag is added when present, and send failures are
                    // ignored.
                    if (rtpPort == -1) {
                        // media could not be set up, reject the call
                        try {
                            SipClient dialogClient = dialog.agent;
                            String toTag = dialog.remoteTag;
                            StringBuilder builder = new StringBuilder();
                            builder.append("SIP/2.0 480 Temporarily Unavailable");
                            builder.append("\r\n");
                            builder.append("Via: " + invite.getHeader("Via"));
                            builder.append("\r\n");
                            builder.append("From: " + invite.getHeader("From"));
                            builder.append("\r\n");
                            builder.append("To: " + invite.getHeader("To"));
                            if (!SipUtils.isNullOrEmpty(toTag)) {
                                builder.append(";tag=" + toTag);
                            }
                            dialogClient.sendText(builder.append("\r\n").append("Call-ID: " + invite.getHeader("Call-ID"))
                                    .append("\r\n").append("CSeq: " + invite.getHeader("CSeq")).append("\r\n")
                                    .append("Content-Length: 0").append("\r\n").append("\r\n").toString());
                        } catch (Exception e) {
                        }
                        dialog.cancelTimer();
                        dialog.listener.onRequestSuccess(dialog.method, 0);
                        Toast.makeText(dialog.agent.context, "Failed to initialized media", Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.retryTask.cancel();
                        dialog.cancelTimer();
                        // The attempt count is reset so answer retransmissions are counted from
                        // zero.
                        dialog.retries = 0;
                        dialog.timer = new Timer(dialog.method.equals("INVITE") ? "Invite thread" : "Register thread");
                        // ResponseTask runs at once and then every 2000 ms until the dialog timer
                        // is cancelled.
                        dialog.timer.schedule(dialog.new OkResponseTask(invite, rtpPort), 0L, 2000L);
                    }
                    // Both INVITE branches pass STATE_CONNECTED on. After a 480 the call has
                    // already ended, so the incoming agent drops it.
                    nextState = ClientState.STATE_CONNECTED;
                }
                incoming.onStateChange(nextState, 0);
            }
        } else {
            SipClient client = callAgent;
            // Reset before every dial attempt.
            client.rtpStarted = false;
            if (client.state == ClientState.STATE_REGISTERED) {
                try {
                    SipUserAgent userAgent = client.userAgent;
                    // Only one outgoing dialog may exist at a time. If one does, the exception
                    // leaves the client in STATE_REGISTERED.
                    if (userAgent.inviteDialog != null) {
                        throw new Exception("A SIP Dialog already exists");
                    }
                    userAgent.onStateChange(ClientState.STATE_INVITING, 0);
                    // Outgoing dialog ids fall in the range 30000 to 59999.
                    int dialogId = (int) (Math.random() * 30000.0) + 30000;
                    userAgent.inviteDialog = new SipSession(userAgent.agent, "INVITE", userAgent, number, dialogId);
                    userAgent.tag = number;
                    userAgent.inviteDialog.startInvite();
                } catch (Exception e) {
                    client.state = ClientState.STATE_REGISTERED;
                }
            }
            // Runs whatever the client state is.
            client.startCall();
        }
        if (callAgent.transport != null) {
            // A shared transport is started on every call; a per-call transport is instead stopped
            // by onStateChange at call end.
            if (AppContext.isTransportPerCall() == false) {
                callAgent.transport.start();
            }
        }
        return true;
    }


    /**
     * @return the Current {@link #state} of application
     */
    public final ClientState getState() {
        // Network loss masks the stored state without changing it, so the earlier state shows
        // again once the network is back.
        if (!networkUp) {
            return ClientState.STATE_NO_NETWORK;
        }
        return state;
    }

    /**
     * sets the value of HOLD on the current media session.
     *
     * @param hold true to hold the call
     * @see MediaSession
     */
    public final void setHold(boolean hold) {
        if (callAgent != null) {
            if (callAgent.callSession.rtpSession != null) {
                try {
                    MediaSession session = callAgent.callSession.rtpSession;
                    session.holding = hold;
                    MediaStream stream = session.stream;
                    // holdCounter parity carries the hold state: odd means held, even means not.
                    // It advances only on a real change, so 0 goes to 1 on hold, stays 1 on a
                    // second hold, and goes to 2 on resume.
                    if (hold && stream.holdCounter % 2 == 0) {
                        stream.holdCounter++;
                    } else if (!hold && stream.holdCounter % 2 != 0) {
                        stream.holdCounter++;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * handles restart of SIP session.
     * <br/>
     * resets the retry count and starts authentication again
     */
    public final void restart(boolean force) {
        authRetries = 0;
        startAuthentication(force);
    }

    /**
     * stops the running client service
     */
    public final void stop() {
        if (authClient != null) {
            authClient.stopSession();
            // With the listener cleared, a running authentication thread returns quietly after
            // parsing instead of calling back.
            authClient.listener = null;
        }
        if (callAgent != null) {
            try {
                callAgent.finalize();
            } catch (Throwable e) {
            }
        }
        stopSelf();
    }

    /**
     * Starts authentication thread which, checks for internet and
     * starts AuthManager to perform authentication
     */
    private void startAuthentication(boolean useStored) {
        // Cleared so a balance request is sent after the next registration.
        balanceSent = false;
        if (!networkUp) {
            onStateChange(ClientState.STATE_NO_NETWORK, 0);
            return;
        }
        final SipAccount authCredentials = settings.toAuthCredentials();
        // Invalid stored credentials end the attempt without publishing any state.
        if (authCredentials.isValid() == false)
            return;
        onStateChange(ClientState.STATE_AUTHENTICATING, 0);
        // Status 318, 319 or 320 from the last attempt selects offline generation while retries
        // remain. Any other status, or four used offline attempts, takes the generator path.
        if ((AppContext.lastStatus == 318
            || AppContext.lastStatus == 320
            || AppContext.lastStatus == 319)
            && authRetries < AUTH_RETRY_COUNT_MIN) {
            //perform offline generation, retried up to AUTH_RETRY_COUNT_MIN times
            handler.removeCallbacks(retryTask);
            if (authClient != null) {
                authClient.stopSession();
                // The old manager's listener is cleared before it is dropped so it cannot call
                // back into this service.
                authClient.listener = null;
                authClient = null;
            }
            authClient = new AuthManager(SipService.this, SipService.this);
            // The encoded request is handed to onMessage, with the offline count as the second
            // argument.
            onMessage(IdGenerator.encode(authClient.buildAuthRequest()),
                      AppSettings.getInstance().getOfflineCount());
            IdGenerator.encode(authClient.buildAuthRequest());
            authRetries++;
            // If no response is handled within 10 s, retryTask repeats this attempt with useStored
            // true. After the fourth attempt the generator path is used.
            handler.postDelayed(retryTask, 10000L);
        } else {
            handler.removeCallbacks(retryTask);
            onStateChange(ClientState.STATE_AUTH_ERROR, -1);
            // Generation runs on a worker thread, so this method returns at once.
            new Thread() {
                @Override
                public void run() {
                    if (authClient != null) {
                        authClient.stopSession();
                        authClient.listener = null;
                        authClient = null;
                    }
                    // Only numeric user names go through generation; any other name ends here with
                    // nothing further published.
                    if (authCredentials != null && authCredentials.isNumericUser()) {
                        if (callAgent != null) {
                            try {
                                callAgent.finalize();
                            } catch (Throwable e) {

                            }
                            callAgent = null;
                        }
                        if (authClient == null) {
                            authClient = new AuthManager(SipService.this, SipService.this);
                        }
                        AuthManager manager = authClient;
                        // useStored blanks the stored AUTH_STRING before generating, so an older
                        // value is not left behind if generation fails.
                        if (useStored) {
                            manager.prefs.edit().putString("AUTH_STRING", "").commit();
                        }
                        try {
                            AuthSession generator = manager.authSession;
                            generator.selectKeyIndex();
                            long[] params = generator.collectDeviceInfo();
                            String response = null;
                            // up to five attempts, each with its own attempt index
                            for (int attempt = 0; attempt < 5; attempt++) {
                                response = AudioInterface.a(generator.currentKey, (int) params[0], (int) params[1],
                                        (int) params[2], (int) params[3], (int) params[4], params[5], attempt);
                                if (!TextUtils.isEmpty(response)) {
                                    String[] resolvers = {"Google", "OpenDNS", "HARD CODE", "HARD CODE"};
                                    break;
                                }
                            }
                            byte[] data;
                            if (TextUtils.isEmpty(response)) {
                                data = null;
                            } else {
                                data = response.getBytes();
                            }
                            if (data != null) {
                                // A non-empty response is stored under AUTH_STRING before it is
                                // parsed.
                                manager.prefs.edit().putString("AUTH_STRING", new String(data)).commit();
                            }
                            String authString = new String(data);
                            try {
                                ResponseParser parser = ResponseParser.getInstance();
                                parser.parse(new String(authString));
                                // If stop or a newer attempt has cleared the listener, the result
                                // is dropped.
                                if (manager.listener == null) {
                                    return;
                                }
                                // A nonzero parse status is reported as an auth error. Zero goes
                                // straight into registration on this thread.
                                if (parser.errorCode != 0) {
                                    manager.listener.onAuthError(StatusMessages.messageOf(parser.errorCode));
                                    return;
                                }
                                manager.listener.startRegistration();
                                return;
                            } catch (AuthException e) {
                                try {
                                    manager.listener.onAuthError(StatusMessages.messageOf(e.code));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return;
                            } catch (StatusException e) {
                                try {
                                    manager.listener.onAuthError(StatusMessages.messageOf(e.errorCode));
                                } catch (Exception ex) {
                                }
                                return;
                            } catch (NullPointerException e) {
                                // reported as a generic failure below
                            }
                        } catch (Exception e) {
                            // Any other failure, an empty response included, is reported with
                            // status 9 when a listener is still set.
                            e.printStackTrace();
                            if (manager.listener != null) {
                                manager.listener.onAuthError(StatusMessages.messageOf(9));
                            }
                            return;
                        }
                        try {
                            // Reached only after a NullPointerException during parsing; the catch
                            // absorbs a listener that is null by now.
                            manager.listener.onAuthError(StatusMessages.messageOf(9));
                        } catch (Exception e) {
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * Local binder object
     *
     * @see Binder
     */
    public final class LocalBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }
}
