package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each frame to the proxy as the body of an HTTPS request (method and path from
 * AppSettings), one at a time off the caller's thread. The answer's body is read and dropped:
 * the proxy's frames come back on the transport's own socket.
 */
public final class HttpsTransport {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void send(final String host, final int port, final byte[] data) {
        if (executor.isShutdown())
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    AppSettings settings = AppSettings.getInstance();
                    connection = (HttpURLConnection) new URL("https", host, port, settings.getHttpUri()).openConnection();
                    connection.setRequestMethod(settings.getHttpMethod());
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(data.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(data);
                    out.close();
                    InputStream in = connection.getInputStream();
                    while (in.read() >= 0) {
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }

    public void close() {
        executor.shutdownNow();
    }
}
