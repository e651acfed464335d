package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import com.welrarel.config.HttpResponse;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * One HTTP tunnel connection: send() wraps a frame as the body of an HTTP request, and call()
 * (run on an executor) reads the HTTP responses and hands each to the listener until the socket
 * ends or closed is set.
 */
public final class TcpChannel implements Callable<Void> {
    public interface Listener {
        /** The channel reads; idleSocket is its local port. */
        void onReady(TcpChannel channel, int idleSocket);

        void onDataReceived(TcpChannel channel, HttpResponse response);
    }

    public volatile boolean closed;
    private final Socket socket;
    private final Listener listener;
    private final InputStream input;
    private final OutputStream output;

    public TcpChannel(Socket socket, Listener listener) throws IOException {
        if (socket == null)
            throw new IOException("no socket");
        this.socket = socket;
        this.listener = listener;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
    }

    public synchronized void send(byte[] frame, String method, String uri, String host) {
        String header = AppSettings.getInstance().getAppHttpHeader();
        StringBuilder request = new StringBuilder().append(method).append(' ').append(uri).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append("\r\n");
        if (header.length() > 0)
            request.append(header).append("\r\n");
        request.append("Content-Length: ").append(frame.length).append("\r\n\r\n");
        try {
            output.write(request.toString().getBytes("ISO-8859-1"));
            output.write(frame);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Void call() throws IOException {
        listener.onReady(this, socket.getLocalPort());
        try {
            while (!closed) {
                HttpResponse response = HttpResponse.read(input);
                if (response == null)
                    break;
                listener.onDataReceived(this, response);
            }
        } finally {
            socket.close();
        }
        return null;
    }
}
