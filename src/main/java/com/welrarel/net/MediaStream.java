package com.welrarel.net;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.welrarel.config.AppSettings;
import com.welrarel.net2.SipUtils;
import com.welrarel.transport.DatagramTransport;

import java.util.Random;

/**
 * The audio loop of a call: microphone frames (8 kHz mono 16-bit, 20 ms) go out as PCMU RTP
 * through the call transport (frame type 2), received RTP is decoded to the speaker. holdCounter
 * is odd while the call is held; then nothing is sent.
 */
public final class MediaStream {
	private static final int RATE = 8000;
	private static final int FRAME = 160; // samples in 20 ms

	public volatile int holdCounter;
	private volatile boolean running;
	private Thread thread;
	private AudioTrack track;

	/**
	 * Starts the speaker and the microphone loop sending through the transport.
	 */
	public synchronized void start(final DatagramTransport transport) {
		if (thread != null || transport == null)
			return;
		int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 10);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(transport);
			}
		}, "rtp sender");
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}

	/**
	 * An RTP packet from the peer: a PCMU payload is played.
	 */
	public synchronized void receive(byte[] rtp) {
		if (track == null || rtp.length < 12 || (rtp[0] & 0xc0) != 0x80 || (rtp[1] & 0x7f) != CodecSelector.PCMU)
			return;
		int start = 12 + 4 * (rtp[0] & 0x0f);
		if ((rtp[0] & 0x10) != 0 && rtp.length >= start + 4)
			start += 4 + 4 * ((rtp[start + 2] & 0xff) << 8 | rtp[start + 3] & 0xff);
		if (start >= rtp.length)
			return;
		byte[] pcm = new byte[(rtp.length - start) * 2];
		for (int i = start; i < rtp.length; i++) {
			short s = decode(rtp[i]);
			pcm[2 * (i - start)] = (byte) s;
			pcm[2 * (i - start) + 1] = (byte) (s >> 8);
		}
		track.write(pcm, 0, pcm.length);
	}

	private void record(DatagramTransport transport) {
		int gain = AppSettings.getInstance().getMicGain();
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 10);
		AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		Random random = new Random();
		int seq = random.nextInt(0x10000), timestamp = random.nextInt(), ssrc = random.nextInt();
		byte[] pcm = new byte[FRAME * 2];
		try {
			mic.startRecording();
			long next = System.currentTimeMillis();
			while (running && mic.read(pcm, 0, pcm.length) == pcm.length) {
				timestamp += FRAME;
				if (holdCounter % 2 == 0 && CodecSelector.payloadType == CodecSelector.PCMU) {
					for (int g = 1; g < gain; g++)
						SipUtils.applyGain(pcm, pcm.length);
					byte[] rtp = new byte[12 + FRAME];
					rtp[0] = (byte) 0x80;
					rtp[1] = CodecSelector.PCMU;
					rtp[2] = (byte) (seq >> 8);
					rtp[3] = (byte) seq++;
					for (int i = 0; i < 4; i++) {
						rtp[4 + i] = (byte) (timestamp >> (24 - 8 * i));
						rtp[8 + i] = (byte) (ssrc >> (24 - 8 * i));
					}
					for (int i = 0; i < FRAME; i++)
						rtp[12 + i] = encode(pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
					transport.send(rtp, 2);
				}
				// one frame per 20 ms even when the source does not block
				next += 20;
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (Exception e) {
		} finally {
			mic.release();
		}
	}

	/**
	 * G.711 mu-law encoding of a 16-bit sample.
	 */
	private static byte encode(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int s = Math.min(Math.abs(sample), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | exp << 4 | (s >> (exp + 3)) & 0x0f);
	}

	/**
	 * G.711 mu-law decoding to a 16-bit sample.
	 */
	private static short decode(byte code) {
		int u = ~code & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}
}
