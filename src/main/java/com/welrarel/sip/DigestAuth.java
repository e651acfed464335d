package com.welrarel.sip;

import java.security.MessageDigest;
import java.util.Random;

/**
 * HTTP digest (RFC 2617, MD5) answer to a 401 or 407 challenge.
 */
public final class DigestAuth {

    /**
     * Which challenge is answered: WWW-Authenticate (401) or Proxy-Authenticate (407).
     */
    public static final class AuthType {
        public static final int WWW = 0;
        public static final int PROXY = 1;
    }

    /**
     * @return the Authorization or Proxy-Authorization header line, without CRLF
     */
    public static String buildAuthorization(int authType, String method, String realm, String user, String password,
            String uri, String nonce, String qop, String opaque) {
        return buildAuthorization(authType, method, realm, user, password, uri, nonce, qop, opaque,
                String.format("%08x", new Random().nextInt()));
    }

    static String buildAuthorization(int authType, String method, String realm, String user, String password,
            String uri, String nonce, String qop, String opaque, String cnonce) {
        boolean auth = qop != null && qop.contains("auth");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String response = auth ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder header = new StringBuilder(authType == AuthType.PROXY ? "Proxy-Authorization" : "Authorization");
        header.append(": Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
                .append("\", response=\"").append(response).append("\", algorithm=MD5");
        if (auth) {
            header.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append("\"");
        }
        if (opaque != null && !opaque.isEmpty()) {
            header.append(", opaque=\"").append(opaque).append("\"");
        }
        return header.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
