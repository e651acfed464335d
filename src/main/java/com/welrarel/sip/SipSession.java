/*
 * Runs one SIP dialog on the client side: registering, placing a call, hanging up, and handling
 * the replies and in-dialog requests that belong to it. A request starts with sendRequest, which
 * raises the CSeq and opens a DialogKey transaction. A java.util.Timer task then sends or resends
 * the request every two seconds until a response handler cancels the timer or the task's retry
 * limit is reached. handleMessage checks each incoming message against the dialog and transaction
 * keys and stores any digest challenge. It then calls this object's SessionListener methods,
 * chiefly onError, which retries with credentials, reports failure, or acknowledges a call and
 * starts media. The timer tasks, the call thread and the callers all share the retries counter,
 * the timer field and the dialog fields.
 */
package com.welrarel.sip;

import com.welrarel.net.CodecSelector;
import com.welrarel.net2.IdGenerator;
import com.welrarel.net2.SipMessage;
import com.welrarel.net2.SipUtils;
import java.util.Timer;
import java.util.TimerTask;

public final class SipSession implements SessionListener {
  /**
   * Open client transaction, or null when none is open; sendRequest refuses a new one while it is
   * set unless the new request is a BYE.
   */
  public DialogKey transaction;
  /**
   * Registration lifetime in seconds; starts at 3600 and is replaced from the Expires value of a
   * 200 OK to REGISTER.
   */
  int expires;
  /**
   * The single retry timer; cancelTimer stops it and sets it to null, and each new request
   * schedules its task on a fresh Timer.
   */
  Timer timer;
  /**
   * Text of the ACK sent for a challenged INVITE; InviteRetryTask sends it again on even, non-zero
   * retry counts.
   */
  String lastMessage;
  /**
   * Counts calls to startRegistration and startInvite; onError compares it with
   * registerMaxAttempts to cap authenticated retries, and a successful REGISTER resets it to 0.
   */
  int attempts;
  /**
   * Sequence number of the current request; sendRequest raises it by one before each new
   * transaction.
   */
  public int cseq;
  public String method;
  /**
   * 0 until a challenge arrives, then DigestAuth.AuthType.WWW for a 401 or PROXY for a 407; passed
   * to the request builders with the other challenge fields.
   */
  public int authType;
  public String remoteUser;
  public String callId;
  public String remoteTag;
  public String localTag;
  public SipClient agent;
  public CallSession media;
  public CallEventHandler listener;
  /**
   * Digest challenge fields from the latest 401 or 407; a non-empty nonce makes the retry tasks
   * add an Authorization header.
   */
  public String nonce, realm, qop, opaque;
  /**
   * Retry limit for the INVITE, ACK, ringing and OK tasks.
   */
  private final int maxAttempts = 15;
  /**
   * Retry limit for REGISTER resends, and the cap on attempts that onError checks before retrying
   * with credentials.
   */
  private final int registerMaxAttempts = 4;
  /**
   * Delay between runs of every retry task.
   */
  private final int retryPeriodMs = 2000;
  private final int timeoutMs = 10000;
  private final int shortTimeoutMs = 5000;
  /**
   * Run counter shared by whichever retry task is scheduled; each start point sets it to 0 before
   * scheduling.
   */
  int retries;
  TimerTask retryTask;

  /**
   * Starts a new outgoing dialog with a fresh Call-ID and a fixed local tag; the remote tag stays
   * null until a response supplies a To tag.
   */
  public SipSession(SipClient agent, String method, CallEventHandler listener, String remoteUser, int cseq) {
    this.agent = agent;
    this.media = this.agent.callSession;
    this.callId =
        IdGenerator.newCallId();
    this.localTag = "4870e5ba-a991-4a92-897d-02754c8ae93e";
    this.cseq = cseq;
    this.method = method;
    this.listener = listener;
    this.attempts = 0;
    this.remoteTag = null;
    this.nonce = null;
    this.realm = null;
    this.qop = null;
    this.opaque = null;
    this.expires = 3600;
    this.authType = 0;
    this.remoteUser = remoteUser;
  }

  /**
   * Joins a dialog whose Call-ID and tags are already known.
   */
  public SipSession(SipClient agent, String method, CallEventHandler listener, String remoteUser, int cseq, String callId, String localTag, String remoteTag) {
    this.agent = agent;
    this.media = this.agent.callSession;
    this.callId = callId;
    this.localTag = localTag;
    this.cseq = cseq;
    this.method = method;
    this.listener = listener;
    this.attempts = 0;

    // A missing remote tag is replaced with a generated id, so the responses built by the ringing,
    // OK and NOTIFY code always carry a To tag.
    if (SipUtils.isNullOrEmpty(remoteTag))
      this.remoteTag = IdGenerator.nextId();
    else
      this.remoteTag = remoteTag;

    this.nonce = null;
    this.realm = null;
    this.qop = null;
    this.opaque = null;
    this.expires = 3600;
    this.authType = 0;
    this.remoteUser = remoteUser;
  }

  /**
   * sendRequest runs before any timer is created, so a second open transaction throws here and
   * nothing is scheduled.
   */
  public final void startRegistration() throws Exception {
    sendRequest("REGISTER");
    cancelTimer();
    retries = 0;
    timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
    // Zero initial delay: RegisterRetryTask builds and sends the first REGISTER at once, then
    // repeats every 2000 ms.
    timer.schedule(new RegisterRetryTask(), 0, retryPeriodMs);
    attempts++;
  }

  /**
   * The work runs on a new thread because opening the media session comes before the INVITE can be
   * built.
   */
  public final void startInvite() {
    new Thread() {
      @Override
      public void run() {
        media.openSession();
        // A port of -1 means media setup failed; the call is ended with 400 and no INVITE is sent.
        if (media.localRtpPort == -1) {
          try {
            throw new Exception("Media initialization failed");
          } catch (Exception e) {
            agent.userAgent.endCall(400);
            return;
          }
        }

        try {
          // Only opens the INVITE transaction; InviteRetryTask builds the message and reads
          // transaction.branch from the transaction opened here.
          sendRequest("INVITE");
        } catch (Exception e) {
          e.printStackTrace();
        }
        cancelTimer();
        retries = 0;
        attempts++;
        timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
        // Zero initial delay, so the first INVITE goes out at once, with the SDP taken from the
        // port opened above.
        timer.schedule(new InviteRetryTask(), 0, retryPeriodMs);
      }
    }.start();
  }

  /**
   * Only valid in a call session. The BYE is built from the current challenge fields, so when
   * onError calls this again after a 401 or 407, the BYE carries credentials.
   */
  public final void sendBye() throws Exception {
    if (!this.method.equals("INVITE"))
    {
      throw new Exception("No call in progress");
    }
    sendRequest("BYE");
    // The retry timer is set before the BYE goes out, so a quick 200 cancels it.
    timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
    timer.schedule(new ByeRetryTask(), retryPeriodMs, retryPeriodMs);
    // Uses the branch of the BYE transaction that sendRequest has just opened.
    agent.sendText(media.requestBuilder.buildBye(this.remoteUser, this.transaction.branch, this.localTag, this.remoteTag, this.cseq, this.callId, this.nonce, this.authType, this.realm, this.qop, this.opaque));
  }

  /**
   * Once this has run, sendRequest accepts any method again.
   */
  public final void clearTransaction() {
    cancelTimer();
    this.transaction = null;
  }

  @Override
  public void onStatusCode(int statusCode) {
    cancelTimer();
    if (statusCode == 180)
      listener.onStateChange(SipClient.ClientState.STATE_RINGING, 0);
  }

  @Override
  public void onComplete() {
    cancelTimer();
  }

  @Override
  public void onError(int statusCode, String transactionMethod) {
    this.cancelTimer();
    this.clearTransaction();
    // Example: the first startRegistration sets attempts to 1. A 401 then retries at 1, 2 and 3.
    // When the next 401 arrives with attempts at 4, it drops to the 4xx branch below.
    if ((statusCode == 401 || statusCode == 407) && attempts < registerMaxAttempts) {
      // Authentication challenge: repeat the request with credentials. A challenge after the
      // last attempt fails below, as the server refusing the credentials.
      this.remoteTag = null;
      if (statusCode == 403) {
        this.nonce = null;
        this.realm = null;
        this.qop = null;
        this.opaque = null;
      }
      // The method of the challenged transaction picks which request is sent again; exceptions
      // from the retry are ignored.
      if (transactionMethod.equals("REGISTER")) {
        try {
          this.startRegistration();
        } catch (Exception ex) {
        }
        return;
      }
      if (transactionMethod.equals("INVITE")) {
        try {
          this.startInvite();
        } catch (Exception ex) {
        }
        return;
      }
      if (transactionMethod.equals("BYE")) {
        try {
          this.sendBye();
        } catch (Exception ex) {
        }
      }
      return;
    }

    // handleMessage only passes 202 on when the reply's CSeq method is REFER; for an INVITE
    // transaction it only stops the timer.
    if (statusCode == 202 && transactionMethod.equals("INVITE")) {
      this.cancelTimer();
      return;
    }

    // Maps non-200 codes. 4xx is reported as a failure. 603 on REGISTER also reports forbidden
    // before the failure, and every 6xx is reported. 3xx and 5xx fall through to the failure
    // report. Codes below 300, such as 0 from AckResendTask or 202 for other methods, return
    // silently.
    if (statusCode != 200) {
      if (statusCode >= 400 && statusCode < 500) {
        // On REGISTER, any of these auth-related codes becomes the forbidden state plus a failure
        // reported as 403.
        if ((statusCode == 403) || (statusCode == 404) || (statusCode == 407) || (statusCode == 401)) {
          if (transactionMethod.equals("REGISTER")) {
            this.listener.onStateChange(SipClient.ClientState.STATE_FORBIDDEN, 0);
            this.listener.onRequestFailed(this.method, 403);
          } else
            this.listener.onRequestFailed(this.method, statusCode);
        }
        else {
          this.listener.onRequestFailed(this.method, statusCode);
        }
        return;
      }
      if (statusCode >= 600 && statusCode < 700) {
        if ((statusCode == 603) && transactionMethod.equals("REGISTER")) {
          this.listener.onStateChange(SipClient.ClientState.STATE_FORBIDDEN, 0);
        }
      } else if (statusCode < 300 || statusCode >= 600) {
        return;
      }
      this.listener.onRequestFailed(this.method, statusCode);
      return;
    }

    // On successful registration the challenge fields and remote tag are cleared, so the next
    // refresh starts without credentials. The registered state is only reported when no call state
    // is active, so a refresh during a call leaves the call state as it is.
    if (transactionMethod.equals("REGISTER")) {
      this.attempts = 0;
      if (this.agent.state != SipClient.ClientState.STATE_INVITING && this.agent.state != SipClient.ClientState.STATE_RINGING && this.agent.state != SipClient.ClientState.STATE_CONNECTED && this.agent.state != SipClient.ClientState.STATE_INCOMING)
        this.listener.onStateChange(SipClient.ClientState.STATE_REGISTERED, 0);
      this.nonce = null;
      this.realm = null;
      this.qop = null;
      this.opaque = null;
      this.remoteTag = null;
    }
    if ((this.method.equals("INVITE") && (transactionMethod.equals("BYE") || transactionMethod.equals("CANCEL")))) {
      this.listener.onStateChange(SipClient.ClientState.STATE_REGISTERED, 0);
    }
    // Code 1 marks a successful end: an UNREGISTER on a register session, or a BYE or CANCEL on a
    // call session.
    if ((this.method.equals("REGISTER") && transactionMethod.equals("UNREGISTER")) || (this.method.equals("INVITE") && (transactionMethod.equals("BYE") || transactionMethod.equals("CANCEL")))) {
      this.listener.onRequestSuccess(this.method, 1);
      return;
    }
    // A 200 to the INVITE is acknowledged and the call is marked connected.
    if ((this.method.equals("INVITE") && transactionMethod.equals("INVITE"))) {
      //Send an ACK and notify completion
      nonce=null;
      // sendRequest raises cseq for the ACK transaction, and the decrement restores the INVITE's
      // number. Example: INVITE at 5, ACK transaction at 6, back to 5. AckResendTask then resends
      // the ACK every 2000 ms.
      try {
        this.sendRequest("ACK");
        cancelTimer();
        this.retries = 0;
        this.cseq--;
        timer = new Timer((method.equals("INVITE")) ? "Invite thread" : "Register thread");
        timer.schedule(new AckResendTask(), 0, retryPeriodMs);
      } catch (Exception ex) {
      }
      // Runs even if opening or sending the ACK threw.
      listener.onStateChange(SipClient.ClientState.STATE_CONNECTED, 0);
      media.startStream();
    }
  }

  /**
   * Builds the dialog id this session expects and compares it with the message's. Requests use
   * callId:remote:local and responses use callId:local:remote. The remote tag is included only
   * when the message carries a To tag. Example: for Call-ID c, local L and remote R, a response
   * with a To tag must give c:L:R, and one without must give c:L:.
   */
  public final boolean isSameDialog(SipMessage message) {
    String to = message.getHeader("to-tag");
    boolean toTag = !SipUtils.isNullOrEmpty(to);
    String key = message.getDialogId(remoteTag != null);
    boolean isRequest = message.isSip;
    String built = (isRequest ? callId + ":" + (!toTag ? "" : remoteTag) + ":" + localTag : callId + ":" + localTag + ":" + (!toTag ? "" : remoteTag));
    if (key.equals(built)) return true;
    return false;
  }

  /**
   * Any message whose CSeq method is INVITE updates the contact used for later requests. The
   * contact URI is user@ip, or just the ip when the user part is empty.
   */
  public final void handleMessage(SipMessage message) throws Exception {
    if (message.getHeader("cseq-method").equals("INVITE")) {
      SipMessageBuilder requestBuilder = media.requestBuilder;
      String contactUser = message.getHeader("Contact-user");
      String contactIp = message.getHeader("Contact-ip");
      requestBuilder.contactUser = contactUser;
      requestBuilder.contactIp = contactIp;
      requestBuilder.contactUri = requestBuilder.contactUser.isEmpty() ? requestBuilder.contactIp : requestBuilder.contactUser + "@" + requestBuilder.contactIp;
    }

    boolean toTag     = false;
    String  actualTag = null;

    // A valid message for this session's own method makes its To tag the dialog's remote tag
    // before the dialog check, so the first response that sets the tag still matches.
    if (message.valid && message.getHeader("cseq-method").equals(this.method)) {
      this.remoteTag = message.getHeader("to-tag");
      actualTag      = this.remoteTag;
    }
    else if (!SipUtils.isNullOrEmpty(remoteTag) && !SipUtils.isNullOrEmpty(message.getHeader("to-tag"))) {
      actualTag = this.remoteTag;
    }
    String key = message.getDialogId(this.remoteTag != null);

    boolean isRequest = message.isSip;
    String built;
    if (actualTag != null) toTag = true;

    if (isRequest) built = this.callId + ":" + (!toTag             ? "" : this.remoteTag) + ":" + this.localTag;
    else           built = this.callId + ":" + this.localTag + ":" + (!toTag                ? "" : this.remoteTag);

    // A dialog mismatch propagates to the caller. Errors inside response handling below are only
    // printed.
    if (!key.equals(built)) {
      throw new Exception("Not the same dialog - " + this.method);
    }

    if (!message.isSip) {
      // Responses must belong to the open transaction: Call-ID, CSeq method, CSeq number and
      // branch joined with colons must equal the DialogKey's key.
      if (this.transaction == null) {
        throw new Exception("No transaction in progress in - " + this.method);
      }

      try {
        DialogKey d = this.transaction;
        if (d.terminated) {
          throw new Exception("Transaction ended");
        }
        String transactionKey = message.getHeaderValue("Call-ID") + ":" + message.getHeaderValue("cseq-method") + ":" + message.getHeaderValue("cseq-number") + ":" + message.getHeaderValue("branch");
        if (!transactionKey.equals(d.key)) {
          throw new Exception("Invalid transaction");
        }
        // A call-progress or 200 answer with SDP picks the codec by payload type 97, 18 or 0, and
        // leaves the selection unchanged for any other type. It then points the reset RTP session
        // at the remote address and starts the stream. A missing or non-numeric port throws
        // NumberFormatException, which the catch below prints, and handling of this response ends
        // there.
        if ((message.statusCode == 183 || message.statusCode == 180 || message.statusCode == 200) && d.method.equals("INVITE")) { // If call has started
          d.media.annexB = message.annexB;
          if (message.hasSdpBody()) {
            String rtpPayloadType = message.getHeader("rtp-payload-type");
            if (rtpPayloadType.equals("97")) {
              CodecSelector.select(97);
            } else if (rtpPayloadType.equals("18")) {
              CodecSelector.select(18);
            } else if (rtpPayloadType.equals("0")) {
              CodecSelector.select(0);
            }
            if (d.media != null && d.media.rtpSession != null) {
              d.media.rtpSession.reset();
              d.media.setTarget(message.getHeader("rtp-send-ip"), Integer.parseInt(message.getHeader("rtp-send-port")));
              if (d.agent != null) d.agent.sendKeepAlive();
              d.media.startStream();
            }
          }
        }

        // A challenged INVITE is acknowledged without credentials, and the ACK is kept in
        // lastMessage. A 401 without a WWW-Authenticate header becomes 403, so onError reports
        // failure instead of retrying.
        if ((message.statusCode == 407) || (message.statusCode == 401)) {
          if (d.method.equals("INVITE")) {
            String text = d.media.requestBuilder.buildAck(d.session.remoteUser, d.branch, d.session.localTag, d.session.remoteTag, d.session.cseq, d.session.callId, null, 0, null, null, null);
            d.agent.sendText(text);
            if (d.session != null)
              d.session.lastMessage = text;
          }
          d.session.nonce = message.getHeader("nonce");
          d.session.realm = message.getHeader("realm");
          d.session.qop = message.getHeader("qop");
          d.session.opaque = message.getHeader("opaque");
          if (message.statusCode == 401)
            if (message.getHeader("WWW-Authenticate").length() > 0)
              d.session.authType = DigestAuth.AuthType.WWW;
            else {
              message.statusCode = 403;   // no challenge header: treat as forbidden
            }
          else
            d.session.authType = DigestAuth.AuthType.PROXY;
          // Marks the transaction ended, so a repeat of this response on the same DialogKey is
          // rejected with "Transaction ended".
          d.terminated = true;
          d.listener.onError(message.statusCode, d.method);
        }
        else if (message.statusCode == 100) {
          d.listener.onComplete();
        }
        else if ((message.statusCode == 180) || (message.statusCode == 183)) {
          d.listener.onStatusCode(message.statusCode);
        }
        else if (message.statusCode == 202) {
          // Only a 202 for REFER is passed on; any other 202 changes nothing and the retry timer
          // keeps running.
          if (message.getHeader("cseq-method").trim().equals("REFER")) {
              d.listener.onError(message.statusCode, d.method);
              return;
          }
        }
        else if (message.statusCode == 200) {
          d.terminated = true;
          if (d.method.equals("REGISTER") && message.getHeader("cseq-method").equals("REGISTER")) {
            // Expiry falls back from Expires to Contact-expire to 60. Example: no Expires but
            // Contact-expire "300" gives 300; neither parseable gives 60.
            int expiresValue = 0;
            try {
              expiresValue = Integer.parseInt(message.getHeader("Expires"));
            } catch (Exception ex) {
              try {
                expiresValue = Integer.parseInt(message.getHeader("Contact-expire"));
              } catch (Exception ex2) {
                expiresValue = 60;
              }
            }
            d.session.expires = expiresValue;
          }
          // Sets the media target from the answer; onError then sends the ACK and starts the
          // stream.
          if (d.method.equals("INVITE") && message.getHeader("cseq-method").equals("INVITE")) {
            d.media.setTarget(message.getHeader("rtp-send-ip"), Integer.parseInt(message.getHeader("rtp-send-port")));
            if (d.agent != null)
              d.agent.sendKeepAlive();
          }

          if (d.method.equals("INVITE") && message.getHeader("cseq-method").equals("CANCEL")) {
            d.agent.sendText(d.media.requestBuilder.buildAck(d.session.remoteUser, d.branch, d.session.localTag, d.session.remoteTag, d.session.cseq, d.session.callId, null, 0, null, null, null));
          }

          d.listener.onError(message.statusCode, d.method);
        }
        else if (message.statusCode >= 300 && message.statusCode < 400) {
          d.listener.onError(message.statusCode, d.method);
        }
        else if (message.statusCode >= 400 && message.statusCode < 500) {
          if (d.method.equals("INVITE") && message.getHeader("cseq-method").equals("INVITE")) {
            d.agent.sendText(d.media.requestBuilder.buildAck(d.session.remoteUser, d.branch, d.session.localTag, d.session.remoteTag, d.session.cseq, d.session.callId, null, 0, null, null, null));
          }
          d.listener.onError(message.statusCode, d.method);
        }
        else if (message.statusCode >= 500 && message.statusCode < 600) {
          if (d.method.equals("INVITE") && message.getHeader("cseq-method").equals("INVITE")) {
            d.agent.sendText(d.media.requestBuilder.buildAck(d.session.remoteUser, d.branch, d.session.localTag, d.session.remoteTag, d.session.cseq, d.session.callId, null, 0, null, null, null));
          }
          d.listener.onError(message.statusCode, d.method);
        }
        else if (message.statusCode >= 600 && message.statusCode < 700) {
          if (d.method.equals("INVITE") && message.getHeader("cseq-method").equals("INVITE")) {
            d.agent.sendText(d.media.requestBuilder.buildAck(d.session.remoteUser, d.branch, d.session.localTag, d.session.remoteTag, d.session.cseq, d.session.callId, null, 0, null, null, null));
            }
          d.listener.onError(message.statusCode, d.method);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return;
    } else {

      // Incoming BYE and CANCEL are answered with buildFinalResponse, which echoes the request's
      // branch, tags and CSeq. The CSeq falls back to this session's own number when it cannot be
      // parsed.
      if (message.getHeader("sip-msg").equals("BYE")) {
        this.cancelTimer();
        this.clearTransaction();
        this.cancelTimer();
        String branch = message.getHeader("branch");
        int cseq = this.cseq;
        try {
          cseq = Integer.parseInt(message.getHeader("cseq-number"));
        } catch (Exception ex) {
        }
        String fromTag = message.getHeader("from-tag");
        String toTag1 = message.getHeader("to-tag");

        this.agent.sendText(this.media.requestBuilder.buildFinalResponse(this.remoteUser, message.getHeader("sip-msg"), branch, fromTag, toTag1, cseq, this.callId));
        this.listener.onRequestSuccess(this.method, 1);
        return;
      }

      if (message.getHeader("sip-msg").equals("CANCEL")) {
        this.cancelTimer();
        this.clearTransaction();
        this.cancelTimer();
        String branch = message.getHeader("branch");
        int cseq = this.cseq;
        try {
          cseq = Integer.parseInt(message.getHeader("cseq-number"));
        } catch (Exception ex) {
        }
        String fromTag = message.getHeader("from-tag");
        String toTag1 = message.getHeader("to-tag");

        this.agent.sendText(this.media.requestBuilder.buildFinalResponse(this.remoteUser, message.getHeader("sip-msg"), branch, fromTag, toTag1, cseq, this.callId));
        this.listener.onRequestSuccess(this.method, 1);
        return;
      }

      // NOTIFY gets a 200 OK built inline from its own headers, with the remote tag added to To
      // when one is set. Any other request is ignored.
      if (message.getHeader("sip-msg").equals("NOTIFY")) {
        this.cancelTimer();
        this.clearTransaction();

        String tag = this.remoteTag;
        StringBuilder response = new StringBuilder();
        response.append("SIP/2.0 200 OK");
        response.append("\r\n");
        response.append("Via: " + message.getHeader("Via"));
        response.append("\r\n");
        response.append("From: " + message.getHeader("From"));
        response.append("\r\n");
        response.append("To: " + message.getHeader("To"));
        if (!SipUtils.isNullOrEmpty(tag)) {
          response.append(";tag=" + tag);
        }
        this.agent.sendText(response.append("\r\n").append("Call-ID: " + message.getHeader("Call-ID")).append("\r\n")
            .append("CSeq: " + message.getHeader("CSeq")).append("\r\n").append("Content-Length: 0").append("\r\n")
            .append("\r\n").toString());
        return;
      }
    }
  }

  /**
   * Sends 180 Ringing on each run, echoing the request's headers and Contact. When retries exceeds
   * maxAttempts, on the sixteenth run from 0, it stops the timer, sends a timeout response and
   * reports outcome 2 to the listener.
   */
  final class RingingResponseTask extends TimerTask {
    SipMessage request;

    public RingingResponseTask(SipMessage request) {
      this.request = request;
    }

    @Override
    public void run() {
      String tag = remoteTag;
      StringBuilder response = new StringBuilder();
      response.append("SIP/2.0 180 Ringing");
      response.append("\r\n");
      response.append("Via: " + request.getHeader("Via"));
      response.append("\r\n");
      response.append("From: " + request.getHeader("From"));
      response.append("\r\n");
      response.append("To: " + request.getHeader("To"));
      if (!SipUtils.isNullOrEmpty(tag)) {
        response.append(";tag=" + tag);
      }
      agent.sendText(response.append("\r\n").append("Call-ID: " + request.getHeader("Call-ID")).append("\r\n")
          .append("CSeq: " + request.getHeader("CSeq")).append("\r\n").append("Contact: " + request.getHeader("contact")).append("\r\n")
          .append("Content-Length: 0").append("\r\n").append("\r\n").toString());
      retries++;
      if (retries > maxAttempts) {
        cancelTimer();
        clearTransaction();
        agent.sendText(SipMessageBuilder.buildTimeout(request, remoteTag));
        listener.onRequestSuccess(method, 2);
      }
    }
  }

  /**
   * Sends 200 OK on each run, with an SDP offer for the given RTP port on the RTP session's
   * address and a Contact built from the account and local address. Once retries passes
   * maxAttempts, the timer and transaction are cleared without notifying the listener.
   */
  final class OkResponseTask extends TimerTask {
    SipMessage request;
    int rtpPort;

    public OkResponseTask(SipMessage request, int rtpPort) {
      this.request = request;
      this.rtpPort = rtpPort;
    }

    @Override
    public void run() {
      SipMessageBuilder requestBuilder = media.requestBuilder;
      String address = media.rtpSession.address;
      String port = "" + rtpPort;
      String tag = remoteTag;
      StringBuilder response = new StringBuilder();
      String sdp = requestBuilder.buildSdp(address, port);
      response.append("SIP/2.0 200 OK");
      response.append("\r\n");
      response.append("Via: " + request.getHeader("Via"));
      response.append("\r\n");
      response.append("From: " + request.getHeader("From"));
      response.append("\r\n");
      response.append("To: " + request.getHeader("To"));
      if (!SipUtils.isNullOrEmpty(tag)) {
        response.append(";tag=" + tag);
      }
      agent.sendText(response.append("\r\n").append("Call-ID: " + request.getHeader("Call-ID")).append("\r\n")
          .append("CSeq: " + request.getHeader("CSeq")).append("\r\n")
          .append("Contact: <sip:" + requestBuilder.account.username + "@" + requestBuilder.localIp + ":" + requestBuilder.localPort + ">").append("\r\n")
          .append("Content-Type: application/sdp\r\n").append("Content-Length: " + sdp.length())
          .append("\r\n\r\n").append(sdp).toString());

      retries++;
      if (retries > maxAttempts) {
        cancelTimer();
        clearTransaction();
      }
    }
  }

  /**
   * Runs first after one period. Both the normal path and a failed send, for example after the
   * transaction was cleared, report -12, the same code the other retry tasks use when their limit
   * is reached.
   */
  private final class ByeRetryTask extends TimerTask {

    @Override
    public void run() {
      try {
        agent.sendText(media.requestBuilder.buildBye(remoteUser, transaction.branch, localTag, remoteTag, cseq, callId, nonce, authType, realm, qop, opaque));
        // BYE is resent once; the call then ends as failed.
        cancelTimer();
        listener.onRequestFailed(method, -12);
      }
      catch (Exception ex) {
        cancelTimer();
        listener.onRequestFailed(method, -12);

        ex.printStackTrace();
      }
    }
  }

  /**
   * Reads the session fields on each run, so each resend carries the restored INVITE CSeq and the
   * ACK transaction's branch. Once retries passes maxAttempts, onError(0, "ACK") only cancels the
   * timer and clears the transaction.
   */
  private final class AckResendTask extends TimerTask {

    @Override
    public void run() {
      try {
        agent.sendText(media.requestBuilder.buildAck(remoteUser, transaction.branch, localTag, remoteTag, cseq, callId, nonce, authType, realm, qop, opaque));

        retries++;
        if (retries > maxAttempts) {
          onError(0, "ACK");
          return;
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Runs at 0, 2, 4 and 6 seconds send a REGISTER with retries at 0 to 3. The run at 8 seconds,
   * with retries at 4, sends nothing, raises retries to 5 and reports failure.
   */
  private final class RegisterRetryTask extends TimerTask {

    @Override
    public void run() {
      if (retries != registerMaxAttempts) {
        try {
          SipMessageBuilder requestBuilder = media.requestBuilder;
          StringBuilder request = new StringBuilder();
          request.append("REGISTER sip:");
          request.append(requestBuilder.domain);
          request.append(" SIP/2.0");
          request.append("\r\n");
          request.append("Route: ");
          request.append("<sip:" + requestBuilder.domain + ";lr>");
          request.append("\r\n");
          request.append("User-Agent: ");
          request.append(requestBuilder.userAgent);
          request.append("\r\n");
          request.append(requestBuilder.buildHeaders(requestBuilder.domain, requestBuilder.account.username, "REGISTER", 3600, transaction.branch, localTag, remoteTag, cseq, callId));
          // Credentials are added once a challenge has stored a nonce; the digest URI is the local
          // address and port, not the domain.
          if (!SipUtils.isNullOrEmpty(nonce)) {
            String uri = "sip:" + requestBuilder.localIp + ":" + requestBuilder.localPort;
            request.append(DigestAuth.buildAuthorization(authType, "REGISTER", realm, requestBuilder.account.username, requestBuilder.account.password, uri, nonce, qop, opaque));
            request.append("\r\n");
          }
          agent.sendText(request.append("Content-Length: 0").append("\r\n").append("\r\n").toString());
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      retries++;
      if (retries > registerMaxAttempts)
      {
        retries = 0;
        cancelTimer();
        listener.onRequestFailed(method, -12);
      }

    }
  }

  /**
   * Runs with retries 0 to 14 send a full INVITE with SDP, 15 sends over 28 seconds. The run with
   * retries 15 sends nothing, and the next increment reports failure at about 30 seconds.
   */
  private final class InviteRetryTask extends TimerTask {

    @Override
    public void run() {
      try
      {
        if (retries != maxAttempts)
        {
          // Every second attempt also resends the last authenticated request
          if (lastMessage != null && !lastMessage.isEmpty() && agent != null && (retries % 2 == 0) && retries != 0)
          {
            agent.sendText(lastMessage);
          }

          if (retries != maxAttempts) {
            SipMessageBuilder requestBuilder = media.requestBuilder;
            String address = media.localRtpAddress;
            String port = "" + media.localRtpPort;
            StringBuilder request = new StringBuilder();
            request.append("INVITE sip:" + remoteUser + "@");
            request.append(requestBuilder.domain);
            request.append(" SIP/2.0");
            request.append("\r\n");
            request.append(requestBuilder.buildHeaders(requestBuilder.domain, remoteUser, "INVITE", 3600, transaction.branch, localTag, remoteTag, cseq, callId));
            if (!SipUtils.isNullOrEmpty(nonce)) {
              String uri = "sip:" + requestBuilder.localIp + ":" + requestBuilder.localPort;
              request.append(DigestAuth.buildAuthorization(authType, "INVITE", realm, requestBuilder.account.username, requestBuilder.account.password, uri, nonce, qop, opaque));
              request.append("\r\n");
            }
            StringBuilder withHeaders = request.append("Content-Type: application/sdp\r\n")
                .append("Content-Length: ");
            String sdp = requestBuilder.buildSdp(address, port);
            agent.sendText(withHeaders.append(sdp.length()).append("\r\n\r\n").append(sdp).toString());
          }
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

      retries++;
      if (retries > maxAttempts)
      {
        cancelTimer();
        listener.onRequestFailed(method, -12);
      }

    }
  }

  /**
   * Only opens the transaction record and raises the CSeq; the message itself is sent by the
   * caller or a retry task. A BYE replaces an open transaction after stopping its timer. Example:
   * with an INVITE open at CSeq 5, a BYE gets 6. Any other method throws while a transaction is
   * open.
   */
  public final void sendRequest(String target) throws Exception {
    if (this.transaction != null) {
      if (!target.equals("BYE"))
        throw new Exception("Already a transaction in progress" + " - " + this.transaction.method);
      cancelTimer();
      clearTransaction();
      this.cseq++;
      this.transaction = new DialogKey(this.agent, target, this, this);
    }
    else {
      this.cseq += 1;
      this.transaction = new DialogKey(this.agent, target, this, this);
    }
  }

  /**
   * Drops the open transaction and its timer, leaving the dialog fields as they are.
   */
  public final void stop() {
    clearTransaction();
  }

  /**
   * A cancelled Timer cannot take new tasks, so it is set to null here and every start point
   * creates a new one; purge drops the cancelled tasks from its queue.
   */
  public final void cancelTimer() {
    if (this.timer != null) {
      this.timer.cancel();
      this.timer.purge();
    }
    this.timer = null;
  }
}
