/*
 * Handles control-channel packets after the superclass has seen each one. It decrypts the packet,
 * reads the 2-byte type-and-length header and routes the payload: type 6 to the reply worker, type
 * 1 to the message worker and type 8 to the sink's balance handler. The work is bracketed by
 * activity.begin and end.
 */
package com.welrarel.transport;

import com.welrarel.client.PacketSink;
import com.welrarel.net2.ConnectivityHelper;
import com.welrarel.net2.SipUtils;
import java.net.DatagramPacket;
import java.util.Arrays;

public final class ControlTransport extends DatagramTransport {

    public ControlTransport(PacketSink listener, int registrationPeriod, ConnectivityHelper connectivity,
            SocketTransport primaryStream) {
        super(listener, registrationPeriod, true, connectivity, primaryStream);
    }

    @Override
    public final void onPacket(DatagramPacket incomingPkt) {
        super.onPacket(incomingPkt);
        activity.begin();
        byte[] recv = Arrays.copyOfRange(incomingPkt.getData(), 0, incomingPkt.getLength());
        byte[] srcArray = Arrays.copyOfRange(recv, 0, recv.length / 16 * 16);
        // a packet without one whole 16-byte block holds no frame
        if (srcArray.length == 0) {
            activity.end();
            return;
        }
        // srcArray serves only as the size check; decryption is given the full received array and
        // its length.
        byte[] data = decrypt(recv, recv.length);

        // first two bytes: 4-bit packet type and 12-bit payload length
        int high = 0xff & data[0];
        int low = 0xff & data[1];
        int typeAndLength = high * 256 + low;
        int plen = typeAndLength & 0xfff;
        int type = (typeAndLength & 0xf000) >> 12;
        if (type == 6) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            replyWorker.enqueue(input);
            replyWorker.thread.interrupt();
        } else if (type == 1) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            // Type 1 is queued on the message worker here rather than passed straight to the sink.
            messageWorker.enqueue(input);
            messageWorker.thread.interrupt();
        } else if (type == 8) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            sink.onBalanceResponse(input, input.length);
        }
        activity.end();
    }
}
