/*
 * Keeps one client's REGISTER session, INVITE session and a fallback session, and passes each
 * incoming SIP message to the first of them that accepts it. A repeating alarm broadcast triggers
 * a registration refresh, which runs only when the network is up. Finished or failed requests end
 * the registration or the call, and the outcome is turned into client states through
 * agent.setState. finalize undoes the constructor by cancelling the alarm and unregistering the
 * receiver.
 */
package com.welrarel.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welrarel.net2.Actions;
import com.welrarel.net2.NetworkUtils;
import com.welrarel.net2.PowerLock;
import com.welrarel.net2.SipMessage;
import com.welrarel.sip.SipClient.ClientState;

/**
 * Class handling and maintaining a user agent
 * Mainly handles the switching of session from Registration
 * to Invite, including call hangup
 * <p/>
 * Registers a BroadcastReceiver for the registration refresh alarm.
 *
 * @see SipSession
 */
public final class SipUserAgent implements CallEventHandler {
    public SipSession inviteDialog;
    public SipClient agent;
    SipSession registration;
    private SipSession fallbackDialog;
    private short attemptCount = 0;
    short cseq = 0;
    PowerLock powerLock;
    String tag = "";
    /**
     * Passed by SipService as the id of the REGISTER SipSession.
     */
    int dialogCount;
    /**
     * Handle the receiver for sip register action.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Actions.sipRegister)) {
                // The lock is held for the whole refresh. Exceptions are swallowed so that the
                // release below is still reached.
                powerLock.acquire();
                try {
                    if (registration != null) {
                        if (agent != null) {
                            ConnectivityManager connMgr = (ConnectivityManager) agent.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Without a network this tick is skipped. The alarm repeats, so the
                            // next tick tries again.
                            if (NetworkUtils.isNetworkAvailable(connMgr)) {
                                registration.startRegistration();
                            }
                        }
                    }
                } catch (Exception myE) {
                }
                powerLock.release();
            }
        }
    };

    public SipUserAgent(SipClient sipClient) {
        agent = sipClient;
        dialogCount = 0;
        // With a null client no receiver is registered and powerLock stays null.
        if (agent != null) {
            agent.context.registerReceiver(alarmReceiver, new IntentFilter(Actions.sipRegister));
            this.powerLock = new PowerLock(this.agent.context);
        }
    }

    /**
     * Cancels the refresh alarm and unregisters the receiver
     */
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        cancelRefresh();
        if (agent != null) {
            try {
                // unregisterReceiver throws if the receiver is no longer registered, so a repeated
                // cleanup is absorbed here.
                agent.context.unregisterReceiver(alarmReceiver);
            } catch (Exception e) {
            }
        }
    }

    private void handleRegisterError(int statusCode) {
        if (registration != null) {
            registration.stop();
        }
        registration = null;
        // 403 becomes STATE_FORBIDDEN with code 0. Any other code, such as 408, becomes
        // STATE_UNREGISTERED carrying that code.
        if (statusCode == 403) {
            onStateChange(ClientState.STATE_FORBIDDEN, 0);
        } else {
            onStateChange(ClientState.STATE_UNREGISTERED, statusCode);
        }
        cancelRefresh();
    }

    /**
     * Cancels the registration refresh alarm
     */
    final void cancelRefresh() {
        if (agent != null) {
            Intent intent = new Intent(Actions.sipRegister);
            // The action, request code 0 and flags match the alarm SipService sets, so this
            // PendingIntent finds that alarm and cancel removes it.
            PendingIntent sender = PendingIntent.getBroadcast(agent.context, 0, intent, 0);
            AlarmManager am = (AlarmManager) agent.context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    /**
     * @param statusCode The status code of response, given by Server
     */
    public final void endCall(int statusCode) {
        // With no call in progress, no CALL_END state is reported.
        if (inviteDialog == null) {
            return;
        }
        if (inviteDialog != null) {
            try {
                inviteDialog.stop();
            } catch (Exception e) {
            }
            inviteDialog = null;
        }
        // CALL_END is sent first, then the state the client falls back to, and only then is the
        // media stopped. For example, a call ended with 486 while still registered reports
        // CALL_END/486 and then REGISTERED/0.
        onStateChange(ClientState.STATE_CALL_END, statusCode);
        onStateChange(registration != null ? ClientState.STATE_REGISTERED : ClientState.STATE_UNREGISTERED, 0);
        agent.callSession.stop();
    }

    /**
     * Notify that state change has occurred
     * Convenience method for
     * SipClient.setState
     */
    @Override
    public final void onStateChange(ClientState stateChange, int statusCode) {
        agent.setState(stateChange, statusCode);
    }

    /**
     * Sessions are tried in a fixed order: registration, then invite, then fallback. A message
     * counts as handled by the first session whose handleMessage does not throw. If none accepts
     * it, the caller gets an exception.
     */
    public final void processMessage(SipMessage sipMessage) throws Exception {
        boolean processed = false;
        if (registration != null) {
            try {
                registration.handleMessage(sipMessage);
                processed = true;
            } catch (Exception e) {
            }
        }
        if (processed == false && inviteDialog != null) {
            try {
                inviteDialog.handleMessage(sipMessage);
                processed = true;
            } catch (Exception e) {
            }
        }
        if (processed == false && fallbackDialog != null) {
            try {
                fallbackDialog.handleMessage(sipMessage);
                processed = true;
            } catch (Exception ex) {
            }
        }
        if (processed == false)
            throw new Exception("Not processed by UAC");
    }

    /**
     * Ends the registration or the call the finished request belonged to.
     */
    @Override
    public final void onRequestSuccess(String sipMethod, int statusCode) {
        // A finished REGISTER goes through handleRegisterError with status 0 and ends as
        // STATE_UNREGISTERED/0. A finished INVITE ends the call with 0. Other methods are ignored.
        if (sipMethod.equals("REGISTER")) {
            handleRegisterError(0);
        } else if (sipMethod.equals("INVITE")) {
            endCall(0);
        }
    }

    /**
     * Triggers when SIP request has failed; ends the registration
     * or the call with the given status code.
     */
    @Override
    public final void onRequestFailed(String sipMethod, int statusCode) {
        // A failed request is handled the same way as a finished one but keeps the server's code.
        // For example, REGISTER 403 gives STATE_FORBIDDEN, and INVITE 486 gives CALL_END/486.
        if (sipMethod.equals("REGISTER")) {
            handleRegisterError(statusCode);
        } else if (sipMethod.equals("INVITE")) {
            endCall(statusCode);
        }
    }
}
