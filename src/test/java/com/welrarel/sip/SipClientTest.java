package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.elsavio.services.AppService;
import com.welrarel.app.AppContext;
import com.welrarel.config.AppSettings;
import com.welrarel.event.ServerInfo;
import com.welrarel.net2.SipMessage;
import com.welrarel.proxy.ProxyRelay;
import com.welrarel.sip.SipClient.ClientState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registration and calls from the real AppService (plain client) against sipp behind the relay.
 */
@RunWith(RobolectricTestRunner.class)
public class SipClientTest {
    private static final String KEY = "relay-key";
    private final List<ServerInfo> events = new CopyOnWriteArrayList<>();
    private final List<Process> sipps = new CopyOnWriteArrayList<>();
    private ProxyRelay relay;
    private int peerPort;
    /** The relay's media peer: the test's RTP echo. */
    private DatagramSocket media;
    private AppService service;
    /** The scenario register() starts sipp on. */
    private String registrar = "uas.xml";

    @Subscribe
    public void onEvent(ServerInfo info) {
        events.add(info);
    }

    @Before
    public void setUp() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            peerPort = s.getLocalPort();
        }
        media = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        relay = new ProxyRelay(KEY, 0, -1, new InetSocketAddress(InetAddress.getLoopbackAddress(), peerPort),
                (InetSocketAddress) media.getLocalSocketAddress());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        for (Process p : sipps) {
            p.destroy();
        }
        if (service != null) {
            service.stop();
        }
        relay.close();
        media.close();
    }

    /** Starts the service with the given password and registers against a sipp expecting calls. */
    private void register(String password, int calls, String... args) throws Exception {
        List<String> sippArgs = new ArrayList<>(List.of("-p", "" + peerPort));
        sippArgs.addAll(List.of(args));
        sipp(registrar, calls, sippArgs.toArray(new String[0]));
        ((AppContext) RuntimeEnvironment.getApplication()).useAccount = false;
        AppSettings settings = AppSettings.getInstance();
        settings.setUsername("1001");
        settings.setPassword(password);
        settings.prefs.edit().putString("proxy_server_key", KEY).commit();
        settings.proxyPort = relay.appPort();
        service = Robolectric.buildService(AppService.class).create().get();
        // the licence refuses (no key); once its worker is done, startRegistration is the way in
        waitFor(() -> events.stream().anyMatch(e -> e.state == ClientState.STATE_AUTH_ERROR && e.message != null && !e.message.isEmpty()));
        service.startRegistration();
    }

    private Process sipp(String scenario, int calls, String... args) throws Exception {
        return sipp(sipps, scenario, calls, args);
    }

    /** Starts sipp on a scenario of src/test/resources/sipp, as user 1001 / secret; kept in sipps. */
    public static Process sipp(List<Process> sipps, String scenario, int calls, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("sipp", "-sf",
                new File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-i", "127.0.0.1", "-m", "" + calls,
                "-key", "user", "1001", "-key", "password", "secret", "-nostdin", "-timeout", "40s"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        sipps.add(p);
        Thread.sleep(300);
        return p;
    }

    /** A state was published, with the given code (-1: any). */
    private boolean hasEvent(ClientState state, int code) {
        return events.stream().anyMatch(e -> e.state == state && (code < 0 || e.code == code));
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 150 && !condition.met(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.met());
    }

    private void awaitState(ClientState state) throws Exception {
        waitFor(() -> service.callAgent.state == state);
    }

    @Test
    public void registersDialsAndHangsUp() throws Exception {
        register("secret", 3);
        Process peer = sipps.get(0);
        awaitState(ClientState.STATE_REGISTERED);
        // the balance request went out and its answer is published
        waitFor(() -> events.stream().anyMatch(e -> e.info != null && e.info.startsWith("Balance|")));

        assertTrue(service.handleCall(false, "555"));
        waitFor(() -> hasEvent(ClientState.STATE_RINGING, -1));
        awaitState(ClientState.STATE_CONNECTED);
        SipSession dialog = service.callAgent.userAgent.inviteDialog;
        // a second dial while the dialog exists is refused
        service.handleCall(false, "556");
        assertSame(dialog, service.callAgent.userAgent.inviteDialog);
        // the peer's requests in the dialog and the answers to ours are taken as this dialog's
        SipMessageBuilder builder = dialog.media.requestBuilder;
        assertTrue(dialog.isSameDialog(parse(builder.buildBye("555", "z9hG4bKp", dialog.remoteTag, dialog.localTag, 9,
                dialog.callId, null, 0, null, null, null))));
        assertTrue(dialog.isSameDialog(parse(builder.buildFinalResponse("555", "BYE", "z9hG4bKq", dialog.localTag,
                dialog.remoteTag, 9, dialog.callId))));
        dialog.sendBye();
        waitFor(() -> hasEvent(ClientState.STATE_CALL_END, 0) && service.callAgent.userAgent.inviteDialog == null);

        // the peer hangs up the second call itself after 3 s, first sending a NOTIFY in the dialog
        // (sipp exits 0 only if the client answered it 200)
        events.clear();
        service.handleCall(false, "555");
        awaitState(ClientState.STATE_CONNECTED);
        waitFor(() -> hasEvent(ClientState.STATE_CALL_END, -1));
        awaitState(ClientState.STATE_REGISTERED);
        assertTrue(peer.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, peer.exitValue());
    }

    @Test
    public void callCarriesAudioAndHolds() throws Exception {
        // the microphone: a 400 Hz tone, the same in every 20 ms frame
        short[] tone = new short[160];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (12000 * Math.sin(2 * Math.PI * i / 20));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) tone[i / 2 % 160];
                    data[offset + i + 1] = (byte) (tone[i / 2 % 160] >> 8);
                }
                return size;
            }
        });
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        Thread echo = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    media.receive(p);
                    sent.add(Arrays.copyOf(p.getData(), p.getLength()));
                    media.send(p);
                }
            } catch (Exception e) {
            }
        });
        echo.start();
        register("secret", 2);
        awaitState(ClientState.STATE_REGISTERED);
        assertTrue(service.handleCall(false, "555"));
        awaitState(ClientState.STATE_CONNECTED);

        // RTP goes out: PCMU, sequence +1 and timestamp +160 per frame
        waitFor(() -> sent.size() >= 10);
        for (int i = 1; i < 10; i++) {
            ByteBuffer a = ByteBuffer.wrap(sent.get(i - 1)), b = ByteBuffer.wrap(sent.get(i));
            assertEquals(172, b.limit());
            assertEquals(0x80, b.get(0) & 0xff);
            assertEquals(0, b.get(1));
            assertEquals((a.getShort(2) + 1) & 0xffff, b.getShort(2) & 0xffff);
            assertEquals(a.getInt(4) + 160, b.getInt(4));
            assertEquals(a.getInt(8), b.getInt(8));
        }
        // the echo comes back decoded to the speaker, the tone within mu-law's step
        waitFor(() -> !played.isEmpty());
        ByteBuffer pcm = ByteBuffer.wrap(played.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(320, pcm.limit());
        for (int i = 0; i < 160; i++) {
            assertTrue(Math.abs(pcm.getShort(2 * i) - tone[i]) <= Math.abs(tone[i]) / 16 + 8);
        }

        // hold stops the outgoing audio, resume restarts it
        service.setHold(true);
        Thread.sleep(100);
        int held = sent.size();
        Thread.sleep(300);
        assertEquals(held, sent.size());
        service.setHold(false);
        waitFor(() -> sent.size() > held + 5);

        // the stream stops at call end
        service.callAgent.userAgent.inviteDialog.sendBye();
        waitFor(() -> hasEvent(ClientState.STATE_CALL_END, -1));
        Thread.sleep(100);
        int ended = sent.size();
        Thread.sleep(300);
        assertEquals(ended, sent.size());
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wrongPasswordIsForbidden() throws Exception {
        register("wrong", 1);
        waitFor(() -> hasEvent(ClientState.STATE_FORBIDDEN, -1));
        assertTrue(sipps.get(0).waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, sipps.get(0).exitValue());
    }

    @Test
    public void endlessChallengeOrRedirectEndsTheRegistration() throws Exception {
        // a registrar that keeps challenging: after the last attempt the credentials count as refused
        registrar = "registrar_refuses.xml";
        register("secret", 1, "-key", "reply", "SIP/2.0 401 Unauthorized");
        waitFor(() -> hasEvent(ClientState.STATE_FORBIDDEN, -1));
        sipps.get(0).destroy();
        assertTrue(sipps.get(0).waitFor(10, TimeUnit.SECONDS));
        // a redirect ends the registration with its code
        sipp(registrar, 1, "-p", "" + peerPort, "-key", "reply", "SIP/2.0 302 Moved Temporarily");
        service.startRegistration();
        waitFor(() -> hasEvent(ClientState.STATE_UNREGISTERED, 302));
    }

    private static SipMessage parse(String text) {
        return new SipMessage(text.getBytes(), text.length());
    }

    @Test
    public void answersIncomingCall() throws Exception {
        register("secret", 1);
        awaitState(ClientState.STATE_REGISTERED);
        assertTrue(sipps.get(0).waitFor(30, TimeUnit.SECONDS));
        // the caller takes the registrar's port, where the relay sends the client's SIP
        Process caller = sipp("uac.xml", 1, "-p", "" + peerPort, "-s", "1001", "127.0.0.1:" + relay.sipPort());
        awaitState(ClientState.STATE_INCOMING);
        assertNotNull(service.callAgent.incomingAgent.inviteMessage);
        assertTrue(service.handleCall(true, "sipp"));
        awaitState(ClientState.STATE_CONNECTED);
        waitFor(() -> hasEvent(ClientState.STATE_CALL_END, 1));
        assertTrue(caller.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, caller.exitValue());
    }

    @Test
    public void alarmRefreshesRegistration() throws Exception {
        // the refresh REGISTER reuses the Call-ID: sipp must not keep the finished call as dead
        register("secret", 2, "-deadcall_wait", "0");
        awaitState(ClientState.STATE_REGISTERED);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3600 * 1000, alarm.interval);
        events.clear();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // sipp's second call is the refresh: challenged again and accepted
        waitFor(() -> hasEvent(ClientState.STATE_REGISTERED, -1));
        assertTrue(sipps.get(0).waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, sipps.get(0).exitValue());
        assertEquals(ClientState.STATE_REGISTERED, service.callAgent.state);
    }

    /** A caller (uac_refused.xml) that cancels after 1.5 s of ringing unless it gets 480 first. */
    private Process refusedCaller() throws Exception {
        events.clear();
        Process caller = sipp("uac_refused.xml", 1, "-p", "" + peerPort, "-s", "1001", "127.0.0.1:" + relay.sipPort());
        awaitState(ClientState.STATE_INCOMING);
        return caller;
    }

    @Test
    public void incomingCallCancelledOrMediaFails() throws Exception {
        register("secret", 1);
        awaitState(ClientState.STATE_REGISTERED);
        assertTrue(sipps.get(0).waitFor(30, TimeUnit.SECONDS));
        // not answered: the caller's CANCEL gets 200 and the INVITE 487 (sipp checks both)
        Process caller = refusedCaller();
        waitFor(() -> hasEvent(ClientState.STATE_CALL_END, 0));
        awaitState(ClientState.STATE_REGISTERED);
        assertTrue(caller.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, caller.exitValue());

        // no local address for the media: answering sends 480 (sipp takes it before its CANCEL)
        service.callAgent.callSession.requestBuilder.localIp = "invalid.invalid";
        caller = refusedCaller();
        assertEquals(-1, service.callAgent.callSession.localRtpPort);
        assertTrue(service.handleCall(true, "sipp"));
        assertEquals("Failed to initialized media", ShadowToast.getTextOfLatestToast());
        assertTrue(hasEvent(ClientState.STATE_CALL_END, 0));
        assertEquals(ClientState.STATE_REGISTERED, service.callAgent.state);
        assertTrue(caller.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, caller.exitValue());
    }
}
