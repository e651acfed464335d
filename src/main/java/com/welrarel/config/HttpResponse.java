package com.welrarel.config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP response read off the tunnel: malformed when the status line or Content-Length is not
 * HTTP's, else body holds the Content-Length bytes.
 */
public final class HttpResponse {
	public boolean malformed;
	public byte[] body = new byte[0];

	/** The next response on the stream, or null at its end. */
	public static HttpResponse read(InputStream in) throws IOException {
		String status = readLine(in);
		if (status == null)
			return null;
		HttpResponse response = new HttpResponse();
		int length = -1;
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				try {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					length = -1;
				}
			}
		}
		if (line == null)
			return null;
		response.malformed = !status.startsWith("HTTP/") || length < 0;
		if (length > 0) {
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			if (!response.malformed)
				response.body = body;
		}
		return response;
	}

	/** A CRLF-ended line without its end, or null at the stream's end. */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return null;
			if (c != '\r')
				line.write(c);
		}
		return line.toString("ISO-8859-1");
	}
}
